/*
 * Shows the "Trait" triggers from the application's feature trigger library in a filterable,
 * multi-select JavaFX table with enabled, name, level, source, product, lock, sync and edit
 * columns and a strip of action buttons. Loading, creating and syncing run as BlockerTask
 * subclasses bound to a BlockerRegion wrapping the table, filter and buttons. A refresh reloads
 * storage and pushes the result into the unfiltered item list, whose listener redraws the table.
 * Editing opens one AssignAndEditPoolWindow per trigger, guarded by linesLockedByEditor, while
 * inline source or product edits and updates reported back from that window both end in
 * runUpdateTask.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger;

import com.ralvavia.jfx.node.table.LoseFocusCommitTextCell;
import com.ralvavia.jfx.node.table.NodeTableCell;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.AssignAndEditPoolWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.sync.SyncCreatureWindowFX;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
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
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

import org.apache.log4j.Logger;

public class FeatureTriggerTableWrap<T extends FeatureTrigger> extends CommonLibraryTableWrap<T> {

    private static final Logger lg = Logger.getLogger(FeatureTriggerTableWrap.class);
    /**
     * One three-slot list shared by all instances and reused for every item instead of allocating;
     * its contents are only valid until the next call to resolveFilterMatchers.
     */
    protected static final List<String> _matches = FilteredTableWrap.buildReusableMatches(3);

    public FeatureTriggerTableWrap(DM app, List<T> items, FxReplaceableSceneParent featureLibrary) {
        super(app, items, featureLibrary);
        // Points the inherited library field at the trigger library once the superclass
        // constructor has run.
        this.library = app.accessFeatureTriggerLibrary();
    }

    @Override
    protected List<String> resolveFilterMatchers(T item) {
        // Each slot is overwritten for every item; slots 0, 1 and 2 take
        // name, source and product.
        if (_matches.size() >= 1) {
            _matches.set(0, item.getName());
        }
        if (_matches.size() >= 2) {
            _matches.set(1, item.getSource());
        }
        if (_matches.size() >= 3) {
            _matches.set(2, item.getProduct());
        }
        return _matches;
    }

    @Override
    protected void trigger(FeatureTrigger item) {

    }

    @Override
    protected void configureTable(TableView<T> table) {
        // The column set comes from addColumns, which subclasses can override.
        ObservableList<TableColumn<T, ?>> columns = table.getColumns();
        addColumns(columns);

        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(true);
        // Only a double click with a selected row opens the editor; currentEditing is set at once,
        // while runEdit is deferred through runSafeLater instead of running inside the mouse
        // handler.
        table.setOnMouseClicked(event -> {
            T trigger = table.getSelectionModel().getSelectedItem();
            if (event.getClickCount() == 2 && trigger != null) {
                currentEditing = trigger;
                JFXThread.runSafeLater(() -> runEdit(trigger, table.getSelectionModel().getSelectedIndex()));
            }
        });
    }

    /**
     * Insertion order is the left-to-right column order: the enabled column first, the edit button
     * last.
     */
    protected void addColumns(ObservableList<TableColumn<T, ?>> columns) {
        columns.add(buildEnabledColumn());
        columns.add(createNameColumn());
        columns.add(buildLevelColumn());
        columns.add(createSourceColumn());
        columns.add(createProductColumn());
        columns.add(buildLockColumn());
        columns.add(buildSyncColumn());
        columns.add(editFeatureTriggerColumn());
    }

    /**
     * Triggers serve as locks, so each trigger has at most one editor window; the lock is released
     * when that window hides.
     */
    private void runEdit(T trigger, Integer index){

        // a trigger already open in an editor is not opened a second time
        if (!linesLockedByEditor.contains(trigger)) {
            linesLockedByEditor.add(trigger);

            // The editor is given the feature of every cloned behavior from the behavior library,
            // plus an empty pool list.
            List<Feature> featureList = new ArrayList<>();
            for (FeatureBehavior behavior : abstractApp.accessFeatureBehaviorLibrary().getClonedFeatureBehaviors()) {
                featureList.add(behavior.getFeature());
            }
            List<Pool> localPools = new ArrayList<>();

            AssignAndEditPoolWindow poolWindow = new AssignAndEditPoolWindow(trigger, localPools, featureList, abstractApp, false);
            // Registers this table among the window's listeners; update below reacts to a
            // FeatureTrigger object by running the update task.
            poolWindow.getListeners().add(this);
            poolWindow.build();

            poolWindow.getStage().setOnHiding(event -> {
                linesLockedByEditor.remove(trigger);
            });
        }
    }

    protected TableColumn editFeatureTriggerColumn(){
        TableColumn<T, Boolean> col = createBooleanImageColumnTemplate();
        // The cell value is isEditable, which EditCell uses to disable its button for locked
        // triggers.
        col.setCellValueFactory(param -> new ReadOnlyBooleanWrapper(param.getValue().isEditable()));
        col.setCellFactory(column -> new EditCell());
        return col;
    }

    protected TableColumn<T, ?> buildSyncColumn() {
        TableColumn<T, Boolean> col = createBooleanImageColumnTemplate();
        // The value is isEnabled, so the sync button is disabled for disabled triggers.
        col.setCellValueFactory(param -> new ReadOnlyBooleanWrapper(param.getValue().isEnabled()));
        col.setCellFactory(param -> new SyncCell());
        return col;
    }

    protected TableColumn<T, String> createSourceColumn() {
        TableColumn<T, String> colName = new TableColumn<>("Source");
        colName.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getSource()));
        colName.setEditable(false);
        // Edits go through AutocommitFeatureTriggerSource, which writes the committed text back to
        // the trigger and saves it.
        colName.setCellFactory(column -> new AutocommitFeatureTriggerSource());
        return colName;
    }

    protected TableColumn<T, String> createProductColumn() {
        TableColumn<T, String> colName = new TableColumn<T, String>("Module/Product");
        colName.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getProduct()));
        colName.setEditable(false);
        // Same commit path as the source column, writing the product instead.
        colName.setCellFactory(column -> new AutocommitFeatureTriggerProduct());
        return colName;
    }

    @Override
    protected Node buildBottom() {
        // The argument order is the on-screen order of the buttons in the strip.
        FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(
                createRefreshButton(),
                createCreateButton(),
                createEnableButton(),
                createDisableButton(),
                createSyncAllButton(),
                createExportButton(),
                createImportButton(),
                createCopyButton(),
                createDeleteButton()
        );
        buttonsPane.setId("feature_lib_bottom_buttons_flowpane");
        return buttonsPane;
    }

    private Button createSyncAllButton() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setId("feature_lib_sync_button");
        button.setText("Sync All");
        button.setOnAction(event -> {
            // Syncing every creature starts only after the user confirms, and then runs as
            // SyncAllTask on the blocker.
            if (JFXDialog.confirm(peekNode(), "Sync all creatures with library ?")) {
                _blocker.bindTo(new SyncAllTask());
            }
        });
        return button;
    }

    @Override
    protected final Node buildNode() {
        _table = new TableView<T>();
        _table.setId("feature_lib_table");
        configureTable(_table);
        // The table gets its own observable copy of the unfiltered items; later changes reach it
        // through the listener below, which calls updateTable.
        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));
        _unfilteredItems.addListener((ListChangeListener) c -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });

        BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");
        area.setTop(buildFilter());
        area.setBottom(buildBottom());
        // The blocker region wraps the whole area and is the node returned to callers.
        _blocker = new BlockerRegion(area);

        // The first load is deferred until after buildNode has returned, when _blocker is already
        // set.
        JFXThread.runSafeLater(() -> _blocker.bindTo(new RefreshTask()));

        return _blocker;
    }

    @Override
    protected void runCreateTask() {
        _blocker.bindTo(new CreateTask());
    }

    @Override
    public void runRefreshTask() {
        // Before buildNode has created the blocker there is nothing to bind to, so the task is
        // only constructed.
        if (_blocker != null) {
            _blocker.bindTo(new RefreshTask());
        } else {
            new RefreshTask();
        }
        // A refresh always clears the record of the trigger being edited.
        currentEditing = null;
    }

    @JFXThreadSafe
    private void updateTable(List<T> FeatureTriggers) {

        // Runs on the JavaFX thread; setAll replaces the unfiltered list, which also fires its
        // change listener, and listeners of this wrap are notified last.
        JFXThread.runSafe(() -> {
            peekUnfilteredItems().setAll(FeatureTriggers);
            updateTable();
            notifyInvalidationListeners();
        });
    }

    @Override
    public void update(Object o){
        // Only FeatureTrigger objects are handled: they are cast to T unchecked and saved through
        // runUpdateTask, and any other object is ignored.
        if (o instanceof FeatureTrigger){
            runUpdateTask((T)o);
        }
    }

    private class CreateTask extends BlockerTask {

        protected CreateTask() {
        }

        @Override
        protected void performTask() {
            // Creates a new trigger of type Trait in storage, then reloads the table and resets
            // the filter so the full list is shown.
            abstractApp.accessFeatureTriggerLibrary().createInStorage("Trait");
            runRefreshTask();
            peekFilter().reset();
        }
    }

    private class RefreshTask extends BlockerTask {
        @Override
        protected void performTask() {
            // Storage is reloaded and the library refreshed before the triggers of type Trait are
            // read.
            abstractApp.accessFeatureTriggerLibrary().reloadFromStorage();
            abstractApp.accessFeatureTriggerLibrary().refreshAfterStorageChanged();
            // The list is cast through a raw List to List<T>, which assumes every returned trigger
            // is a T.
            updateTable((List<T>) (List) abstractApp.accessFeatureTriggerLibrary().getFeatureTriggers("Trait"));
        }
    }

    private class SyncAllTask extends BlockerTask {
        @Override
        protected void performTask() {
            abstractApp.accessFeatureTriggerLibrary().forceSyncAll();
        }
    }

    private class AutocommitFeatureTriggerSource extends LoseFocusCommitTextCell<T> {

        @Override
        public void commitEdit(String text) {
            // The cell commits first; then the text is written to the row's trigger and
            // runUpdateTask saves it.
            super.commitEdit(text);

            T trigger = peekRowItem();
            trigger.setSource(text);

            runUpdateTask(trigger);
        }
    }

    private class AutocommitFeatureTriggerProduct extends LoseFocusCommitTextCell<T> {

        @Override
        public void commitEdit(String text) {
            super.commitEdit(text);

            T trigger = peekRowItem();
            trigger.setProduct(text);

            runUpdateTask(trigger);
        }
    }

    private class SyncCell extends NodeTableCell<T, Boolean> {

        protected Button _button = JFXLAF.Bttn.icon("sync");

        public SyncCell() {
        }

        protected final FeatureTrigger peek() {
            // Looks up the filtered list by cell index because the rows on screen are the filtered
            // items.
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            return event -> {
                FeatureTrigger peeked = peek();
                handleSyncCellCall(peeked);
            };
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            // item is the row's isEnabled value, and false disables the button.
            _button.setDisable(!item);
            // A fresh handler is built on each prep, so a click always peeks the row at the cell's
            // current index.
            _button.setOnAction(event -> peekHandler().handle(event));

            return _button;
        }

        @Override
        protected void releaseGraphic() {

        }
    }

    private class EditCell extends NodeTableCell<T, Boolean>{

        protected Button _button = JFXLAF.Bttn.icon("edit");

        public EditCell(){

        }

        protected final FeatureTrigger peek(){
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler(){
            return event -> {
                // isEditable is checked again at click time; a locked trigger only gets an info
                // dialog.
                if (peek().isEditable()) {
                    currentEditing = (T) peek();
                    runEdit(currentEditing, getIndex());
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

    /**
     * Finds the creatures that use this trigger and lets the user choose which to sync in a
     * window, then runs the sync with the chosen creatures and the two update flags, broadcasts
     * the library change and refreshes the rules consoles.
     */
    private void handleSyncCellCall(FeatureTrigger peeked) {
        Set<GenericCreatureModel> creatureModels = LibrarySynchronizationTool.findCreaturesWith(peeked, abstractApp);
        SyncCreatureWindowFX window = new SyncCreatureWindowFX(creatureModels, JFXDialog.findWindow(instance.peekNode()));
        // The sync below reads the window's selections and flags, so it has to run after this call
        // returns.
        window.showdAndWait();
        abstractApp.accessFeatureTriggerLibrary().performSyncSequence(
                peeked,
                window.getSelected(),
                window.isUpdateLib(),
                window.isUpdateMap()
        );
        abstractApp.accessFeatureTriggerLibrary().broadcastChanges();
        abstractApp.refreshRulesConsoles();
    }

}
