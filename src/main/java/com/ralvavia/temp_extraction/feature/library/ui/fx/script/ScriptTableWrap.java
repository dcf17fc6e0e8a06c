/*
 * Shows the script library as a JavaFX table with a validity marker, enabled, name, source,
 * product, lock and edit columns, a filter bar above and a strip of action buttons below.
 * buildNode assembles the table, listens for changes to the unfiltered list and wraps everything
 * in a BlockerRegion bound to a RefreshTask, which reloads the library and pushes the scripts back
 * through updateTable on the JavaFX thread. A double click on a row, or a row's edit button, opens
 * a ScriptEditorWindow through runFlow, which keeps a per-script lock while that editor is
 * showing. Edits the editor reports back through update go to runUpdateTask.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.script;

import com.ralvavia.jfx.node.table.LoseFocusCommitTextCell;
import com.ralvavia.jfx.node.table.NodeTableCell;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.script.editor.ScriptEditorWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.dm.DM;

import java.util.List;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

import org.apache.log4j.Logger;

public class ScriptTableWrap extends CommonLibraryTableWrap<Script> {


    private static final Logger lg = Logger.getLogger(ScriptTableWrap.class);

    /**
     * Static, so every instance shares these slots, and each resolveFilterMatchers call overwrites
     * them; a returned list only holds the current item's values until the next call.
     */
    private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(3);

    public ScriptTableWrap(DM app, List<Script> items, FxReplaceableSceneParent featureLibrary) {
        super(app, items, featureLibrary);
        // Runs after the super constructor, so the inherited library field is only set once the
        // base class has been built.
        library = abstractApp.accessScriptLibrary();
    }

    /**
     * Slot order is name, product, source.
     */
    @Override
    protected List<String> resolveFilterMatchers(Script item) {
        // Each slot is written only if the list has it, so a shorter list simply leaves out the
        // later fields.
        if (_matches.size() >= 1) {
            _matches.set(0, item.getName());
        }
        if (_matches.size() >= 2) {
            _matches.set(1, item.getProduct());
        }
        if (_matches.size() >= 3) {
            _matches.set(2, item.getSource());
        }
        return _matches;
    }

    /**
     * Does nothing here; scripts are opened through the double-click handler and the edit column
     * instead.
     */
    @Override
    protected void trigger(Script item) {
    }

    @Override
    protected void configureTable(TableView<Script> table) {
        TableColumn<Script, String> nameColumn = createNameColumn();

        TableColumn<Script, String> sourceColumn = createSourceColumn();
        TableColumn<Script, String> productColumn = createProductColumn();

        // Insertion order is the on-screen order: marker, enabled, name, source, product, lock,
        // then the edit button, which differs from the filter slot order of name, product, source.
        ObservableList<TableColumn<Script, ?>> columns = table.getColumns();
        columns.add(buildValidColumn());
        columns.add(buildEnabledColumn());
        columns.add(nameColumn);
        columns.add(sourceColumn);
        columns.add(productColumn);
        columns.add(buildLockColumn());
        columns.add(flowColumn());

        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        table.setEditable(true);
        // The handler acts only on exactly two clicks with a selected row; currentEditing is set
        // before runFlow so it already names the script being opened.
        table.setOnMouseClicked((MouseEvent event) -> {
            Script behavior = table.getSelectionModel().getSelectedItem();
            if (event.getClickCount() == 2 && behavior != null) {
                currentEditing = behavior;
                runFlow(table.getSelectionModel().getSelectedIndex(), behavior);
            }
        });
    }

    protected TableColumn flowColumn() {
        TableColumn<Script, Boolean> col = createBooleanImageColumnTemplate();
        // Every row gets true, so the edit button is always enabled and the column carries no
        // per-row data.
        col.setCellValueFactory(param -> new ReadOnlyBooleanWrapper(true));
        col.setCellFactory(column -> new FlowCell());
        return col;
    }

    protected TableColumn buildValidColumn() {
        TableColumn<Script, Boolean> col = new TableColumn<>();
        // Fixed at 10 pixels, so the cell shows only a narrow coloured marker.
        col.setMinWidth(10);
        col.setMaxWidth(10);
        col.setCellValueFactory(param -> new ReadOnlyBooleanWrapper(param.getValue().isValid()));
        col.setCellFactory(column -> new ValidCell());
        return col;
    }

    protected TableColumn<Script, String> createSourceColumn() {
        TableColumn<Script, String> colGroup = new TableColumn<>("Source");
        colGroup.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getSource()));

        // Marked not editable, so these text cells display values even though the table itself is
        // editable.
        colGroup.setEditable(false);
        colGroup.setCellFactory(column -> new AutocommitFeatureGroup());

        return colGroup;
    }

    protected TableColumn<Script, String> createProductColumn() {
        TableColumn<Script, String> colGroup = new TableColumn<>("Module/Product");
        colGroup.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getProduct()));

        colGroup.setEditable(false);
        colGroup.setCellFactory(column -> new AutocommitFeatureGroup());

        return colGroup;
    }

    @Override
    protected Node buildBottom() {
        // The arguments' order is the buttons' left-to-right order in the strip.
        FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(
                createRefreshButton(),
                createValidateButton(),
                createCreateButton(),
                createEnableButton(),
                createDisableButton(),
                createExportButton(),
                createImportButton(),
                createCopyButton(),
                createDeleteButton()
        );

        buttonsPane.setId("feature_lib_bottom_buttons_flowpane");
        return buttonsPane;
    }

    protected Button createValidateButton() {
        final Button button = JFXLAF.Bttn.icon("common");
        button.setText("Validate");
        button.setId("feature_lib_del_button");
        button.setOnAction((event) -> {
            // Revalidates the whole library, then reloads through a RefreshTask so the marker
            // column shows the new validity.
            abstractApp.accessScriptLibrary().revalidateLibrary();
            runRefreshTask();
        });
        return button;
    }

    @Override
    protected final Node buildNode() {
        _table = new TableView<>();
        _table.setId("feature_lib_table");
        configureTable(_table);
        // The table gets its own list built from the unfiltered items; later changes to those
        // items reach it through the listener below, which reruns updateTable.
        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));

        _unfilteredItems.addListener((ListChangeListener<? super Script>) l -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });

        BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");
        area.setTop(buildFilterHBox());
        area.setBottom(buildBottom());

        _blocker = new BlockerRegion(area);
        // Starts the first load by binding a RefreshTask to the blocker, posted through
        // JFXThread.runSafe like the other UI updates here.
        JFXThread.runSafe(() -> _blocker.bindTo(new RefreshTask()));
        return _blocker;
    }


    @Override
    public void runRefreshTask() {
        // Before buildNode has run there is no blocker, so the task is only constructed, without
        // being bound to a region.
        if (_blocker != null) {
            _blocker.bindTo(new RefreshTask());
        } else {
            new RefreshTask();
        }
        // Every refresh request clears the script being edited, whichever branch ran.
        currentEditing = null;
    }

    @JFXThreadSafe
    private void updateTable(final List<Script> behaviors) {
        // setAll fires the list listener from buildNode, which calls updateTable; invalidation
        // listeners are notified last, after the table holds the new scripts.
        JFXThread.runSafe(() -> {
            peekUnfilteredItems().setAll(behaviors);
            updateTable();

            notifyInvalidationListeners();
        });
    }

    /**
     * Order matters: reload from storage, refresh the library's state after that change, then hand
     * the resulting scripts to updateTable.
     */
    private class RefreshTask extends BlockerTask {
        @Override
        protected void performTask() {
            abstractApp.accessScriptLibrary().reloadFromStorage();
            abstractApp.accessScriptLibrary().refreshAfterStorageChanged();
            updateTable(abstractApp.accessScriptLibrary().getScripts());
        }
    }


    /**
     * The lock is keyed by script and released when the editor window hides. A second open of
     * the same script while its editor is showing does nothing.
     */
    private void runFlow(Integer index, Script script) {
        // The lock uses the list's contains, so a second open of an already locked script is
        // ignored rather than opening a second window.
        if (!linesLockedByEditor.contains(script)) {
            linesLockedByEditor.add(script);
            ScriptEditorWindow window = new ScriptEditorWindow(script, abstractApp, true);
            // Registering this wrap as a listener lets the editor report saved scripts back
            // through update.
            window.addListener(this);
            window.build();
            window.getStage().setOnHiding(event -> {
                linesLockedByEditor.remove(script);
            });
        }
    }

    @Override
    public void update(Object updated) {
        // Updates that are not scripts are ignored.
        if (updated instanceof Script)
            runUpdateTask((Script) updated);
    }

    /**
     * Text cell that commits when focus leaves it; a commit writes the text into the row's script
     * source and saves it through runUpdateTask.
     */
    private class AutocommitFeatureGroup extends LoseFocusCommitTextCell<Script> {
        public AutocommitFeatureGroup() {
        }

        @Override
        public void commitEdit(String text) {
            super.commitEdit(text);

            // Read after super.commitEdit so the row's script is changed only once the cell commit
            // has gone through.
            final Script behavior = peekRowItem();
            behavior.setSource(text);

            runUpdateTask(behavior);
        }
    }

    /**
     * Validity marker cell that reuses one Label per cell and restyles it on every render.
     */
    private class ValidCell extends NodeTableCell<Script, Boolean> {


        protected Label _button;


        public ValidCell() {
            _button = new Label("  ");
        }

        protected final Script peek() {
            return peekFilteredItem(getIndex());
        }

        private void switchStyle(Boolean enabled) {
            // Clearing first keeps exactly one colour class: a valid script leaves only
            // "cell-green", an invalid one only "cell-red".
            _button.getStyleClass().clear();

            if (enabled) {
                _button.getStyleClass().add("cell-green");
            } else {
                _button.getStyleClass().add("cell-red");
            }
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            switchStyle(item);
            return _button;
        }

        @Override
        protected void releaseGraphic() {
        }
    }


    /**
     * Edit-button cell whose button opens the row's script through runFlow.
     */
    private class FlowCell extends NodeTableCell<Script, Boolean> {

        protected Button _button;


        public FlowCell() {
            _button = JFXLAF.Bttn.icon("edit");
        }

        protected final Script peek() {
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            // peek is called when the button is pressed, so the handler uses whatever row the cell
            // shows at that moment, not the row it showed when the cell was created.
            return (event) -> {
                currentEditing = peek();
                Integer index = getIndex();
                runFlow(index, peek());
            };
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            _button.setDisable(!item);
            // The action is reassigned on each render, replacing the handler from the cell's
            // previous row.
            _button.setOnAction((event) -> {
                peekHandler().handle(event);
            });
            return _button;
        }

        @Override
        protected void releaseGraphic() {
        }
    }
}
