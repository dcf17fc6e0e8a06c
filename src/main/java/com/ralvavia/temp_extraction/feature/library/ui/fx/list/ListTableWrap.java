/*
 * Shows the script library as an editable JavaFX table with a filter bar on top and a strip of
 * action buttons below, all wrapped in a blocker region that covers the view while a refresh runs.
 * A refresh reloads the library from storage inside a RefreshTask, then moves to the FX thread to
 * replace the unfiltered items, rebuild the table and notify invalidation listeners.
 * Double-clicking a row or pressing its edit button opens a ListEditorWindow for that script,
 * unless one is already open for it. The table registers itself as the window's listener, and
 * update() turns any Script it receives into an update task.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.list;

import com.ralvavia.jfx.node.table.LoseFocusCommitTextCell;
import com.ralvavia.jfx.node.table.NodeTableCell;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.list.editor.ListEditorWindow;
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

public class ListTableWrap extends CommonLibraryTableWrap<Script>
{
	private static final Logger lg = Logger.getLogger(ListTableWrap.class);
	/**
	 * A single static list shared by every instance and reused on every filter call, so each call
	 * overwrites the values the previous call returned.
	 */
	private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(3);

	public ListTableWrap(final DM app, final List<Script> items,
						 final FxReplaceableSceneParent featureLibrary) {
		super(app, items, featureLibrary);
		// library and abstractApp are inherited fields; library is assigned only after the
		// superclass constructor has returned.
		library = abstractApp.accessScriptLibrary();
	}

	@Override
	protected List<String> resolveFilterMatchers(final Script item) {
		// Slots are filled in the order name, product, source. A slot is written only when the
		// list has it.
		if (_matches.size() >= 1)
			_matches.set(0, item.getName());

		if (_matches.size() >= 2)
			_matches.set(1, item.getProduct());

		if (_matches.size() >= 3)
			_matches.set(2, item.getSource());

		// The shared list itself is returned, not a copy.
		return _matches;
	}

	/**
	 * Does nothing; editors open through the double-click handler and the edit button instead.
	 */
	@Override
	protected void trigger(final Script item) {
	}

	@Override
	protected void configureTable(final TableView<Script> table) {
		TableColumn<Script, String> nameColumn = createNameColumn();
		TableColumn<Script, String> sourceColumn = createSourceColumn();
		TableColumn<Script, String> productColumn = createProductColumn();


		ObservableList<TableColumn<Script, ?>> columns = table.getColumns();
		// Column order left to right is: valid marker, enabled, name, source, product, lock, then
		// edit button.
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

		table.setOnMouseClicked((MouseEvent event) -> {
			// The script is whatever row is selected when the click arrives; clicks on empty space
			// leave it null, and single clicks open nothing.
			final Script behavior = table.getSelectionModel().getSelectedItem();
			if (event.getClickCount() == 2 && behavior != null) {
				currentEditing = behavior;
				runFlow(table.getSelectionModel().getSelectedIndex(), behavior);
			}
		});
	}

	protected TableColumn flowColumn() {
		final TableColumn<Script, Boolean> col = createBooleanImageColumnTemplate();
		// Every row gets true, so FlowCell never disables its edit button.
		col.setCellValueFactory(param -> new ReadOnlyBooleanWrapper(true));
		col.setCellFactory(param -> new FlowCell());

		return col;
	}

	protected TableColumn buildValidColumn() {
		TableColumn<Script, Boolean> col = new TableColumn<>();
		// Min and max are both 10, which pins the marker column at 10 pixels under the constrained
		// resize policy.
		col.setMinWidth(10);
		col.maxWidthProperty().set(10);
		col.setCellValueFactory(param -> new ReadOnlyBooleanWrapper(param.getValue().isValid()));
		col.setCellFactory(param -> new ValidCell());
		return col;
	}

	protected TableColumn<Script, String> createSourceColumn() {
		final TableColumn<Script, String> colGroup = new TableColumn<>("Source");
		colGroup.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getSource()));
		colGroup.setEditable(false);
		colGroup.setCellFactory(param -> new AutocommitFeatureGroup());
		return colGroup;
	}

	protected TableColumn<Script, String> createProductColumn() {
		final TableColumn<Script, String> colGroup = new TableColumn<>("Module/Product");
		colGroup.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getProduct()));
		colGroup.setEditable(false);
		colGroup.setCellFactory(param -> new AutocommitFeatureGroup());

		return colGroup;
	}

	@Override
	protected Node buildBottom() {
		// Buttons appear in this order: refresh, validate, create, enable, disable, export,
		// import, copy, delete.
		final FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(createRefreshButton(),
				createValidateButton(), createCreateButton(), createEnableButton(),
				createDisableButton(), createExportButton(), createImportButton(),
				createCopyButton(), createDeleteButton()
		);

		buttonsPane.setId("feature_lib_bottom_buttons_flowpane");
		return buttonsPane;
	}

	protected Button createValidateButton() {
		final Button button = JFXLAF.Bttn.icon("common");
		button.setText("Validate");
		button.setId("feature_lib_del_button");
		button.setOnAction(event -> {
			// Revalidation runs first; the refresh that follows reloads from storage and redraws,
			// so the new valid flags reach the marker column.
			abstractApp.accessScriptLibrary().revalidateLibrary();
			runRefreshTask();
		});
		return button;
	}

	@Override
	protected final Node buildNode() {
		_table = new TableView<>();
		_table.setId("feature_lib_table");
		// Columns and the click handler are set up before any items are given to the table.
		configureTable(_table);
		// The table starts on a new observable list holding a copy of the unfiltered items; later
		// changes reach it only through updateTable().
		_table.setItems(FXCollections.observableArrayList(_unfilteredItems));

		// Every change to the unfiltered items rebuilds the table, including changes made by
		// setAll in updateTable(List).
		_unfilteredItems.addListener((ListChangeListener<Script>) c -> {

			lg.trace("Change to _unfilteredItems");
			updateTable();
		});

		BorderPane area = new BorderPane(_table);
		area.setId("feature_lib_main_border_panel");
		area.setTop(buildFilterHBox());

		area.setBottom(buildBottom());
		_blocker = new BlockerRegion(area);
		// The first load is bound to the blocker on the FX thread, so the view is covered until
		// that load finishes.
		JFXThread.runSafe(() -> _blocker.bindTo(new ListTableWrap.RefreshTask()));

		return _blocker;
	}

	@Override
	public void runRefreshTask() {
		// Before buildNode has created the blocker, the task is only constructed and is not bound
		// to any region.
		if (_blocker != null)
			_blocker.bindTo(new ListTableWrap.RefreshTask());
		else
			new RefreshTask();

		// Clears the script recorded as being edited every time a refresh is requested.
		currentEditing = null;
	}

	@JFXThreadSafe
	private void updateTable(List<Script> scripts) {
		JFXThread.runSafe(() ->
		{
			// Replacing the items, rebuilding and notifying happen in one FX-thread runnable, so
			// listeners see the new list only after the table holds it.
			peekUnfilteredItems().setAll(scripts);
			updateTable();
			notifyInvalidationListeners();
		});
	}

	/**
	 * Each script can have only one open editor. The lock is keyed by script, not by position,
	 * and is released when that editor window hides.
	 */
	private void runFlow(final Integer index, final Script script) {
		// The lock is a contains check on linesLockedByEditor, so two entries the list treats as
		// equal share one lock.
		if (!linesLockedByEditor.contains(script)) {
			linesLockedByEditor.add(script);
			final ListEditorWindow editorWindow = new ListEditorWindow(script, abstractApp, true);

			// Registering this table as the listener routes results from the window back into
			// update().
			editorWindow.addListener(this);
			editorWindow.build();
			editorWindow.getStage().setOnHiding(event -> {
				linesLockedByEditor.remove(script);
			});
		}
	}

	@Override
	public void update(Object o) {
		if (o instanceof Script)
			runUpdateTask((Script) o);
	}

	/**
	 * Each row's edit button, bound to whatever row the cell currently shows.
	 */
	private class FlowCell extends NodeTableCell<Script, Boolean> {
		protected Button _button = JFXLAF.Bttn.icon("edit");

		protected final Script peek() {
			// Looks up through the filtered items, so the index refers to the visible, filtered
			// row.
			return peekFilteredItem(getIndex());
		}

		protected EventHandler<ActionEvent> peekHandler() {
			return (ActionEvent event) -> {
				currentEditing = peek();
				final Integer index = getIndex();
				runFlow(index, peek());
			};
		}

		@Override
		protected Node prepGraphic(Boolean item) {
			_button.setDisable(!item);
			// The handler is replaced whenever the graphic is prepared, and peek() is evaluated
			// only when the click happens, so a recycled cell always opens the script it shows
			// now.
			_button.setOnAction(event -> peekHandler().handle(event));

			return _button;
		}

		@Override
		protected void releaseGraphic() {

		}
	}

	/**
	 * Shows a blank label coloured by the script's valid flag.
	 */
	private class ValidCell extends NodeTableCell<Script, Boolean> {
		protected Label _button = new Label("  ");

		protected final Script peek() {
			return peekFilteredItem(getIndex());
		}

		private void switchStyle(Boolean isValid) {
			// Clearing first keeps a reused cell from holding both the green and the red class.
			_button.getStyleClass().clear();
			if (isValid) {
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
	 * The Source and Module/Product columns both use this cell, and in both the committed text is
	 * stored with setSource before an update task runs.
	 */
	private class AutocommitFeatureGroup extends LoseFocusCommitTextCell<Script> {
		@Override
		public void commitEdit(final String text) {
			super.commitEdit(text);
			final Script behavior = peekRowItem();
			behavior.setSource(text);
			runUpdateTask(behavior);
		}
	}

	private class RefreshTask extends BlockerTask {
		@Override
		protected void performTask() {
			// Reload comes before refreshAfterStorageChanged, and the script list is read only
			// after both have finished.
			abstractApp.accessScriptLibrary().reloadFromStorage();
			abstractApp.accessScriptLibrary().refreshAfterStorageChanged();
			updateTable(abstractApp.accessScriptLibrary().getScripts());
		}
	}
}
