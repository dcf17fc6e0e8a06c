/*
 * Shows library objects that are about to be imported in a filterable table, with a checkbox
 * column, a name column and a count column, and tells callers which rows are checked. The table is
 * backed by `_unfilteredItems`, and any change to that list refreshes the view. Each checkbox
 * writes straight into its row item's `isChecked` flag. `getSelected` reads those flags back over
 * every unfiltered item, whatever the filter hides. `buildNode` must run before the table exists;
 * it also checks every row at the start.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.importing;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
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

public class ImportLibraryObjectTable extends FilteredTableWrap<ImportLibraryObjectTable.ImportTableItem> {
    private final static Logger lg = Logger.getLogger(ImportLibraryObjectTable.class);
    /**
     * Static, so every table instance shares this one list. Slot 0 is rewritten for each item the
     * filter checks.
     */
    private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(1);
    protected List<ImportTableItem> items;
    protected BlockerRegion _blocker;

    public ImportLibraryObjectTable(List<ImportTableItem> items) {
        super(FXCollections.observableArrayList(items));
        this.items = items;
    }

    /**
     * Filters on the object's name alone: the shared list's slot 0 receives the item's name, and
     * the same list object is returned each time.
     */
    @Override
    protected List<String> resolveFilterMatchers(final ImportTableItem item) {
        if (_matches.get(0) != null)
            _matches.set(0, item.object.getName());
        return _matches;
    }

    /**
     * Left empty, so triggering a row has no effect.
     */
    @Override
    protected void trigger(ImportTableItem item) {

    }

    /**
     * Walks `_unfilteredItems` rather than the table rows, so checked items hidden by the current
     * filter are still returned. Order follows the backing list. The result is empty if nothing is
     * checked.
     */
    public List<ImportTableItem> getSelected() {
        List<ImportTableItem> items = new ArrayList<>();
        for (ImportTableItem item : _unfilteredItems) {
            if (item.isChecked) items.add(item);
        }
        return items;
    }

    /**
     * Column order is checkbox, name, count. The table is made editable so the checkbox cells can
     * take input.
     */
    @Override
    protected void configureTable(TableView<ImportTableItem> table) {
        final ObservableList<TableColumn<ImportTableItem, ?>> columns = table.getColumns();
        columns.add(buildEnabledColumn());
        columns.add(createNameColumn());
        columns.add(createSourceColumn());
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(true);
    }

    /**
     * Sets the flag on every unfiltered item, including filtered-out ones. `updateTable` then
     * redraws so the checkboxes show the new value.
     */
    public void checkAll(boolean value) {
        for (ImportTableItem trigger : _unfilteredItems) {
            trigger.isChecked = value;
        }
        updateTable();
    }

    protected TableColumn<ImportTableItem, ImportTableItem> buildEnabledColumn() {

        final TableColumn<ImportTableItem, ImportTableItem> selectedCol = new TableColumn("Select");
        // The cell value is the whole row item, not a property, so `CheckBoxCell` can read and
        // write `isChecked` directly.
        selectedCol.setCellValueFactory((cdf -> new ReadOnlyObjectWrapper(cdf.getValue())));
        selectedCol.setCellFactory((column) -> new CheckBoxCell());
        // Equal min and max widths pin the column at 30 so the constrained resize policy cannot
        // stretch it.
        selectedCol.setMaxWidth(30);
        selectedCol.setMinWidth(30);

        return selectedCol;
    }

    protected TableColumn<ImportTableItem, String> createSourceColumn() {

        final TableColumn<ImportTableItem, String> colType = new TableColumn("Same objects in lib");
        colType.setEditable(false);
        // Shows `sameCount` as text. For example, a count of 2 shows as "2".
        colType.setCellValueFactory(cdf -> new SimpleStringProperty(String.valueOf(cdf.getValue().sameCount)));

        return colType;
    }

    protected TableColumn<ImportTableItem, String> createNameColumn() {
        final TableColumn<ImportTableItem, String> colName = new TableColumn("Name");
        colName.setCellValueFactory((cdf -> new ReadOnlyStringWrapper(cdf.getValue().object.getName())));
        colName.setEditable(false);
        return colName;
    }


    /**
     * Builds the view in this order: table, then columns, then items. The result is wrapped in a
     * `BorderPane` with the inherited bottom node, inside a `BlockerRegion`.
     */
    @Override
    protected final Node buildNode() {
        _table = new TableView<>();

        _table.setId("feature_lib_table");
        _table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        configureTable(_table);
        // The table receives a new observable list copied from `_unfilteredItems`, not the backing
        // list itself.
        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));


        // Any add, remove or replace in the backing list triggers `updateTable`, so the displayed
        // rows follow it.
        _unfilteredItems.addListener((ListChangeListener) (c -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();

        }));


        final BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");
        area.setBottom(buildBottom());

        _blocker = new BlockerRegion(area);
        // Runs after the table is built, so every row starts checked and the refresh reaches a
        // table that exists.
        checkAll(true);
        return _blocker;
    }

    /**
     * Hands its work to the FX thread through `runSafe`. It replaces the backing items, redraws,
     * then notifies invalidation listeners, in that order.
     */
    @JFXThreadSafe
    private void updateTable(final List<ImportTableItem> behaviors) {
        JFXThread.runSafe(() -> {
            peekUnfilteredItems().setAll(behaviors);
            updateTable();
            notifyInvalidationListeners();
        });
    }


    /**
     * One row of the import table. It pairs the object with its count and the user's choice.
     */
    public static class ImportTableItem {

        LibraryObject object;

        /**
         * Shown in the "Same objects in lib" column.
         */
        int sameCount;

        /**
         * Written by the checkbox cell and `checkAll`, and read by `getSelected`.
         */
        boolean isChecked;

        /**
         * Only checked for null: any non-null value gives the row's checkbox cell the
         * `highlightedRow` style class.
         */
        String rowColor;

        public ImportTableItem(LibraryObject object, int sameCount) {
            this.object = object;
            this.sameCount = sameCount;
        }

        /**
         * Two items are equal only if all four fields match, including the mutable check state.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ImportTableItem that = (ImportTableItem) o;

            if (sameCount != that.sameCount) return false;
            if (isChecked != that.isChecked) return false;
            if (object != null ? !object.equals(that.object) : that.object != null) return false;
            return rowColor != null ? rowColor.equals(that.rowColor) : that.rowColor == null;
        }

        /**
         * Combines the same four fields as `equals` with the usual factor of 31, with null counted
         * as 0. Equal items therefore get equal hashes.
         */
        public int hashCode() {
            int result = object != null ? object.hashCode() : 0;
            result = 31 * result + sameCount;
            result = 31 * result + (isChecked ? 1 : 0);
            result = 31 * result + (rowColor != null ? rowColor.hashCode() : 0);
            return result;
        }


    }

    /**
     * One `CheckBox` is created per cell and reused as the cell is recycled across rows.
     */
    public static class CheckBoxCell extends TableCell<ImportLibraryObjectTable.ImportTableItem, ImportLibraryObjectTable.ImportTableItem> {
        private final CheckBox checkBox = new CheckBox();


        public CheckBoxCell() {
            // `getItem()` is read when the box is clicked, so the flag is written to whichever row
            // the cell shows at that moment.
            checkBox.setOnAction(event -> getItem().isChecked = checkBox.isSelected());
        }

        @Override
        public void updateItem(ImportLibraryObjectTable.ImportTableItem item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so the class is added only if it is missing and removed whenever
            // the new item has no `rowColor`. Otherwise a recycled cell could keep a stale
            // highlight or collect duplicate entries.
            if (item != null && item.rowColor != null) {
                if(!getStyleClass().contains("highlightedRow")) getStyleClass().add("highlightedRow");
            } else {
                getStyleClass().removeAll(Collections.singleton("highlightedRow"));
            }
            // Empty rows show no checkbox. Otherwise the box is synced to the item's flag before
            // it is shown, so a recycled cell does not keep the previous row's state.
            if (empty) {
                setGraphic(null);
            } else {
                if (item != null) {
                    checkBox.setSelected(item.isChecked);
                }
                setGraphic(checkBox);
            }

        }
    }
}
