/*
 * Shows the feature behavior library in a filterable, editable table and runs changes to it as
 * blocking background tasks. buildNode builds the table, the search box and the button strip, and
 * wraps them in a BlockerRegion. It then binds an InitTask that loads the library's list.
 * Toggling, renaming, regrouping, creating, copying, deleting and importing each bind a
 * BlockerTask to _blocker. Each task writes through accessFeatureBehaviorLibrary(), reloads from
 * storage and hands the result to updateTable(List), which replaces the unfiltered items on the FX
 * thread. Opening the editor records currentEditing so that a later runRefreshTask call can
 * persist and reload that behavior.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx;

import com.ralvavia.jfx.node.table.LoseFocusCommitTextCell;
import com.ralvavia.jfx.node.table.NodeTableCell;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.List;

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
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

import org.apache.log4j.Logger;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class FeatureBehaviorTableWrap extends FilteredTableWrap<FeatureBehavior> {

    // Receives the trace on every change to the unfiltered items and the errors the tasks catch.
    private static final Logger lg = Logger.getLogger(FeatureBehaviorTableWrap.class);

    // One list shared by every call to resolveFilterMatchers and overwritten on each call, so a
    // returned list holds only the latest item's values; the writes at indexes 0 to 2 need at
    // least three slots.
    private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(3);

    // Every storage, sync, export and import call goes through accessFeatureBehaviorLibrary() on
    // this object.
    private DM abstractApp;

    // Receives the editor pane through setTempParent when a behavior is opened for editing, from a
    // double-click or the edit button.
    private FxReplaceableSceneParent parent;

    // The given items are copied into a new observable list for the superclass; InitTask later
    // replaces them with the library's current list.
    public FeatureBehaviorTableWrap(DM app, List<FeatureBehavior> items, FxReplaceableSceneParent featureLibrary) {
        super(FXCollections.observableArrayList(items));
        abstractApp = app;
        parent = featureLibrary;
    }

    // Supplies the texts the filter matches against, in the order group, type, name; all three
    // come from the same item.
    @Override
    protected List<String> resolveFilterMatchers(FeatureBehavior item) {
        _matches.set(0, item.getGroup());
        _matches.set(1, item.getType());
        _matches.set(2, item.getName());
        return _matches;
    }

    // Does nothing; opening a behavior is handled by the double-click handler and the edit column
    // instead.
    @Override
    protected void trigger(FeatureBehavior item) {

    }

    // Created only in buildNode; every run*Task method binds its task here, so those methods rely
    // on buildNode having run.
    private BlockerRegion _blocker;

    // Columns appear in the order they are added: enabled toggle, name, type, group, edit, sync,
    // lock.
    @Override
    protected void configureTable(TableView<FeatureBehavior> table) {
        // The type column reads the available feature types from the library here, so abstractApp
        // must already be set when the table is configured.
        TableColumn<FeatureBehavior, String> nameColumn = createNameColumn();
        TableColumn<FeatureBehavior, String> typeColumn = createTypeColumn();
        TableColumn<FeatureBehavior, String> groupColumn = createGroupColumn();
        ObservableList<TableColumn<FeatureBehavior, ?>> columns = table.getColumns();

        columns.add(buildEnabledColumn());
        columns.add(nameColumn);
        columns.add(typeColumn);
        columns.add(groupColumn);
        columns.add(buildEditColumn());
        columns.add(buildSyncColumn());
        columns.add(buildLockColumn());

        // The constrained policy shares the width among the text columns, because the four icon
        // columns are fixed at 18 pixels.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Multiple selection lets Copy and Delete act on several rows in one task.
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(true);
        // Uses the selection model's selected item rather than the row under the pointer, and a
        // double-click on a behavior that is not editable does nothing, with no dialog.
        table.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                FeatureBehavior behavior = table.getSelectionModel().getSelectedItem();
                if (t.getClickCount() == 2 && behavior != null) {
                    if (behavior.isEdiatable()) {
                        // Recorded before the editor opens so that runRefreshTask can later
                        // persist and reload this behavior.
                        currentEditing = behavior;
                        EditBehavoirPane pane = new EditBehavoirPane(behavior, parent, abstractApp, true);
                        parent.setTempParent(pane.getEditorPane());
                    }
                }
            }
        });
    }

    // The cell value is isEdiatable(), and EditableCell disables its button when that value is
    // false.
    private TableColumn buildEditColumn() {
        TableColumn<FeatureBehavior, Boolean> col = createBolleanImageColumnTemplate();
        col.setCellValueFactory(row -> new ReadOnlyBooleanWrapper(row.getValue().isEdiatable()));

        col.setCellFactory(column -> new EditableCell());
        return col;
    }

    // Minimum and maximum width are both 18, so the resize policy cannot stretch these icon
    // columns.
    private TableColumn<FeatureBehavior, Boolean> createBolleanImageColumnTemplate() {
        TableColumn<FeatureBehavior, Boolean> col = new TableColumn<>();
        col.setMinWidth(18);
        col.setMaxWidth(18);
        return col;
    }

    private TableColumn buildEnabledColumn() {
        TableColumn<FeatureBehavior, Boolean> col = createBolleanImageColumnTemplate();
        col.setCellValueFactory(row -> new ReadOnlyBooleanWrapper(row.getValue().isEnabled()));

        col.setCellFactory(column -> new EnabledCell());
        return col;
    }

    // The cell value is isEncrypted(); LockedCell shows the lock icon only when it is true.
    private TableColumn buildLockColumn() {
        TableColumn<FeatureBehavior, Boolean> col = createBolleanImageColumnTemplate();
        col.setCellValueFactory(row -> new ReadOnlyBooleanWrapper(row.getValue().isEncrypted()));

        col.setCellFactory(column -> new LockedCell());
        return col;
    }

    // The cell value is isEnabled(), so each row's sync button is disabled while that behavior is
    // disabled.
    private TableColumn<FeatureBehavior, ?> buildSyncColumn() {
        TableColumn<FeatureBehavior, Boolean> col = createBolleanImageColumnTemplate();
        col.setCellValueFactory(row -> new ReadOnlyBooleanWrapper(row.getValue().isEnabled()));

        col.setCellFactory(column -> new SyncCell());
        return col;
    }

    // The group text comes from a read-only wrapper; changes reach the behavior only through
    // AutocommitFeatureGroup.commitEdit, which persists them.
    @SuppressWarnings("unchecked")
    private TableColumn<FeatureBehavior, String> createGroupColumn() {
        TableColumn<FeatureBehavior, String> colGroup = new TableColumn<>("Group");
        colGroup.setCellValueFactory(row -> new ReadOnlyStringWrapper(row.getValue().getGroup()));
        colGroup.setEditable(false);
        colGroup.setCellFactory(column -> new AutocommitFeatureGroup());
        return colGroup;
    }

    // The combo box choices are copied into an array once, when the column is built, so types the
    // library reports later are not offered until the table is rebuilt.
    private TableColumn<FeatureBehavior, String> createTypeColumn() {
        TableColumn<FeatureBehavior, String> colType = new TableColumn<>("Category");
        colType.setEditable(false);
        colType.setCellValueFactory(row -> new SimpleStringProperty(row.getValue().getType()));
        List<String> possible = abstractApp.accessFeatureBehaviorLibrary().getAvailableFeatureTypes();
        colType.setCellFactory(ComboBoxTableCell.forTableColumn(possible.toArray(new String[possible.size()])));
        return colType;
    }

    // Displays the name of the wrapped feature, read through getFeature().getFeatureName().
    private TableColumn<FeatureBehavior, String> createNameColumn() {
        TableColumn<FeatureBehavior, String> colName = new TableColumn<>("Name");
        colName.setCellValueFactory(row -> new ReadOnlyStringWrapper(row.getValue().getFeature().getFeatureName()));
        colName.setEditable(false);
        colName.setCellFactory(column -> new AutocommitFeatureName());
        return colName;
    }

    // Shows a warning anchored to the table node and returns false for a null or empty selection;
    // otherwise returns true without touching the list.
    private boolean checkIsSelected(List behaviors) {
        if (behaviors == null || behaviors.isEmpty()) {
            JFXDialog.warn(peekNode(), "Select at least one element in table!");
            return false;
        }
        return true;
    }

    // Buttons appear in the strip in the order given: Create, Sync All, Export, Import, Copy,
    // Delete.
    @Override
    protected Node buildBottom() {
        FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(
                createCreateButton(),
                createSyncAllButton(),
                createExportButton(),
                createImportButton(),
                createCopyButton(),
                createDeleteButton()
        );
        buttonsPane.setId("feature_lib_bottom_buttons_flowpane");
        return buttonsPane;
    }

    // Delete acts on every selected row and asks for confirmation in runDeleteTask before any task
    // is bound.
    private Button createDeleteButton() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setText("Delete");
        button.setId("feature_lib_del_button");
        button.setOnAction(e -> {
            List<FeatureBehavior> behaviors = peekTable().getSelectionModel().getSelectedItems();
            if (checkIsSelected(behaviors)) {
                runDeleteTask(behaviors);
            }
        });
        return button;
    }

    private Button createCopyButton() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setText("Copy");
        button.setId("feature_lib_copy_button");
        button.setOnAction(e -> {
            List<FeatureBehavior> behaviors = peekTable().getSelectionModel().getSelectedItems();
            if (checkIsSelected(behaviors)) {
                runCloneTask(behaviors);
            }
        });
        return button;
    }

    // Import reads one file, chosen with the XML filter preselected; all the work happens in
    // ImportTask.
    private Button createImportButton() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setText("Import");
        button.setId("feature_lib_import_button");
        button.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select file to import");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("XML Files", "*.xml"),
                    new FileChooser.ExtensionFilter("All Files", "*.*")
            );
            File selectedFile = fileChooser.showOpenDialog(button.getScene().getWindow());

            // The chooser returns null when the dialog is cancelled, and then nothing is imported.
            if (selectedFile != null) {
                runImportTask(selectedFile);
            }
        });
        return button;
    }


    private Button createCreateButton() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setId("feature_lib_create_button");
        button.setText("Create");
        button.setOnAction(e -> runCreateTask());
        return button;
    }

    // Sync All calls the library directly in the click handler, without a BlockerTask or the
    // blocker region.
    private Button createSyncAllButton() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setId("feature_lib_sync_button");
        button.setText("Sync All");
        button.setOnAction(e -> abstractApp.accessFeatureBehaviorLibrary().forcePushForAllFeatures());
        return button;
    }

    // Export writes one behavior to a file chosen by the user. Locked behaviors are refused before
    // the save dialog opens.
    private Button createExportButton() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setId("feature_lib_export_button");
        button.setText("Export");
        button.setOnAction(e -> {
            if (checkIsSelected(_table.getSelectionModel().getSelectedItems())) {
                // The lock check and the export both use getSelectedItem, the single item the
                // selection model reports, even when several rows are selected.
                if (!_table.getSelectionModel().getSelectedItem().isEncrypted()) {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Set export file");
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter("XML Files", "*.xml"),
                            new FileChooser.ExtensionFilter("All Files", "*.*")
                    );
                    File selectedFile = fileChooser.showSaveDialog(button.getScene().getWindow());

                    if (selectedFile != null) {
                        try {
                            abstractApp.accessFeatureBehaviorLibrary().exportBehaviorToXML(
                                    _table.getSelectionModel().getSelectedItem(),
                                    selectedFile
                            );
                        } catch (UserVisibleException e1) {
                            // Any UserVisibleException from the export is reduced to one generic
                            // warning shown next to the button; the exception itself is not
                            // logged.
                            JFXDialog.warn(button, "Error when exporting feature!");
                        }
                    }

                } else {
                    JFXDialog.warn(peekNode(), "Locked Feature may not be exported. \nPlease deselect any features that are locked and try again.");
                }
            }
        });
        return button;
    }

    @Override
    final protected Node buildNode() {
        // Order matters: columns are configured first, then items are set, and the listener is
        // attached before the region and the blocker that wraps it are built.
        _table = new TableView<>();
        _table.setId("feature_lib_table");
        configureTable(_table);
        // The table receives its own copy of _unfilteredItems; the listener below is what keeps
        // the displayed rows in step when the unfiltered list changes.
        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));
        _unfilteredItems.addListener((ListChangeListener<FeatureBehavior>) c -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });
        BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");
        area.setTop(buildFilterHBox());
        area.setBottom(buildBottom());
        // The blocker wraps the whole area and is the node returned, so a bound task covers the
        // table, the filter box and the buttons.
        _blocker = new BlockerRegion(area);

        // InitTask replaces the constructor's items with the library's current behavior list once
        // it runs.
        JFXThread.runSafeLater(() -> _blocker.bindTo(new InitTask()));

        return _blocker;
    }

    // Set when an editor is opened and consumed by runRefreshTask, which clears it after binding
    // the update.
    private FeatureBehavior currentEditing;

    // The search icon sits left of the filter input, and the input takes all remaining width.
    private Node buildFilterHBox() {
        HBox filter = new HBox();
        filter.setId("feature_lib_filter_hbox");
        Label label = JFXLAF.ImgLabel.search();
        filter.getChildren().add(label);
        label.setId("feature_lib_filter_image_label");
        Node filterInput = buildFilter();
        filterInput.setId("feature_lib_filter_textwrap");
        filter.getChildren().add(filterInput);
        HBox.setHgrow(filterInput, Priority.ALWAYS);
        return filter;
    }

    // Persists and reloads the behavior last opened for editing, then forgets it; the editor's
    // host is expected to call this when editing ends.
    public void runRefreshTask() {
        runUpdateTask(currentEditing);
        currentEditing = null;
    }

    // Shows one shared lock label when the row's value is true and no graphic otherwise.
    private class LockedCell extends NodeTableCell<FeatureBehavior, Boolean> {
        private Label imageView = JFXLAF.ImgLabel.lock();

        /**
         * Resolves the row through the filtered items by cell index, so it matches the order the
         * rows are displayed in.
         */
        protected final FeatureBehavior peek() {
            return peekFilteredItem(getIndex());
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            if (item) {
                return imageView;
            }
            return null;
        }

        @Override
        protected void releaseGraphic() {
        }
    }

    // JavaFX reuses cells for different rows, so prepGraphic sets the handler again on each call.
    // The handler calls peek() only when clicked, which makes it push whichever behavior the cell
    // shows at that moment.
    private class SyncCell extends NodeTableCell<FeatureBehavior, Boolean> {

        protected Button _button = JFXLAF.Bttn.icon("sync");

        protected final FeatureBehavior peek() {
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            // Pushes this one behavior to creatures immediately, outside any BlockerTask.
            return (event) -> abstractApp.accessFeatureBehaviorLibrary().forcePushBehaviorToCreatures(peek());
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            _button.setDisable(!item);
            _button.setOnAction(event -> peekHandler().handle(event));
            return _button;
        }

        @Override
        protected void releaseGraphic() {
        }
    }

    // The button is disabled for behaviors that are not editable; the locked message in the
    // handler is shown only if the handler runs for such a row.
    private class EditableCell extends NodeTableCell<FeatureBehavior, Boolean> {

        protected Button _button = JFXLAF.Bttn.icon("edit");

        protected final FeatureBehavior peek() {
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            return (event) -> {
                if (peek().isEdiatable()) {
                    // Same sequence as the double-click handler: record the behavior for
                    // runRefreshTask, then place a new editor pane in the parent.
                    currentEditing = peek();
                    EditBehavoirPane pane = new EditBehavoirPane(peek(), parent, abstractApp, true);
                    parent.setTempParent(pane.getEditorPane());
                } else {
                    JFXDialog.info(this, "This element is locked!");
                }
            };
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            _button.setDisable(!item);
            _button.setOnAction(event -> peekHandler().handle(event));
            return _button;
        }

        @Override
        protected void releaseGraphic() {
        }
    }

    // Clicking flips the behavior's enabled flag in memory and then persists it through an
    // UpdateTask, which also reloads the whole list.
    private class EnabledCell extends NodeTableCell<FeatureBehavior, Boolean> {

        protected Button _button = new Button();

        protected final FeatureBehavior peek() {
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            return (event) -> {
                peek().setEnabled(!peek().isEnabled());
                runUpdateTask(peek());
            };
        }

        private void switchStyle(Boolean enabled) {
            // Clearing removes every style class, including the default button class, so only the
            // enabled or disabled class styles the button.
            _button.getStyleClass().clear();

            if (enabled) {
                _button.getStyleClass().add("button-feature-enabled");
            } else {
                _button.getStyleClass().add("button-feature-disabled");
            }
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            _button.setOnAction(event -> peekHandler().handle(event));
            switchStyle(item);
            return _button;
        }

        @Override
        protected void releaseGraphic() {
        }
    }

    private class AutocommitFeatureGroup extends LoseFocusCommitTextCell<FeatureBehavior> {

        /**
         * Lets the base cell finish the edit first, then writes the text into the row's behavior
         * as its group and persists it with an UpdateTask.
         */
        @Override
        public void commitEdit(String text) {
            super.commitEdit(text);
            FeatureBehavior behavior = peekRowItem();
            behavior.setGroup(text);
            runUpdateTask(behavior);
        }
    }

    private class AutocommitFeatureName extends LoseFocusCommitTextCell<FeatureBehavior> {

        /**
         * Same flow as the group cell, but the committed text becomes the behavior's name through
         * setName.
         */
        @Override
        public void commitEdit(String text) {
            super.commitEdit(text);
            FeatureBehavior behavior = peekRowItem();
            behavior.setName(text);
            runUpdateTask(behavior);
        }
    }


    // Tasks call this from their own threads, so the update is passed to JFXThread.runSafe. setAll
    // triggers the list listener added in buildNode, which already calls updateTable(); the
    // explicit call then refreshes again before invalidation listeners are notified.
    @JFXThreadSafe
    private void updateTable(List<FeatureBehavior> behaviors) {
        JFXThread.runSafe(() -> {
            peekUnfilteredItems().setAll(behaviors);
            updateTable();
            notifyInvalidationListeners();
        });
    }

    // Each run method wraps one action in a task bound to _blocker, so it must not be called
    // before buildNode.
    private void runUpdateTask(FeatureBehavior behavior) {
        _blocker.bindTo(new UpdateTask(behavior));
    }

    private void runCreateTask() {
        _blocker.bindTo(new CreateTask());
    }

    private void runCloneTask(List<FeatureBehavior> featureBehavior) {
        _blocker.bindTo(new CloneTask(featureBehavior));
    }

    private void runDeleteTask(List<FeatureBehavior> products) {
        // Nothing is deleted if the confirmation dialog is declined.
        if (JFXDialog.confirm(peekNode(), "Delete selected features")) {
            _blocker.bindTo(new DeleteTask(products));
        }
    }

    private void runImportTask(File file) {
        _blocker.bindTo(new ImportTask(file));
    }

    // Loads the library's current list; it does no storage writes.
    private class InitTask extends BlockerTask {
        @Override
        protected void performTask() {
            updateTable(abstractApp.accessFeatureBehaviorLibrary().getFeatureBehavoiorList());
        }
    }

    private class UpdateTask extends BlockerTask {

        private final FeatureBehavior selected;

        private UpdateTask(FeatureBehavior selected) {
            this.selected = selected;
        }

        /**
         * Writes the behavior first and then reloads the whole list. On an IO or XML error the
         * error is only logged and the table keeps its previous rows.
         */
        @Override
        protected void performTask() {
            try {
                abstractApp.accessFeatureBehaviorLibrary().updateInStorage(selected);
                updateTable(abstractApp.accessFeatureBehaviorLibrary().reloadFromStorage());

            } catch (IOException | XMLException e) {
                lg.error(e);
            }
        }
    }

    private class CreateTask extends BlockerTask {
        @Override
        protected void performTask() {
            // Creates a new behavior in storage, reloads the list, then resets the filter. A
            // UserVisibleException is logged and skips the reload and the reset.
            try {
                abstractApp.accessFeatureBehaviorLibrary().createFeatureBehaviorInStorage();
                updateTable(abstractApp.accessFeatureBehaviorLibrary().reloadFromStorage());
                peekFilter().reset();
            } catch (UserVisibleException e) {
                lg.error(e);
            }
        }
    }

    private class CloneTask extends BlockerTask {
        private final List<FeatureBehavior> selected;

        private CloneTask(List<FeatureBehavior> selected) {
            this.selected = selected;
        }

        @Override
        protected void performTask() {
            // Copies each selected behavior in list order. An exception stops the loop after the
            // copies already made, and the reload and filter reset are skipped.
            try {
                for (FeatureBehavior featureBehavior : selected) {
                    abstractApp.accessFeatureBehaviorLibrary().copyFeatureBehaviorInStorage(featureBehavior);
                }
                updateTable(abstractApp.accessFeatureBehaviorLibrary().reloadFromStorage());
                peekFilter().reset();
            } catch (UserVisibleException e) {
                lg.error(e);
            }
        }
    }

    private class DeleteTask extends BlockerTask {

        private final List<FeatureBehavior> selected;

        private DeleteTask(List<FeatureBehavior> selected) {
            this.selected = selected;
        }

        @Override
        protected void performTask() {
            // Deletes all selected behaviors in one call and reloads the list. Only after that
            // does it sync without update effects; an error at any step stops the steps after it.
            try {
                abstractApp.accessFeatureBehaviorLibrary().deleteFromStorage(selected);
                updateTable(abstractApp.accessFeatureBehaviorLibrary().reloadFromStorage());
                abstractApp.accessFeatureBehaviorLibrary().syncAllWithoutUpdateEffects();
            } catch (XMLException | IOException e) {
                lg.error(e);
            }
        }
    }

    private class ImportTask extends BlockerTask {
        private final File file;

        private ImportTask(File file) {
            this.file = file;
        }

        @Override
        protected void performTask() {
            // The whole import runs through JFXThread.runSafe because it may show a confirmation
            // dialog. Because of the short-circuit, the overwrite question is asked only when
            // containsSameFeature finds a match. A declined overwrite leaves storage, table and
            // filter unchanged.
            JFXThread.runSafe(() -> {
                try {
                    FeatureBehavior behavior = abstractApp.accessFeatureBehaviorLibrary().importBehavoirFromXML(file);
                    if (!abstractApp.accessFeatureBehaviorLibrary().containsSameFeature(behavior)
                            || JFXDialog.confirm(peekNode(), "Library already contains same feature! Overwrite?")) {
                        abstractApp.accessFeatureBehaviorLibrary().addToStorage(behavior);
                        updateTable(abstractApp.accessFeatureBehaviorLibrary().reloadFromStorage());
                        peekFilter().reset();
                    }
                } catch (UserVisibleException e) {
                    lg.error(e);
                }
            });
        }
    }


}
