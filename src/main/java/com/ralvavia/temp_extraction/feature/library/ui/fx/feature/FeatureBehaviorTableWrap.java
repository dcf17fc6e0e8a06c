/*
 * Shows the feature behaviors of one type from the feature behavior library in a filterable table,
 * with background tasks that reload, create or sync behaviors behind a blocking overlay.
 * RefreshTask reloads the library from storage and replaces the table rows through updateTable on
 * the JavaFX thread; buildNode schedules the first refresh. A double-click on a row or the edit
 * button of an editable behavior opens a FeatureEditorWindow with this table as its update
 * listener, and its changed callbacks lead to runUpdateTask. linesLockedByEditor keeps each
 * behavior to one open editor at a time. Group edits are saved as soon as the cell commits.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.feature;

import com.ralvavia.jfx.node.table.LoseFocusCommitTextCell;
import com.ralvavia.jfx.node.table.NodeTableCell;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.ObjectUpdateListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.util.ToFileExporter;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel.AbstractWorkflowEditorWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel.FeatureEditorWindow;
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
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

import org.apache.log4j.Logger;

public class FeatureBehaviorTableWrap extends CommonLibraryTableWrap<FeatureBehavior> implements
        ObjectUpdateListener<FeatureBehavior> {

    private static final Logger lg = Logger.getLogger(FeatureBehaviorTableWrap.class);

    /**
     * Shared by all instances and reused for each item; resolveFilterMatchers overwrites its three
     * slots in place.
     */
    private static List<String> _matches = FilteredTableWrap.buildReusableMatches(3);
    /**
     * Handed to every FeatureEditorWindow opened by runFlow, so edits made there come back through
     * changed().
     */
    protected ObjectUpdateListener<FeatureBehavior> listener = this;
    /**
     * Passed to the library both when fetching the behavior list and when creating a new behavior,
     * so this table only lists and creates behaviors of this type.
     */
    protected String typeFilter;

    public FeatureBehaviorTableWrap(DM abstractApp, List<FeatureBehavior> lazyFeatureBehaviorList, FxReplaceableSceneParent featureLibrary, String filter) {
        super(abstractApp, lazyFeatureBehaviorList, featureLibrary);
        this.typeFilter = filter;
        // Replaces whatever library the superclass set up with the app's feature behavior library.
        this.library = abstractApp.accessFeatureBehaviorLibrary();

    }

    @Override
    protected List<String> resolveFilterMatchers(FeatureBehavior item) {
        // Fills the slots in order level, group and name, with null group or name turned into "".
        // For example, level 3 with no group and the name Rage gives ["3", "", "Rage"]. Each slot
        // is written only if the list is long enough and the slot is non-null.
        if (_matches.size() >= 1 && _matches.get(0) != null) {
            _matches.set(0, String.valueOf(item.getLevel()));
        }
        if (_matches.size() >= 2 && _matches.get(1) != null) {
            _matches.set(1, (item.getGroup() == null ? "" : item.getGroup()));
        }

        if (_matches.size() >= 3 && _matches.get(2) != null) {

            _matches.set(2, item.getName() == null ? "" : item.getName());
        }
        return _matches;
    }

    @Override
    protected void trigger(FeatureBehavior trigger) {
    }

    @Override
    protected void configureTable(TableView<FeatureBehavior> table) {
        TableColumn<FeatureBehavior, String> nameColumn = createNameColumn();
        TableColumn<FeatureBehavior, String> categoryColumn = createCategoryColumn();
        ObservableList<TableColumn<FeatureBehavior, ?>> columns = table.getColumns();

        columns.add(buildEnabledColumn());
        columns.add(nameColumn);
        columns.add(buildLevelColumn());
        columns.add(categoryColumn);
        columns.add(buildLockColumn());
        columns.add(flowColumn());


        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(true);
        // Only a double-click acts, and only on a selected behavior that is editable.
        // currentEditing is set before the editor window opens.
        table.setOnMouseClicked(event -> {
            FeatureBehavior behavior = (table.getSelectionModel().getSelectedItem());
            if (event.getClickCount() == 2) {
                if (behavior != null && behavior.isEditable()) {
                    currentEditing = behavior;
                    runFlow(table.getSelectionModel().getSelectedIndex(), behavior);
                }
            }
        });
    }


    protected TableColumn flowColumn() {
        TableColumn<FeatureBehavior, Boolean> col = createBooleanImageColumnTemplate();

        // The cell value is the editable flag, which FlowCell uses to enable or disable its edit
        // button.
        col.setCellValueFactory(cdf -> new ReadOnlyBooleanWrapper(cdf.getValue().isEditable()));
        col.setCellFactory(column -> new FlowCell());


        return col;
    }

    protected TableColumn<FeatureBehavior, ?> buildSyncColumn() {
        TableColumn<FeatureBehavior, Boolean> col = createBooleanImageColumnTemplate();

        // The value is always false, so SyncCell's prepGraphic never disables its button.
        col.setCellValueFactory(cdf -> new ReadOnlyBooleanWrapper(false));
        col.setCellFactory(column -> new SyncCell());

        return col;
    }

    protected TableColumn<FeatureBehavior, String> createCategoryColumn() {
        TableColumn<FeatureBehavior, String> colGroup = new TableColumn("Module/Product");

        colGroup.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getGroup()));
        colGroup.setEditable(false);
        // Each cell commits on loss of focus and saves the new group right away (see
        // AutocommitFeatureGroup).
        colGroup.setCellFactory(column -> new AutocommitFeatureGroup());
        return colGroup;
    }

    protected TableColumn<FeatureBehavior, String> createTypeColumn() {
        TableColumn<FeatureBehavior, String> colType = new TableColumn("Level");
        colType.setEditable(false);

        // Reads the level from the behavior's feature, not from the behavior itself.
        colType.setCellValueFactory(cdf -> new SimpleStringProperty(String.valueOf(cdf.getValue().getFeature().getLevel())));

        return colType;
    }

    @Override
    protected Node buildBottom() {
        FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(
                createRefreshButton(),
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

    protected Button createSyncAllButton() {

        Button button = JFXLAF.Bttn.icon("common");
        button.setId("feature_lib_sync_button");
        button.setText("Sync All");
        button.setOnAction(event -> {
            // The sync only starts after the user confirms. It then runs as a SyncAllTask, with
            // the blocker covering the table.
            if (JFXDialog.confirm(peekNode(), "Sync all creatures with library ?")) {
                _blocker.bindTo(new SyncAllTask());
            }

        });

        return button;
    }

    @Override
    protected void runExportTask() {

        // If checkIsSelected rejects the current selection, nothing is exported and a warning
        // about locked features is shown instead.
        if (checkIsSelected(_table.getSelectionModel().getSelectedItems())) {

            // The exporter is owned by this node's window, so the node must already be in a scene
            // when export runs.
            ToFileExporter<FeatureBehavior> fileExporter = new ToFileExporter<FeatureBehavior>(peekNode().getScene().getWindow(), abstractApp.accessFeatureBehaviorLibrary());
            try {
                fileExporter.runExport(_table.getSelectionModel().getSelectedItems());
            } catch (UserVisibleException e) {
                // Export errors meant for the user become a warning dialog instead of being passed
                // on.
                JFXDialog.warn(peekNode(), e.getMessage());
            }
        } else {
            JFXDialog.warn(peekNode(), "Locked Feature may not be exported. \nPlease deselect any features that are locked and try again.");
        }
    }

    @Override
    protected final Node buildNode() {


        _table = new TableView();
        _table.setId("feature_lib_table");

        configureTable(_table);

        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));

        _unfilteredItems.addListener((ListChangeListener<FeatureBehavior>) c -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });


        BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");
        area.setTop(buildFilterHBox());
        area.setBottom(buildBottom());

        _blocker = new BlockerRegion(area);

        // Deferred with runSafeLater so the first load starts after the blocker exists and this
        // node has been returned.
        JFXThread.runSafeLater(() -> {
            final RefreshTask task = new RefreshTask();
            _blocker.bindTo(task);
        });


        return _blocker;
    }


    @Override
    public void runRefreshTask() {

        // When the blocker exists, the reload runs bound to it so the table is covered while
        // loading.
        if (_blocker != null) {
            final RefreshTask task = new RefreshTask();
            _blocker.bindTo(task);
        } else {
            new RefreshTask();
        }

        // Cleared right after the refresh is handed off, not when the reload finishes.
        currentEditing = null;

    }


    @JFXThreadSafe
    private void updateTable(List<FeatureBehavior> behaviors) {
        // Marshalled to the JavaFX thread because RefreshTask calls this with the freshly loaded
        // list. It replaces the rows, refreshes the view, then notifies invalidation listeners.
        JFXThread.runSafe(() -> {
            peekUnfilteredItems().setAll(behaviors);
            updateTable();
            notifyInvalidationListeners();
        });
    }

    /**
     * linesLockedByEditor allows one editor per behavior. A second request for a behavior whose
     * window is still open is ignored, and the lock is released when that stage hides.
     */
    private void runFlow(Integer index, FeatureBehavior currentEditing) {
        if (!linesLockedByEditor.contains(currentEditing)) {

            // The lock is taken before the window is built, so a second request that arrives while
            // building is already ignored.
            linesLockedByEditor.add(currentEditing);

            AbstractWorkflowEditorWindow abstractWorkflowEditorWindow = new FeatureEditorWindow(new ObjectUpdateListener[]{listener}, currentEditing, abstractApp, true);
            abstractWorkflowEditorWindow.build();

            // The lock is released on hiding, which covers any way the editor window gets closed.
            abstractWorkflowEditorWindow.getStage().setOnHiding(event -> {
                linesLockedByEditor.remove(currentEditing);
            });

        }
    }

    @Override
    public void changed(FeatureBehavior source) {
        // Called by an editor window when it reports a change to a behavior; the update is saved
        // through the normal update task.
        runUpdateTask(source);

    }

    @Override
    protected void runCreateTask() {
        final CreateTask task = new CreateTask();
        _blocker.bindTo(task);
    }


    private class SyncCell extends NodeTableCell<FeatureBehavior, Boolean> {

        protected Button _button;

        public SyncCell() {
            _button = JFXLAF.Bttn.icon("sync");
        }

        protected final FeatureBehavior peek() {
            // getIndex is a position in the filtered view, so the behavior is looked up in the
            // filtered items, not the full list.
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            return event -> {
                abstractApp.accessFeatureBehaviorLibrary().forcePushBehaviorToCreatures(peek());
            };
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            // The button is disabled when the cell value is true; buildSyncColumn always supplies
            // false.
            _button.setDisable(item.booleanValue());
            _button.setOnAction(event -> {
            });
            return _button;
        }

        @Override
        protected void releaseGraphic() {
        }
    }

    private class FlowCell extends NodeTableCell<FeatureBehavior, Boolean> {

        protected Button _button;

        public FlowCell() {
            _button = JFXLAF.Bttn.icon("edit");
        }

        protected final FeatureBehavior peek() {
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            return event -> {
                // Checks the editable flag again at click time and shows a locked message instead
                // of opening an editor.
                if (peek().isEditable()) {
                    currentEditing = peek();
                    Integer index = getIndex();
                    runFlow(index, peek());

                } else {
                    JFXDialog.info(this, "This element is locked!");
                }
            };
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            // The edit button is enabled only for editable behaviors, since the cell value comes
            // from isEditable.
            _button.setDisable(!item);
            _button.setOnAction(event -> {

                peekHandler().handle(event);
            });
            return _button;
        }

        @Override
        protected void releaseGraphic() {
        }
    }

    private class AutocommitFeatureGroup extends LoseFocusCommitTextCell<FeatureBehavior> {

        @Override
        public void commitEdit(String text) {
            // The base commit runs first. The new text is then written into the row's behavior and
            // saved through runUpdateTask.
            super.commitEdit(text);
            FeatureBehavior behavior = peekRowItem();
            behavior.setGroup(text);
            runUpdateTask(behavior);
        }
    }

    /**
     * Creates a behavior of this table's type, reloads, then resets the filter. Failures are
     * logged and shown as a warning.
     */
    private class CreateTask extends BlockerTask {

        protected CreateTask() {

        }

        @Override
        protected void performTask() {

            try {
                // The behavior is created with this table's type, and the refresh right after it
                // shows the new row.
                abstractApp.accessFeatureBehaviorLibrary().createFeatureBehaviorInStorage(typeFilter);
                runRefreshTask();
                peekFilter().reset();
            } catch (UserVisibleException e) {
                lg.error(e);
                // Routed through JFXThread.runSafe so the warning opens on the JavaFX thread
                // whatever thread runs the task.
                JFXThread.runSafe(() -> JFXDialog.warn(peekNode(), e.getMessage()));
            }

        }
    }

    private class SyncAllTask extends BlockerTask {


        @Override
        protected void performTask() {
            // Pushes every feature in the library out to the creatures; the user has already
            // confirmed this in createSyncAllButton.
            abstractApp.accessFeatureBehaviorLibrary().forcePushForAllFeatures();
        }
    }

    private class RefreshTask extends BlockerTask {

        @Override
        protected void performTask() {
            //forces library reload from storage
            abstractApp.accessFeatureBehaviorLibrary().reloadFromStorage();
            // Runs after the reload so the library refreshes from the newly loaded storage state
            // before the list is read.
            abstractApp.accessFeatureBehaviorLibrary().refreshAfterStorageChanged();
            // Only behaviors of this table's type are fetched, and updateTable then replaces all
            // rows with them.
            updateTable(abstractApp.accessFeatureBehaviorLibrary().getFeatureBehaviorList(typeFilter));

        }
    }


}
