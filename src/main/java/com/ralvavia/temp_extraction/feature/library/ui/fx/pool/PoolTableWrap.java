/*
 * Shows the pool library as a JavaFX table with a text filter, per-row edit and sync buttons and a
 * strip of library actions, all wrapped in a BlockerRegion that background tasks are bound to.
 * buildNode creates the table, then queues a RefreshTask that reloads pools from storage and, on
 * the FX thread, replaces the unfiltered items, re-filters and notifies listeners. Double-clicking
 * a row or pressing its edit button opens a PoolEditorWindow, with the inherited
 * linesLockedByEditor set keeping one editor per pool. The sync button finds the creatures using a
 * pool, asks the user which to update, then runs the library's sync sequence and broadcasts the
 * changes.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.pool;

import com.ralvavia.jfx.node.table.NodeTableCell;
import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.PoolEditorWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.sync.SyncCreatureWindowFX;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.service.library.sync.LibrarySynchronizationTool;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

import org.apache.log4j.Logger;

public class PoolTableWrap extends CommonLibraryTableWrap<Pool> {
    private static final Logger lg = Logger.getLogger(PoolTableWrap.class);

    public PoolTableWrap(DM app, List<Pool> items, FxReplaceableSceneParent featureLibrary) {
        super(app, items, featureLibrary);
        // Assigned only after super() returns, so the superclass constructor cannot see this pool
        // library through the field.
        library = app.accessPoolLibrary();
    }

    /**
     * Fills slot 0 with the name, slot 1 with the description and slot 2 with the template name.
     * Slots missing from the list are skipped. The list is static and shared by every instance, so each
     * call overwrites the previous result; callers must use it before the next call.
     */
    @Override
    protected List<String> resolveFilterMatchers(Pool item) {
        if (_matches.size() >= 1) {
            _matches.set(0, item.getName());
        }
        if (_matches.size() >= 2) {
            _matches.set(1, item.getDescription());
        }
        if (_matches.size() >= 3) {
            _matches.set(2, item.getTemplateName());
        }
        return _matches;
    }

    /**
     * Three slots, one for each field written in resolveFilterMatchers; the size checks there skip
     * any slot the list lacks.
     */
    private static final List<String> _matches =
            FilteredTableWrap.buildReusableMatches(3);

    @Override
    protected void trigger(Pool item) {
    }

    @Override
    protected void configureTable(TableView<Pool> table) {

        TableColumn<Pool, String> templateColumn = createTemplateColumn();
        TableColumn<Pool, String> nameColumn = createNameColumn();
        TableColumn<Pool, String> infoColumn = createInfoColumn();
        ObservableList<TableColumn<Pool, ?>> columns = table.getColumns();
        // The order of these adds sets the column order: enabled, template, name, info, lock,
        // sync, edit.
        columns.add(buildEnabledColumn());
        columns.add(templateColumn);
        columns.add(nameColumn);
        columns.add(infoColumn);
        columns.add(buildLockColumn());
        columns.add(buildSyncColumn());
        columns.add(editPoolColumn());

        // Columns share the table width, so there is no horizontal scrollbar.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(true);
        // Only a double click with a selected row opens the editor; in MULTIPLE mode
        // getSelectedItem is the most recently selected row.
        table.setOnMouseClicked(event -> {
            Pool pool = table.getSelectionModel().getSelectedItem();
            if (event.getClickCount() == 2 && pool != null) {
                currentEditing = pool;
                runEditor(pool, table.getSelectionModel().getSelectedIndex());
            }
        });
    }

    /**
     * Pools in linesLockedByEditor stop a second editor from opening for the same pool. The
     * pool is freed when that editor's window hides.
     */
    private void runEditor(Pool pool, int selectedIndex) {
        if (!linesLockedByEditor.contains(pool)) {
            linesLockedByEditor.add(pool);
            // The editor gets a one-element listener list holding instance, built with an
            // anonymous ArrayList subclass whose initializer block adds it.
            PoolEditorWindow editorWindow = new PoolEditorWindow(new ArrayList<TableUpdateRequiredListener>() {
                {
                    add(instance);
                }
            }, pool, abstractApp.accessFeatureBehaviorLibrary().getFeatureBehaviorList(), abstractApp, true);
            editorWindow.build();
            // The lock is released when the window hides, so a later double click or edit press
            // can open the same pool again.
            editorWindow.getStage().setOnHiding(event -> linesLockedByEditor.remove(pool));
        }
    }

    private TableColumn editPoolColumn() {
        TableColumn<Pool, Boolean> col = createBooleanImageColumnTemplate();
        // True for pools that are not encrypted; EditCell disables its button when the value is
        // false, e.g. an encrypted pool gets a disabled edit button.
        col.setCellValueFactory(param -> new ReadOnlyBooleanWrapper(!param.getValue().isEncrypted()));
        col.setCellFactory(param -> new PoolTableWrap.EditCell());
        return col;
    }


    private TableColumn<Pool, ?> buildSyncColumn() {
        TableColumn<Pool, Boolean> col = createBooleanImageColumnTemplate();
        // The value is always false, and SyncCell disables its button only when the value is true,
        // so every row's sync button is enabled.
        col.setCellValueFactory(param -> new ReadOnlyBooleanWrapper(false));
        col.setCellFactory(param -> new PoolTableWrap.SyncCell());
        return col;
    }

    private TableColumn<Pool, String> createInfoColumn() {
        TableColumn<Pool, String> colType =
                new TableColumn<>("Info");
        colType.setEditable(false);
        // The property is built from the description when the cell asks for it, so later changes
        // to the pool show only once the table re-renders the row.
        colType.setCellValueFactory(cdf -> new SimpleStringProperty(cdf.getValue().getDescription()));
        return colType;
    }

    private TableColumn<Pool, String> createTemplateColumn() {

        TableColumn<Pool, String> colName =
                new TableColumn<>("Template");
        colName.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getTemplateName()));
        colName.setEditable(false);
        return colName;
    }

    @Override
    protected Node buildBottom() {
        FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(
                createRefreshButton(),
                createCreateButton(),
                createEnableButton(),
                createDisableButton(),
                createSyncAllButton(),
                createExportButton(),
                createImportButton(),
                createCopyButton(),
                createDeleteButton());
        buttonsPane.setId("feature_lib_bottom_buttons_flowpane");
        return buttonsPane;
    }

    private Button createSyncAllButton() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setId("feature_lib_sync_button");
        button.setText("Sync All");
        button.setOnAction(event -> {
            // The sync runs only after the user confirms; the task is bound to _blocker, which
            // buildNode must have created first.
            if (JFXDialog.confirm(peekNode(), "Sync all creatures with library ?"))
                _blocker.bindTo(new SyncAllTask());
        });
        return button;
    }

    private class SyncAllTask extends BlockerTask {
        @Override
        protected void performTask() {
            abstractApp.accessPoolLibrary().forceSyncAll();
        }
    }

    @Override
    protected final Node buildNode() {
        // Raw TableView; the unfiltered items and the table share the Pool element type by use,
        // not by declaration.
        _table = new TableView();

        _table.setId("feature_lib_table");
        configureTable(_table);
        // observableArrayList copies the items, so the table holds its own list; the listener
        // below calls updateTable to bring it back in line when _unfilteredItems changes.
        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));

        _unfilteredItems.addListener(new ListChangeListener() {
            @Override
            public void onChanged(Change change) {
                lg.trace("Change to _unfilteredItems");
                updateTable();
            }
        });

        BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");
        area.setTop(buildFilter());
        area.setBottom(buildBottom());
        // The blocker wraps the whole area, filter and buttons included, and is the node returned.
        _blocker = new BlockerRegion(area);

        // Queued only after _blocker is assigned, because RefreshTask is bound to it.
        JFXThread.runSafe(() -> _blocker.bindTo(new RefreshTask()));

        return _blocker;
    }

    @Override
    public void runRefreshTask() {
        // Before buildNode has run, _blocker is null, so the task is only constructed and not
        // bound to a region.
        if (_blocker != null) {
            _blocker.bindTo(new RefreshTask());
        } else {
            new RefreshTask();
        }
        // Clears the pool recorded by the last double click or edit press.
        currentEditing = null;
    }

    @JFXThreadSafe
    private void updateTable(List<Pool> Pools) {
        // Runs on the FX thread in this order: replace the items, re-filter the table, then tell
        // invalidation listeners.
        JFXThread.runSafe(() -> {
            peekUnfilteredItems().setAll(Pools);
            updateTable();
            notifyInvalidationListeners();
        });
    }

    @Override
    public void update(Object commonPool) {
        // Objects other than Pool are ignored.
        if (commonPool instanceof Pool)
            runUpdateTask((Pool) commonPool);
    }

    private class RefreshTask extends BlockerTask {
        @Override
        protected void performTask() {
            // Reloads storage before refreshing derived state, and reads getPools only after both
            // steps.
            abstractApp.accessPoolLibrary().reloadFromStorage();
            abstractApp.accessPoolLibrary().refreshAfterStorageChanged();
            updateTable(abstractApp.accessPoolLibrary().getPools());
        }
    }

    private void handleSyncCellCall(Pool peeked) {
        // Collects the creatures that use this pool for the user to choose from.
        Set<GenericCreatureModel> creatureModels = LibrarySynchronizationTool.findCreaturesWith(peeked, abstractApp);
        SyncCreatureWindowFX window = new SyncCreatureWindowFX(creatureModels, JFXDialog.findWindow(instance.peekNode()));
        window.showdAndWait();
        // Uses the selection and the two update flags read from the window after showdAndWait
        // returns.
        abstractApp.accessPoolLibrary().performSyncSequence(peeked, window.getSelected(), window.isUpdateLib(), window.isUpdateMap());
        // Broadcasts the changes and then refreshes the rules consoles, so they show the synced
        // data.
        abstractApp.accessPoolLibrary().broadcastChanges();
        abstractApp.refreshRulesConsoles();
    }

    private class EditCell extends NodeTableCell<Pool, Boolean> {
        protected Button _button = JFXLAF.Bttn.icon("edit");

        public EditCell() {
        }

        protected final Pool peek() {
            // The cell index is a row in the filtered view, so it is looked up among the filtered
            // items, not the unfiltered ones.
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            return event -> {

                // Encryption is checked again at click time on the pool the row shows now.
                if (!peek().isEncrypted()) {
                    currentEditing = peek();
                    runEditor(peek(), getIndex());
                } else {
                    JFXDialog.info(this, "This element is locked!");
                }
            };
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            _button.setDisable(!item);
            // The handler is set again on every prepGraphic and peek runs at click time, so a
            // reused cell acts on the row it currently shows.
            _button.setOnAction(event -> peekHandler().handle(event));
            return _button;
        }

        @Override
        protected void releaseGraphic() {
        }
    }

    private class SyncCell extends NodeTableCell<Pool, Boolean> {
        protected Button _button = JFXLAF.Bttn.icon("sync");

        public SyncCell() {
        }

        protected final Pool peek() {
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            return event -> {
                Pool peeked = peek();
                handleSyncCellCall(peeked);
            };
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            // The inverse of EditCell: the button is disabled when the value is true.
            _button.setDisable(item);
            _button.setOnAction(event -> peekHandler().handle(event));
            return _button;
        }

        @Override
        protected void releaseGraphic() {
        }
    }
}
