/*
 * Shows the item triggers of the feature trigger library in an editable, filterable JavaFX table
 * with a strip of action buttons. buildNode builds the table through configureTable and wraps it,
 * with the filter and the buttons, in a blocker region. It then schedules a RefreshTask, which
 * reloads the library from storage and pushes its "Item" triggers into the unfiltered list on the
 * FX thread. Row clicks, row buttons and inline edits open the pool editor, start a per-trigger
 * sync or change a field, and changes go through runUpdateTask. Rows are cast to ItemTemplate for
 * weight, quantity, selection and drag, so each row is expected to be one.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger;

import com.ralvavia.jfx.node.table.LoseFocusCommitTextCell;
import com.ralvavia.jfx.node.table.NodeTableCell;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.AssignAndEditPoolWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.sync.SyncCreatureWindowFX;
import com.ralvavia.temp_extraction.feature.library.ui.fx.util.ToFileExporter;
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
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.item.ItemTemplateTransferable;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.dnd.DnDDragAdapter;

import java.awt.datatransfer.Transferable;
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
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

import org.apache.log4j.Logger;

public class ItemTriggerTableWrap extends CommonLibraryTableWrap<FeatureTrigger> {

    private static final Logger lg = Logger.getLogger(ItemTriggerTableWrap.class);

    /**
     * One list shared by every instance and every call. resolveFilterMatchers overwrites it in
     * place and returns the same list, so callers must read it before the next row is resolved.
     * Every slot is overwritten for each row, including with null values.
     */
    private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(3);

    private ImageProvider _imgProvider;
    private FxReplaceableSceneParent parent;
    private Node node;
    /**
     * Holds the rows stored by the last single click. Every click first resets it to an empty
     * list, so after a double click getSelected and the drag adapter see nothing. After a single
     * click it holds the table's live selection list, not a copy.
     */
    private List<FeatureTrigger> selected;
    private ItemTemplate drop;
    /**
     * Built once at construction; its transferable is made at drag time from selected.
     */
    private DnDDragAdapter adapter;

    /**
     * library is assigned only after super(...) returns, so the feature trigger library is in
     * place once the base constructor has finished.
     */
    public ItemTriggerTableWrap(DM app, List<FeatureTrigger> items, FxReplaceableSceneParent featureLibrary) {
        super(app, items, featureLibrary);
        _imgProvider = app.accessImageProvider();
        adapter = buildDnDDragAdapter();
        library = app.accessFeatureTriggerLibrary();
    }

    /**
     * Fills the slots with name, source and product, in that order. The size checks let a list
     * with fewer slots take only the leading values; for example, a two-slot list would receive
     * name and source but not product.
     */
    @Override
    protected List<String> resolveFilterMatchers(FeatureTrigger feature) {
        if (_matches.size() >= 1)
            _matches.set(0, feature.getName());
        if (_matches.size() >= 2)
            _matches.set(1, feature.getSource());
        if (_matches.size() >= 3)
            _matches.set(2, feature.getProduct());
        return _matches;
    }

    @Override
    protected void trigger(FeatureTrigger featureBehavior) {
        //No implementation necessary yet
    }

    @Override
    protected void configureTable(TableView<FeatureTrigger> table) {
        ObservableList<TableColumn<FeatureTrigger, ?>> columns = table
                .getColumns();
        columns.add(buildEnabledColumn());
        columns.add(createNameColumn());
        columns.add(createWeightColumn());
        columns.add(createQuantityColumn());
        columns.add(createSourceColumn());
        columns.add(createProductColumn());
        columns.add(buildLockColumn());
        columns.add(buildSyncColumn());
        columns.add(editFeatureTriggerColumn());

        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Multiple selection lets export, drag and getSelected work on several rows at once.
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(true);
        // A double click on a selected row records it as currentEditing and opens the editor
        // through runSafe. A single click stores the live selection list, so later selection
        // changes also reach getSelected and the drag adapter. A click with no selected row leaves
        // selected empty.
        table.setOnMouseClicked(t -> {
            FeatureTrigger selectedItem = table
                    .getSelectionModel().getSelectedItem();
            selected = new ArrayList<>();

            if (t.getClickCount() == 2 && selectedItem != null) {
                currentEditing = selectedItem;
                JFXThread.runSafe(() -> runEdit(selectedItem, table.getSelectionModel().getSelectedIndex()));
            } else if (t.getClickCount() == 1 && selectedItem != null) {
                selected = table
                        .getSelectionModel()
                        .getSelectedItems();
            }
        });

    }

    /**
     * Returns a new list on each call, with each element cast to ItemTemplate. The list is empty
     * until a single click has stored a selection.
     */
    public ArrayList<ItemTemplate> getSelected() {
        ArrayList<ItemTemplate> retv = new ArrayList<>();
        if (selected != null && !selected.isEmpty()) {
            selected.forEach((i) -> retv.add((ItemTemplate) i));
        }
        return retv;
    }

    /**
     * The transferable carries the rows stored by the latest single click, each cast to
     * ItemTemplate, and is wrapped as an ItemTemplateTransferable.
     */
    protected DnDDragAdapter buildDnDDragAdapter() {
        return new DnDDragAdapter() {
            protected Transferable getTransferable() {
                ArrayList<ItemTemplate> selectedItems = new ArrayList<>();
                selected.forEach((i) -> selectedItems.add((ItemTemplate) i));
                return new ItemTemplateTransferable(selectedItems);
            }
        };
    }

    /**
     * The item is locked so the same item cannot open a second editor. The lock is released
     * only when the editor stage hides; if the window is never shown or hidden, that item stays
     * locked.
     */
    private void runEdit(FeatureTrigger item, Integer index) {
        // Because of this check, a second double click or edit-button press on an item whose
        // editor is still open does nothing.
        if (!linesLockedByEditor.contains(item)) {
            linesLockedByEditor.add(item);
            List<Feature> feats = new ArrayList<>();

            // Collects the feature of each cloned behavior, in library order, as the features
            // handed to the pool editor.
            for (FeatureBehavior fb : abstractApp.accessFeatureBehaviorLibrary().getClonedFeatureBehaviors()) {
                feats.add(fb.getFeature());
            }

            // TODO this should be filled by loading the selected item's pools.
            List<Pool> localPools = new ArrayList<>();
            AssignAndEditPoolWindow tmpNpw = new AssignAndEditPoolWindow(item, localPools, feats, abstractApp, false);
            // Registering this wrap as a listener routes the editor's notifications to update,
            // which runs runUpdateTask for FeatureTrigger arguments.
            tmpNpw.getListeners().add(this);
            tmpNpw.build();
            tmpNpw.getStage().setOnHiding(event -> {
                linesLockedByEditor.remove(item);
            });
        }
    }

    /**
     * The cell value is the row's editable flag; EditCell disables its button when the flag is
     * false.
     */
    private TableColumn editFeatureTriggerColumn() {
        TableColumn<FeatureTrigger, Boolean> col = createBooleanImageColumnTemplate();

        col.setCellValueFactory((cdf) -> {
            FeatureTrigger actorAction = cdf.getValue();
            return new ReadOnlyBooleanWrapper(actorAction.isEditable());
        });
        col.setCellFactory((column) -> new EditCell());

        return col;
    }
    
    /**
     * The cell value is the negated enabled flag, and SyncCell disables its button when that value
     * is true. For example, an enabled trigger yields false and therefore a clickable sync button.
     */
    private TableColumn<FeatureTrigger, ?> buildSyncColumn() {
        TableColumn<FeatureTrigger, Boolean> col = createBooleanImageColumnTemplate();

        col.setCellValueFactory((cdf) -> {
            FeatureTrigger actorAction = cdf.getValue();
            return new ReadOnlyBooleanWrapper(!actorAction.isEnabled());
        });
        col.setCellFactory((column) -> new SyncCell());

        return col;
    }

    /**
     * Each render wraps the current source in a new read-only property; edits reach the model
     * through AutocommitFeatureTriggerSource, not through this property.
     */
    private TableColumn<FeatureTrigger, String> createSourceColumn() {
        TableColumn<FeatureTrigger, String> col = new TableColumn<>("Source");
        col.setCellValueFactory((cdf) -> {
            FeatureTrigger actorAction = cdf.getValue();
            return new ReadOnlyStringWrapper(actorAction.getSource());
        });
        col.setEditable(false);
        col.setCellFactory((column) -> new AutocommitFeatureTriggerSource());

        return col;
    }

    /**
     * Same pattern as the source column: the product is read into a fresh property, and commits go
     * through AutocommitFeatureTriggerProduct.
     */
    private TableColumn<FeatureTrigger, String> createProductColumn() {
        TableColumn<FeatureTrigger, String> col = new TableColumn<>("Module/Product");
        col.setCellValueFactory((cdf) -> {
            FeatureTrigger actorAction = cdf.getValue();
            return new ReadOnlyStringWrapper(actorAction.getProduct());
        });
        col.setEditable(false);
        col.setCellFactory((column) -> new AutocommitFeatureTriggerProduct());

        return col;
    }

    /**
     * The row is cast to ItemTemplate to read its weight, and String.valueOf turns it into text. A
     * row of another type throws ClassCastException when rendered.
     */
    private TableColumn<FeatureTrigger, String> createWeightColumn() {
        TableColumn<FeatureTrigger, String> col = new TableColumn<>("Weight");
        col.setCellValueFactory((cdf) -> {
            FeatureTrigger actorAction = cdf.getValue();
            return new ReadOnlyStringWrapper(String
                    .valueOf(((ItemTemplate) actorAction).accessWeight()));
        });
        col.setEditable(false);
        col.setCellFactory((column) -> new AutocommitFeatureTriggerWeight());
        col.setMinWidth(80);

        return col;
    }

    /**
     * Reads the quantity through the same ItemTemplate cast and renders it as text with
     * String.valueOf.
     */
    private TableColumn<FeatureTrigger, String> createQuantityColumn() {
        TableColumn<FeatureTrigger, String> col = new TableColumn<>("Qty");
        col.setCellValueFactory((cdf) -> {
            FeatureTrigger actorAction = cdf.getValue();
            return new ReadOnlyStringWrapper(String
                    .valueOf(((ItemTemplate) actorAction).accessQuantity()));
        });
        col.setEditable(false);
        col.setCellFactory((column) -> new AutocommitFeatureTriggerQuantity());
        col.setMinWidth(50);

        return col;
    }

    @Override
    protected Node buildBottom() {
        final FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(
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

    /**
     * Asks for confirmation first. On yes, SyncAllTask runs inside the blocker, so the panel stays
     * blocked until forceSyncAll returns; declining does nothing.
     */
    private Button createSyncAllButton() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setId("feature_lib_sync_button");
        button.setText("Sync All");
        button.setOnAction(event -> {
            if (JFXDialog.confirm(peekNode(), "Sync all creatures with library ?")) {
                _blocker.bindTo(new ItemTriggerTableWrap.SyncAllTask());
            }
        });
        return button;
    }

	@Override
	protected void runExportTask() {
		// Exports only when checkIsSelected accepts the current selection; otherwise the user is
		// warned about locked features. The exporter is parented to this node's window, so the
		// node must already be in a scene. A UserVisibleException from the export becomes a
		// warning dialog instead of propagating.
		if (checkIsSelected(_table.getSelectionModel().getSelectedItems())) {
			ToFileExporter<FeatureTrigger> fileExporter = new ToFileExporter<>(peekNode().getScene().getWindow(),
					abstractApp.accessFeatureTriggerLibrary());
			try {
				fileExporter.runExport((_table.getSelectionModel().getSelectedItems()));
			} catch (UserVisibleException e) {
				JFXDialog.warn(this.peekNode(), e.getMessage());
			}
		} else {
			JFXDialog.warn(peekNode(),
					"Locked Feature may not be exported. \nPlease deselect any features that are locked and try again.");
		}
	}

    /**
     * observableArrayList copies _unfilteredItems, so the table never shares that list; later
     * changes reach it through the listener, which calls updateTable. The returned BlockerRegion
     * wraps filter, table and buttons alike, so every BlockerTask blocks the whole panel. The
     * first refresh is handed to runSafeLater instead of running inline.
     */
    @Override
    protected final Node buildNode() {
        _table = new TableView<>();
        _table.setId("feature_lib_table");
        configureTable(_table);

        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));

        _unfilteredItems.addListener((ListChangeListener) c -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });

        BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");
        area.setTop(buildFilter());
        area.setBottom(buildBottom());

        _blocker = new BlockerRegion(area);

        JFXThread.runSafeLater(() -> _blocker.bindTo(new ItemTriggerTableWrap.RefreshTask()));

        return _blocker;
    }


    /**
     * currentEditing is cleared after the refresh is handed off, so no row stays marked as the
     * current edit across a reload.
     */
    @Override
    public void runRefreshTask() {
        if (_blocker != null)
            _blocker.bindTo(new ItemTriggerTableWrap.RefreshTask());
        else
            new ItemTriggerTableWrap.RefreshTask();

        // clear the current edit
        currentEditing = null;
    }

    /**
     * The list replacement, table update and invalidation notice run together inside runSafe, so
     * RefreshTask can call this from its performTask.
     */
    @JFXThreadSafe
    private void updateTable(List<FeatureTrigger> featureTriggers) {
        JFXThread.runSafe(() -> {
            peekUnfilteredItems().setAll(featureTriggers);
            updateTable();
            notifyInvalidationListeners();
        });
    }

    /**
     * Receives notifications, including those of the pool editor registered in runEdit. Arguments
     * that are not a FeatureTrigger, null included, are ignored.
     */
    @Override
    public void update(Object arg) {
        if (arg instanceof FeatureTrigger)
            runUpdateTask((FeatureTrigger) arg);
    }

    /**
     * Finds the creatures that use the trigger, waits on a window where the user picks among them,
     * then passes the picks and the window's two update flags to performSyncSequence. Broadcasting
     * changes and refreshing the rules consoles follow on every call, whatever was picked.
     */
    private void handleSyncCellCall(FeatureTrigger peeked) {
        Set<GenericCreatureModel> creatureModels = LibrarySynchronizationTool.findCreaturesWith(peeked, abstractApp);
        SyncCreatureWindowFX window = new SyncCreatureWindowFX(creatureModels, JFXDialog.findWindow(instance.peekNode()));
        window.showdAndWait();
        abstractApp.accessFeatureTriggerLibrary().performSyncSequence(peeked, window.getSelected(), window.isUpdateLib(), window.isUpdateMap());
        abstractApp.accessFeatureTriggerLibrary().broadcastChanges();
        abstractApp.refreshRulesConsoles();

    }

    /**
     * Depends on buildNode having run, because _blocker is created there.
     */
    @Override
    protected void runCreateTask() {
        _blocker.bindTo(new ItemTriggerTableWrap.CreateTask());
    }

    /**
     * Shows only the graphic, never text, and reuses one ImageView across updates.
     */
    private class ImageTableCell<S> extends TableCell<S, Image> {

        public final ImageView imageView = new ImageView();

        ImageTableCell() {
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override
        protected void updateItem(Image item, boolean empty) {
            super.updateItem(item, empty);

            if (empty || item == null) {
                imageView.setImage(null);
                setText(null);
                setGraphic(null);
            }
            imageView.setImage(item);
            setGraphic(imageView);
        }
    }

    /**
     * peek resolves the row through the filtered list by cell index, so the button acts on the row
     * as currently filtered and shown.
     */
    private class SyncCell extends NodeTableCell<FeatureTrigger, Boolean> {

    	protected Button _button = JFXLAF.Bttn.icon("sync");

        public SyncCell() {
        }

        protected final FeatureTrigger peek() {
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            return event -> {
                FeatureTrigger peeked = peek();
                handleSyncCellCall(peeked);
            };
        }

        /**
         * A true value disables the button. The handler is reset on each prepGraphic and looks up
         * the row at click time through getIndex, so a reused cell acts on the row it shows now.
         */
        @Override
        protected Node prepGraphic(Boolean e) {
            _button.setDisable(e);
            _button.setOnAction(event -> peekHandler().handle(event));
            return _button;
        }

        @Override
        protected void releaseGraphic() {
        }

    }

    private class EditCell extends NodeTableCell<FeatureTrigger, Boolean> {

    	protected Button _button = JFXLAF.Bttn.icon("edit");

    	public EditCell() {
        }

        protected final FeatureTrigger peek() {
            return peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            return event -> {
                // Editability is checked again at click time, because the button state reflects
                // the value when the cell was drawn; a locked row gets an info dialog instead of
                // the editor.
                if (peek().isEditable()) {
                    currentEditing = peek();
                    runEdit(currentEditing, getIndex());
                } else
                    JFXDialog.info(this, "This element is locked!");
            };
        }

        @Override
        protected Node prepGraphic(Boolean e) {
            // Disabled for rows that are not editable, the inverse of SyncCell's rule.
            _button.setDisable(!e);
            _button.setOnAction(event -> peekHandler().handle(event));
            return _button;
        }

        @Override
        protected void releaseGraphic() {
        }

    }

    /**
     * Commits the text to the cell first, then parses it with Float.valueOf. A non-numeric entry
     * such as "abc" throws NumberFormatException after the cell already shows it, and
     * runUpdateTask is not reached.
     */
    private class AutocommitFeatureTriggerWeight extends LoseFocusCommitTextCell<FeatureTrigger> {

        @Override
        public void commitEdit(String s) {
            super.commitEdit(s);
            FeatureTrigger peeked = peekRowItem();
            ((ItemTemplate) peeked).assignWeight(Float.valueOf(s));
            runUpdateTask(peeked);
        }
    }

    /**
     * The quantity is passed to the model as the raw string, without parsing, then handed to
     * runUpdateTask.
     */
    private class AutocommitFeatureTriggerQuantity extends LoseFocusCommitTextCell<FeatureTrigger> {

        @Override
        public void commitEdit(String s) {
            super.commitEdit(s);
            FeatureTrigger peeked = peekRowItem();
            ((ItemTemplate) peeked).assignQuantity(s);
            runUpdateTask(peeked);
        }
    }

    /**
     * Commits to the cell, sets the row's product to the typed text, then hands the row to
     * runUpdateTask.
     */
    private class AutocommitFeatureTriggerProduct extends LoseFocusCommitTextCell<FeatureTrigger> {

        @Override
        public void commitEdit(String s) {
            super.commitEdit(s);
            FeatureTrigger peeked = peekRowItem();
            peeked.setProduct(s);
            runUpdateTask(peeked);
        }
    }

    /**
     * Commits to the cell, sets the row's source to the typed text, then hands the row to
     * runUpdateTask.
     */
    private class AutocommitFeatureTriggerSource extends LoseFocusCommitTextCell<FeatureTrigger> {

        @Override
        public void commitEdit(String s) {
            super.commitEdit(s);
            FeatureTrigger peeked = peekRowItem();
            peeked.setSource(s);
            runUpdateTask(peeked);
        }
    }

    /**
     * Syncs all creatures against the library in one call, with no per-creature choice, unlike the
     * sync cell's window.
     */
    private class SyncAllTask extends BlockerTask {

        @Override
        protected void performTask() {
            abstractApp.accessFeatureTriggerLibrary().forceSyncAll();
        }
    }

    /**
     * The reload and the post-change refresh both finish before the "Item" triggers are read, so
     * the table is filled from the reloaded library.
     */
    private class RefreshTask extends BlockerTask {

        @Override
        protected void performTask() {
            abstractApp.accessFeatureTriggerLibrary().reloadFromStorage();
            abstractApp.accessFeatureTriggerLibrary().refreshAfterStorageChanged();
            updateTable(abstractApp.accessFeatureTriggerLibrary().getFeatureTriggers("Item"));
        }
    }

    private class CreateTask extends BlockerTask {
        protected CreateTask() {
        }

        @Override
        protected void performTask() {
            abstractApp.accessFeatureTriggerLibrary().createInStorage("Item");
            runRefreshTask();
            peekFilter().reset();
        }
    }
}
