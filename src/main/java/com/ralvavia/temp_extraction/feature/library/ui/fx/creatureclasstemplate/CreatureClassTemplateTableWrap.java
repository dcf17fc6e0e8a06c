/*
 * Shows the creature class templates from the application's library in a filterable, multi-select
 * table with columns for each template's enabled state, name, variant, product, lock, sync and
 * edit, plus a strip of action buttons below. Storage work (refresh, create, sync all) runs as
 * BlockerTask objects bound to the BlockerRegion that wraps the table area. Each refresh reloads
 * the library and pushes its list through updateTable. Editing opens one editor window per
 * template, tracked by identity until that window hides. The sync button on a row reconciles
 * creatures that use that template.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate;

import com.ralvavia.jfx.node.table.NodeTableCell;
import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.editor.CreatureClassTemplateEditorWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.sync.SyncCreatureWindowFX;
import com.ralvavia.temp_extraction.plugin.feature.service.library.sync.LibrarySynchronizationTool;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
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
import javafx.util.Callback;

import org.apache.log4j.Logger;

public class CreatureClassTemplateTableWrap extends CommonLibraryTableWrap<CreatureClassTemplate> {
    
    private static final Logger lg = Logger.getLogger(CreatureClassTemplateTableWrap.class);
    
    /**
     * Static, so every instance of this wrap shares one list: each call to resolveFilterMatchers
     * overwrites its slots and returns that same object, so a caller must read the values before
     * the next call.
     */
    private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(3);
    
    public CreatureClassTemplateTableWrap(DM app, List<CreatureClassTemplate> cts, FxReplaceableSceneParent featureLibrary) {
        super(app, cts, featureLibrary);
        // The library is assigned only after the superclass constructor returns, so it is still
        // unset for any code that constructor runs.
        this.library = app.accessCreatureClassTemplateLibrary();
    }
    
    @Override
    protected List<String> resolveFilterMatchers(CreatureClassTemplate item) {
        // The size checks leave a slot untouched rather than writing past the end of the
        // list.
        if (_matches.size() >= 1) {
            // Slot order is name, variant-of class, then product, which matches the order of the
            // Name, Variant Of and Module/Product columns.
            _matches.set(0, item.getName());
        }
        if (_matches.size() >= 2) {
            _matches.set(1, item.accessVariantOfClass());
        }
        if (_matches.size() >= 3) {
            _matches.set(2, item.getProduct());
        }
        return _matches;
    }
    
    @Override
    protected void trigger(CreatureClassTemplate item) {
    
    }
    
    @Override
    protected void configureTable(TableView<CreatureClassTemplate> table) {
        ObservableList<TableColumn<CreatureClassTemplate, ?>> columns = table.getColumns();
        addColumns(columns);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Only the table is made editable; each text column sets itself non-editable, so text is
        // changed only in the editor window.
        table.setEditable(true);
        
        // Double-click opens the editor for the selected row
        table.setOnMouseClicked(t -> {
            // The row is read from the selection rather than from the click target, so a double
            // click selects a row before it is read here; with no selection the null check ignores
            // the click.
            CreatureClassTemplate cts = table.getSelectionModel().getSelectedItem();
            if (t.getClickCount() == 2 && cts != null) {
                // currentEditing is set before the editor is requested, and runRefreshTask clears
                // it again.
                currentEditing = cts;
                JFXThread.runSafe(() -> {
                    runEdit(cts, table.getSelectionModel().getSelectedIndex());
                });
            }
        });
    }
    
    public void addColumns(ObservableList<TableColumn<CreatureClassTemplate, ?>> columns) {
        // Columns appear in the order they are added here, from left to right.
        columns.add(buildEnabledColumn());
        columns.add(createClassNameColumn());
        columns.add(createVariantOfColumn());
        columns.add(createProductColumn());
        columns.add(buildLockColumn());
        columns.add(buildSyncColumn());
        columns.add(editCreatureClassTemplateColumn());
    }
    
    
    // By identity, since LibraryObject.equals holds any two templates equal.
    private final Set<CreatureClassTemplate> templatesLockedByEditor = Collections.newSetFromMap(new IdentityHashMap<>());
    
    /**
     * Templates in templatesLockedByEditor keep a second editor from opening for a template that
     * already has one. The template is released only when that editor's stage hides, so a window
     * that never hides keeps its template locked.
     */
    private void runEdit(CreatureClassTemplate cts, Integer index) {
        // A template that already has an open editor is skipped silently, so a repeated double
        // click or edit button press does not open a second window.
        if (!templatesLockedByEditor.contains(cts)) {
            templatesLockedByEditor.add(cts);
            CreatureClassTemplateEditorWindow editorWindow = new CreatureClassTemplateEditorWindow(new ArrayList<TableUpdateRequiredListener>() {
                {
                    // The editor's only update listener is this table wrap's instance, so changes
                    // saved in the editor reach this table.
                    add(instance);
                }
            }, cts, abstractApp.accessFeatureBehaviorLibrary().getFeatureBehaviorList(), abstractApp.accessFeatureTriggerLibrary().getEnabledFeatureTriggers(), abstractApp, true);
            editorWindow.build();
            // The template is unlocked on hiding rather than on close, so any way the stage goes
            // away frees it for editing again.
            editorWindow.getStage().setOnHiding(ev -> {
                templatesLockedByEditor.remove(cts);
            });
        }
    }
    
    private TableColumn editCreatureClassTemplateColumn() {
        TableColumn<CreatureClassTemplate, Boolean> col = createBooleanImageColumnTemplate();
        col.setCellValueFactory(
                cdf -> new ReadOnlyBooleanWrapper(!cdf.getValue().isEncrypted()));
        Callback<TableColumn<CreatureClassTemplate, Boolean>, TableCell<CreatureClassTemplate, Boolean>> cellFactory =
                column -> {
                    return new EditCell();
                };
        col.setCellFactory(cellFactory);
        return col;
    }
    
    private TableColumn<CreatureClassTemplate, ?> buildSyncColumn() {
        TableColumn<CreatureClassTemplate, Boolean> col = createBooleanImageColumnTemplate();
        col.setCellValueFactory(
                cdf -> new ReadOnlyBooleanWrapper(false));
        Callback<TableColumn<CreatureClassTemplate, Boolean>, TableCell<CreatureClassTemplate, Boolean>> cellFactory =
                column -> {
                    return new SyncCell();
                };
        col.setCellFactory(cellFactory);
        return col;
    }
    
    private TableColumn<CreatureClassTemplate, String> createProductColumn() {
        TableColumn<CreatureClassTemplate, String> colType = new TableColumn<>("Module/Product");
        colType.setEditable(false);
        colType.setCellValueFactory(
                cdf -> new SimpleStringProperty(cdf.getValue().getProduct())
        );
        return colType;
    }
    
    private TableColumn<CreatureClassTemplate, String> createClassNameColumn() {
        TableColumn<CreatureClassTemplate, String> colName = new TableColumn<>("Name");
        colName.setCellValueFactory(
                cdf -> new ReadOnlyStringWrapper(cdf.getValue().getName())
        );
        colName.setEditable(false);
        return colName;
    }
    
    private TableColumn<CreatureClassTemplate, String> createVariantOfColumn() {
        TableColumn<CreatureClassTemplate, String> colType = new TableColumn<>("Variant Of");
        colType.setEditable(false);
        colType.setCellValueFactory(
                cdf -> new SimpleStringProperty(cdf.getValue().accessVariantOfClass())
        );
        return colType;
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
            // Nothing is synced unless the user confirms; on confirmation SyncAllTask is bound to
            // the blocker region that wraps the table area.
            if (JFXDialog.confirm(peekNode(), "Sync all creatures with library ?")) {
                final BlockerTask task = new SyncAllTask();
                _blocker.bindTo(task);
            }
        });
        return button;
    }
    
    @Override
    protected final Node buildNode() {
        _table = new TableView<>();
        _table.setId("feature_lib_table");
        this.configureTable(_table);
        // The table starts with a new observable list copied from _unfilteredItems, so later
        // changes to _unfilteredItems reach the table only through the listener below, which calls
        // updateTable().
        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));
        _unfilteredItems.addListener((ListChangeListener<CreatureClassTemplate>) c -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });
        
        BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");
        area.setTop(buildFilterHBox());
        area.setBottom(buildBottom());
        
        
        // The blocker is created before the first refresh is bound, because runRefreshTask and the
        // button actions all bind their tasks to _blocker.
        _blocker = new BlockerRegion(area);
        // The first load is handed to JFXThread.runSafe, so the region is returned here before the
        // refresh task is bound to it.
        JFXThread.runSafe(() -> _blocker.bindTo(new RefreshTask()));
        return _blocker;
    }
    
    
    @Override
    protected void runCreateTask() {
        final BlockerTask task = new CreateTask();
        _blocker.bindTo(task);
    }
    
    @Override
    public void runRefreshTask() {
        // runRefreshTask can be called before buildNode has created the blocker; in that case the
        // RefreshTask is only constructed and is not bound to any region.
        if (_blocker != null) {
            final BlockerTask blockerTask = new RefreshTask();
            _blocker.bindTo(blockerTask);
        } else {
            new RefreshTask();
        }
        currentEditing = null;
    }
    
    @JFXThreadSafe
    private void updateTable(List<CreatureClassTemplate> CreatureClassTemplates) {
        // The whole update goes through runSafe, so RefreshTask can call this method from its
        // task. Items are replaced first, then the table is updated, and invalidation listeners
        // are notified last.
        JFXThread.runSafe(() -> {
            peekUnfilteredItems().setAll(CreatureClassTemplates);
            updateTable();
            notifyInvalidationListeners();
        });
    }
    
    
    @Override
    public void update(Object commonCreatureClassTemplate) {
        // Any argument that is not a CreatureClassTemplate, including null, is ignored.
        if (commonCreatureClassTemplate instanceof CreatureClassTemplate) {
            runUpdateTask((CreatureClassTemplate) commonCreatureClassTemplate);
        }
    }
    
    
    private void handleSyncCellCall(CreatureClassTemplate peeked) {
        // Collects the creatures that LibrarySynchronizationTool finds using this template, and
        // passes them to the sync window for the user to choose from.
        Set<GenericCreatureModel> creatureModels = LibrarySynchronizationTool.findCreaturesWith(peeked, abstractApp);
        SyncCreatureWindowFX window = new SyncCreatureWindowFX(creatureModels, JFXDialog.findWindow(instance.peekNode()));
        // Waits until the sync window closes, so the selection and the two flags read next are the
        // user's final choices.
        window.showdAndWait();
        abstractApp.accessCreatureClassTemplateLibrary().performSyncSequence(peeked, window.getSelected(), window.isUpdateLib(), window.isUpdateMap());
        // Changes are broadcast and the rules consoles refreshed only after performSyncSequence
        // has applied the chosen sync.
        abstractApp.accessCreatureClassTemplateLibrary().broadcastChanges();
        abstractApp.refreshRulesConsoles();
        
    }
    
    private class SyncCell extends NodeTableCell<CreatureClassTemplate, Boolean> {
        protected Button _button = JFXLAF.Bttn.icon("sync");
        
        public SyncCell() {
        }
        
        protected final CreatureClassTemplate peek() {
            // getIndex is the cell's row index, and it is resolved against the filtered items, so
            // the rows of the filtered view and the indexes shown must match.
            return peekFilteredItem(getIndex());
        }
        
        protected EventHandler<ActionEvent> peekHandler() {
            return event -> {
                CreatureClassTemplate peeked = peek();
                handleSyncCellCall(peeked);
            };
        }
        
        @Override
        protected Node prepGraphic(Boolean item) {
            _button.setDisable(item);
            // A new action handler replaces the old one each time a graphic is prepared, so a
            // reused cell acts on the row it shows now.
            _button.setOnAction(event -> {
                peekHandler().handle(event);
            });
            return _button;
        }
        
        @Override
        protected void releaseGraphic() {
        
        }
    }
    
    private class EditCell extends NodeTableCell<CreatureClassTemplate, Boolean> {
        protected Button _button = JFXLAF.Bttn.icon("edit");
        
        public EditCell() {
        }
        
        protected final CreatureClassTemplate peek() {
            CreatureClassTemplate peekFilteredItem = peekFilteredItem(getIndex());
            return peekFilteredItem;
        }
        
        protected EventHandler<ActionEvent> peekHandler() {
            return event1 -> {
                // A template that reports itself not editable shows a "locked" notice and no
                // editor opens; an editable one goes to runEdit, which may still skip it if an
                // editor is already open.
                if (peek().isEditable()) {
                    currentEditing = peek();
                    runEdit(currentEditing, getIndex());
                } else {
                    JFXDialog.info(this, "This element is locked!");
                }
            };
        }
        
        @Override
        protected Node prepGraphic(Boolean item) {
            
            // The value comes from the edit column's factory: true means not encrypted, so only
            // encrypted rows get a disabled button.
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
    
    private class SyncAllTask extends BlockerTask {
        @Override
        protected void performTask() {
            abstractApp.accessCreatureClassTemplateLibrary().forceSyncAll();
        }
    }
    
    private class CreateTask extends BlockerTask {
        @Override
        protected void performTask() {
            try {
                // A failure during creation is only printed; the table is refreshed and the filter
                // reset whether or not creation succeeded.
                abstractApp.accessCreatureClassTemplateLibrary().createInStorage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            runRefreshTask();
            // The filter is reset after the refresh is requested.
            peekFilter().reset();
        }
    }
    
    private class RefreshTask extends BlockerTask {
        @Override
        protected void performTask() {
            // Order matters: the library is reloaded from storage and its dependent state
            // refreshed before its template list is read and pushed to the table.
            abstractApp.accessCreatureClassTemplateLibrary().reloadFromStorage();
            abstractApp.accessCreatureClassTemplateLibrary().refreshAfterStorageChanged();
            updateTable(abstractApp.accessCreatureClassTemplateLibrary().getCreatureClassTemplates());
        }
    }
    
}
