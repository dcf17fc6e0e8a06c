/*
 * Shows importable content in a two-column table, with a checkbox column tied to each item's
 * selected flag and a read-only name column, wrapped in a blocker region. buildNode creates the
 * table, lets configureTable add the columns, refreshes through updateTable whenever
 * _unfilteredItems changes, and finally selects every item. CheckBoxCell writes each click
 * straight back onto its item, and getSelected later reads those flags to return the chosen file
 * keys.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.importing.other;

import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.calsatro.d20.dm.dlc.ImportableContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.apache.log4j.Logger;

public class ImportOtherObjectTable extends FilteredTableWrap<ImportableContent> {
	private static final Logger lg = Logger.getLogger(ImportOtherObjectTable.class);

	/**
	 * Static, so this one-slot list is shared by every instance of the table.
	 */
	private static final List<String> _matches = buildReusableMatches(1);

	protected BlockerRegion _blocker;
	protected List<ImportableContent> items;

	/**
	 * The superclass gets an observable copy of the list, while items keeps the caller's own list
	 * reference.
	 */
	public ImportOtherObjectTable(List<ImportableContent> items)  {
		super(FXCollections.observableArrayList(items));
		this.items = items;
	}

	@Override
	protected List<String> resolveFilterMatchers(ImportableContent item) {
		// The single slot is overwritten with the item's formatted name only when it is not null,
		// and the same list instance is returned on each call, so a caller must use the result
		// before asking for the next item.
		if(_matches.get(0)!=null){
			_matches.set(0, item.formatName());
		}
		return _matches;
	}

	@Override
	protected void trigger(ImportableContent item) {
	}

	public List<String> getSelected(){
		List<String> items = new ArrayList<>();
		// Walks _unfilteredItems rather than the table's rows and returns an empty list when no
		// item is selected.
		for (ImportableContent item : _unfilteredItems) {
			if(item.isSelected())
				items.add(item.getFileKey());
		}
		return items;
	}

	@Override
	protected void configureTable(TableView<ImportableContent> table) {
		ObservableList<TableColumn<ImportableContent, ?>> columns=table.getColumns();
		// The checkbox column is added first, so it sits left of the name column.
		columns.add(buildEnabledColumn());
		columns.add(createNameColumn());
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		table.setEditable(true);
	}

	public void checkAll(boolean value) {
		// Sets the flag on each item, then calls updateTable so the checkboxes show the new
		// values.
		for (ImportableContent trigger : _unfilteredItems) {
			trigger.setSelected(value);
		}
		updateTable();
	}

	protected TableColumn<ImportableContent, ImportableContent> buildEnabledColumn() {
		TableColumn<ImportableContent, ImportableContent> selectedCol = new TableColumn<ImportableContent, ImportableContent>("Select");
		// The cell value is the whole item rather than a flag, so CheckBoxCell can write the
		// selection back onto it.
		selectedCol.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue()));
		selectedCol.setCellFactory(col -> new CheckBoxCell());
		// Equal min and max widths fix the column at 30.
		selectedCol.setMaxWidth(30);
		selectedCol.setMinWidth(30);
		return selectedCol;
	}

	protected TableColumn<ImportableContent, String> createNameColumn() {
		TableColumn<ImportableContent, String> colName = new TableColumn<ImportableContent, String>("Name");
		colName.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().formatName()));
		colName.setEditable(false);
		return colName;
	}

	@Override
	protected final Node buildNode() {
		_table = new TableView<ImportableContent>();
		_table.setId("feature_lib_table");
		_table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		configureTable(_table);
		// The table gets its own copy of _unfilteredItems, and the listener below calls
		// updateTable when the source list changes.
		_table.setItems(FXCollections.observableArrayList(_unfilteredItems));

		_unfilteredItems.addListener((ListChangeListener.Change<? extends ImportableContent> change) -> {
			lg.trace("Change to _unfilteredItems");
			updateTable();
		});

		BorderPane area = new BorderPane(_table);
		area.setId("feature_lib_main_border_panel");
		area.setBottom(buildBottom());

		_blocker = new BlockerRegion(area);
		// Runs last, once the table and blocker exist, so every item starts selected.
		checkAll(true);
		return _blocker;
	}

	@JFXThreadSafe
	private void updateTable(List<ImportableContent> behaviors) {
		// Replacing the items, refreshing and notifying all happen inside one runSafe task, in
		// that order.
		JFXThread.runSafe(() -> {
			peekUnfilteredItems().setAll(behaviors);
			updateTable();
			notifyInvalidationListeners();
		});
	}

	public static class ImportTableItem {
		String object;
		String name;
		int sameCount;
		boolean isChecked;
		String rowColor;

		public ImportTableItem(String object, String name, int sameCount) {
			this.object = object;
			this.sameCount = sameCount;
			this.name = name;
		}

		/**
		 * Equality uses object, sameCount, isChecked and rowColor but not name, so two items that
		 * differ only in name are equal; hashCode uses the same four fields.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ImportTableItem that = (ImportTableItem) o;

			if (sameCount != that.sameCount) return false;
			if (isChecked != that.isChecked) return false;
			if (object != null ? !object.equals(that.object) : that.object != null) return false;
			return rowColor != null ? rowColor.equals(that.rowColor) : that.rowColor == null;
		}

		@Override
		public int hashCode() {
			int result = object != null ? object.hashCode() : 0;
			result = 31 * result + sameCount;
			result = 31 * result + (isChecked ? 1 : 0);
			result = 31 * result + (rowColor != null ? rowColor.hashCode() : 0);
			return result;
		}
	}

	public static class CheckBoxCell extends TableCell<ImportableContent, ImportableContent> {
		/**
		 * One checkbox per cell, reused as the cell is given different items.
		 */
		private final CheckBox checkBox = new CheckBox();

		public CheckBoxCell() {
			// Reads the cell's current item when clicked, so the click updates whichever item the
			// cell shows at that moment.
			checkBox.setOnAction(e -> getItem().setSelected(checkBox.isSelected()));
		}

		@Override
		public void updateItem(ImportableContent item, boolean empty) {
			super.updateItem(item, empty);

			if (item != null && item.getRowColor() != null) {
				// The check stops the style class from being added twice, and removeAll clears
				// every copy when the item has no row colour.
				if (!getStyleClass().contains("highlightedRow")) {
					getStyleClass().add("highlightedRow");
				}
			} else {
				getStyleClass().removeAll(Collections.singleton("highlightedRow"));
			}

			if (empty) {
				setGraphic(null);
			} else {
				if (item != null) {
					// The checkbox is synced from the item before it is shown, because the reused
					// box may still show the previous item's state.
					checkBox.setSelected(item.isSelected());
				}
				setGraphic(checkBox);

			}
		}
	}
}
