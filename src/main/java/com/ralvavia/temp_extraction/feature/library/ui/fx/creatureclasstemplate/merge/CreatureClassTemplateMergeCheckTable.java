/*
 * Shows a list of creature class templates as a checkable table so the user can choose which ones
 * to merge; every row starts out checked. Each MergeTableItem holds a template, its check flag and
 * an optional row color. The check column's cells write clicks straight into the item's flag, and
 * getSelected later reads those flags back from the full, unfiltered list. Rows and check cells
 * with a non-null rowColor get the "highlightedRow" style class. The text filter matches on the
 * template name only.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.merge;

import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;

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
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

import org.apache.log4j.Logger;

public class CreatureClassTemplateMergeCheckTable extends FilteredTableWrap<CreatureClassTemplateMergeCheckTable.MergeTableItem> {
    private static final Logger lg = Logger.getLogger(CreatureClassTemplateMergeCheckTable.class);
    /**
     * Static, so one list is shared by every instance and reused for every item;
     * resolveFilterMatchers overwrites its single slot rather than building a new list.
     */
    private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(1);
    /**
     * Set by buildNode, which wraps the whole table area in this region and returns it as the root
     * node.
     */
    protected BlockerRegion _blocker;

    protected List<MergeTableItem> items;

    public CreatureClassTemplateMergeCheckTable(List<MergeTableItem> items) {
        super(FXCollections.observableArrayList(items));
        // The super call has already copied these references into its observable list, so the
        // check flags set here are also seen by the table.
        items.forEach(i -> i.isChecked=true);
        this.items = items;
    }

    @Override
    protected List<String> resolveFilterMatchers(MergeTableItem item) {
        // Puts the current item's template name into slot 0 only while that slot is non-null, and
        // returns the same shared list on every call. The result is therefore valid only until the
        // next item is resolved.
        if (_matches.get(0) != null) {
            _matches.set(0, item.template.getName());
        }
        return _matches;
    }

    /**
     * Reads from the unfiltered items, so rows hidden by the filter are still returned if they are
     * checked.
     */
    public List<MergeTableItem> getSelected() {
        List<MergeTableItem> items = new ArrayList<>();
        for (MergeTableItem item : _unfilteredItems) {
            if (item.isChecked) {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    protected void configureTable(TableView<MergeTableItem> table) {
        ObservableList<TableColumn<MergeTableItem, ?>> columns = table.getColumns();
        columns.add(buildEnabledColumn());
        columns.add(createNameColumn());
        columns.add(createSourceColumn());

        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(true);
        table.setRowFactory(new Callback<TableView<MergeTableItem>, TableRow<MergeTableItem>>() {
            @Override
            public TableRow<MergeTableItem> call(TableView<MergeTableItem> tableView) {
                // Table rows are recycled, so updateItem must both add and remove the highlight
                // class. Otherwise a reused row would keep the style of the item it showed before.
                final TableRow<MergeTableItem> row = new TableRow<MergeTableItem>() {
                    @Override
                    protected void updateItem(final MergeTableItem item, final boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && item.rowColor != null) {
                            if (!getStyleClass().contains("highlightedRow")) {
                                getStyleClass().add("highlightedRow");
                            }
                        } else {
                            getStyleClass().removeAll(Collections.singleton("highlightedRow"));
                        }
                    }
                };
                return row;
            }
        });

    }

    /**
     * Changes only the flags, then calls updateTable so the visible check boxes pick up the new
     * values through CheckBoxCell.updateItem.
     */
    public void checkAll(boolean value) {
        for (MergeTableItem trigger : _unfilteredItems) {
            trigger.isChecked = value;
        }

        updateTable();
    }

    protected TableColumn<MergeTableItem, MergeTableItem> buildEnabledColumn() {
        TableColumn<MergeTableItem, MergeTableItem> selectedCol = new TableColumn("Select");
        // The cell value is the item itself, not a Boolean, so CheckBoxCell can read and write
        // isChecked directly.
        selectedCol.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper(cdf.getValue()));
        selectedCol.setCellFactory(column -> new CheckBoxCell());
        // Min and max are both 30, which keeps this column at a fixed width while the constrained
        // resize policy spreads the other columns.
        selectedCol.setMaxWidth(30.0D);
        selectedCol.setMinWidth(30.0D);
        return selectedCol;
    }


    protected TableColumn<MergeTableItem, String> createSourceColumn() {
        TableColumn<MergeTableItem, String> colType = new TableColumn("Source");
        colType.setEditable(false);
        colType.setCellValueFactory(cdf -> new SimpleStringProperty(cdf.getValue().template.getSource()));
        return colType;
    }

    protected TableColumn<MergeTableItem, String> createNameColumn() {
        TableColumn<MergeTableItem, String> colName = new TableColumn("Name");
        colName.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().template.getName()));
        colName.setEditable(false);
        return colName;
    }

    @Override
    protected void trigger(MergeTableItem trigger) {
    }

    @Override
    protected final Node buildNode() {


        _table = new TableView();
        _table.setId("feature_lib_table");

        _table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        configureTable(_table);

        // The table is given a copy of the unfiltered list, and the listener below calls
        // updateTable whenever the unfiltered list changes.
        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));
        _unfilteredItems.addListener((ListChangeListener<MergeTableItem>) c -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });


        BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");

        area.setBottom(buildBottom());

        _blocker = new BlockerRegion(area);


        return _blocker;
    }

    protected Node buildFilterHBox() {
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


    @JFXThreadSafe
    private void updateTable(List<MergeTableItem> behaviors) {
        // Runs on the JavaFX thread. It replaces the unfiltered items, refreshes the visible table
        // and then notifies invalidation listeners.
        JFXThread.runSafe(() -> {
            peekUnfilteredItems().setAll(behaviors);
            updateTable();
            notifyInvalidationListeners();
        });
    }

    /**
     * Two items are equal when their templates are equal; the check flag and row color are
     * ignored. Both equals and hashCode dereference template, so it must be set before an item is
     * compared or hashed.
     */
    static class MergeTableItem {
        CreatureClassTemplate template;
        boolean isChecked;
        String rowColor;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MergeTableItem)) return false;

            MergeTableItem that = (MergeTableItem) o;

            if (!template.equals(that.template)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return template.hashCode();
        }
    }


    public static class CheckBoxCell extends TableCell<MergeTableItem, MergeTableItem> {
        private final CheckBox checkBox = new CheckBox();

        public CheckBoxCell() {
            // checkbox got clicked, change the value in the item
            checkBox.setOnAction(event -> {
                final MergeTableItem trigger = getItem();
                trigger.isChecked = checkBox.isSelected();
            });
        }

        @Override
        public void updateItem(final MergeTableItem item, final boolean empty) {
            super.updateItem(item, empty);
            if (item != null && item.rowColor != null) {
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
                    checkBox.setSelected(item.isChecked);
                }

                setGraphic(checkBox);
            }
        }
    }
}
