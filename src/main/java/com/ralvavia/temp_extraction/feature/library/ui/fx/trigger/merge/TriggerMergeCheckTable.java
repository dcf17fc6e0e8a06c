/*
 * Presents feature triggers in a filterable table with a check-box column, a search bar on top and
 * buildBottom's bar below, and reports the rows the user ticked. Each MergeTableItem holds one
 * FeatureTrigger and its checked flag. CheckBoxCell writes clicks into that flag, while
 * getSelected and checkAll read or set it over the full unfiltered list. Filtering uses each
 * trigger's name and source, supplied through one shared reusable list.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.merge;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.calsatro.d20.JFXLAF;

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
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.apache.log4j.Logger;

public class TriggerMergeCheckTable extends FilteredTableWrap<TriggerMergeCheckTable.MergeTableItem> {
    private static final Logger lg = Logger.getLogger(TriggerMergeCheckTable.class);
    /**
     * Shared by all instances and overwritten on every resolveFilterMatchers call, so the returned
     * list holds one row's values only until the next row is resolved.
     */
    private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(2);
    protected BlockerRegion _blocker;
    /**
     * Holds the list given to the constructor, while the rows live in the observable copy passed
     * to the superclass.
     */
    protected List<MergeTableItem> items;

    public TriggerMergeCheckTable(List<MergeTableItem> items) {
        super(FXCollections.observableArrayList(items));
        this.items = items;
    }

    @Override
    protected List<String> resolveFilterMatchers(MergeTableItem item) {
        // Slot 0 takes the trigger's name and slot 1 its source.
        _matches.set(0, item.trigger.getName());
        _matches.set(1, item.trigger.getSource());
        return _matches;
    }

    public List<MergeTableItem> getSelected() {
        List<MergeTableItem> items = new ArrayList<>();
        // Hidden rows count too: the loop uses the unfiltered list, so a filter never drops a
        // ticked trigger from the result.
        for (MergeTableItem item : this._unfilteredItems) {
            if (item.isChecked) {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    protected void configureTable(TableView<MergeTableItem> table) {
        ObservableList<TableColumn<MergeTableItem,?>> columns = table.getColumns();
        columns.add(buildEnabledColumn());
        columns.add(createNameColumn());
        columns.add(createSourceColumn());
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(true);
    }

    public void checkAll(boolean value) {
        for (MergeTableItem trigger : this._unfilteredItems) {
            trigger.isChecked = value;
        }
        // The flags live on the items, so updateTable is needed for the visible check boxes to
        // show the new value.
        updateTable();
    }

    protected TableColumn<MergeTableItem, MergeTableItem> buildEnabledColumn() {
        TableColumn<MergeTableItem, MergeTableItem> selectedCol = new TableColumn<MergeTableItem, MergeTableItem>("Select");
        // Each cell receives the whole row item, which is what lets CheckBoxCell set isChecked on
        // it.
        selectedCol.setCellValueFactory(data -> new ReadOnlyObjectWrapper<MergeTableItem>(data.getValue()));
        selectedCol.setCellFactory(column -> {
            return new CheckBoxCell();
        });
        // Min and max of 30 pin the check-box column's width under the constrained resize policy.
        selectedCol.setMaxWidth(30.0);
        selectedCol.setMinWidth(30.0);
        return selectedCol;
    }

    protected TableColumn<MergeTableItem, String> createSourceColumn() {
        // Headed "Source" and filled from the trigger's source; like the name column, it is not
        // editable.
        TableColumn<MergeTableItem, String> colType = new TableColumn<MergeTableItem, String>("Source");
        colType.setEditable(false);
        colType.setCellValueFactory(cdf -> new SimpleStringProperty(cdf.getValue().trigger.getSource()));
        return colType;
    }

    protected TableColumn<MergeTableItem, String> createNameColumn() {
        TableColumn<MergeTableItem, String> colName = new TableColumn<MergeTableItem, String>("Name");
        colName.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().trigger.getName()));
        colName.setEditable(false);
        return colName;
    }

    @Override
    protected void trigger(MergeTableItem item) {
    }

    @Override
    protected final Node buildNode() {
        this._table = new TableView<MergeTableItem>();
        this._table.setId("feature_lib_table");
        this._table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        this.configureTable(this._table);
        // The table shows a separate copy of the unfiltered rows, and every change to the
        // unfiltered list runs updateTable through this listener.
        this._table.setItems(FXCollections.observableArrayList(this._unfilteredItems));
        this._unfilteredItems.addListener((ListChangeListener<MergeTableItem>) c -> {
            lg.trace((Object) "Change to _unfilteredItems");
            this.updateTable();
        });
        BorderPane area = new BorderPane(this._table);
        area.setId("feature_lib_main_border_panel");
        // The search bar sits above the table and the bottom bar below it; the BlockerRegion
        // around the whole area is the node returned.
        area.setTop(this.buildFilterHBox());
        area.setBottom(this.buildBottom());
        this._blocker = new BlockerRegion(area);
        return this._blocker;
    }

    protected Node buildFilterHBox() {
        HBox filter = new HBox();
        filter.setId("feature_lib_filter_hbox");
        Label label = JFXLAF.ImgLabel.search();
        filter.getChildren().add(label);
        label.setId("feature_lib_filter_image_label");
        Node filterInput = this.buildFilter();
        filterInput.setId("feature_lib_filter_textwrap");
        filter.getChildren().add(filterInput);
        // Letting the input grow keeps the search label at its own width while the field takes the
        // remaining space.
        HBox.setHgrow(filterInput, Priority.ALWAYS);
        return filter;
    }

    @JFXThreadSafe
    private void updateTable(final List<MergeTableItem> behaviors) {
        // Everything runs on the JavaFX thread through runSafe: the unfiltered rows are replaced,
        // the table is refreshed, and then invalidation listeners are notified.
        JFXThread.runSafe(() -> {
            this.peekUnfilteredItems().setAll(behaviors);
            this.updateTable();
            this.notifyInvalidationListeners();
        });
    }

    static class MergeTableItem {
        FeatureTrigger trigger;
        boolean isChecked;
        /**
         * Only checked for null by CheckBoxCell, which then adds the highlightedRow style class.
         */
        String rowColor;

        MergeTableItem() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MergeTableItem)) {
                return false;
            }
            MergeTableItem that = (MergeTableItem) o;
            // Two items are equal when their triggers are, whatever their flags; a null trigger on
            // this item makes equals and hashCode throw NullPointerException.
            if (!this.trigger.equals((Object) that.trigger)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return this.trigger.hashCode();
        }
    }

    /**
     * Renders the check box for one row and keeps that row's isChecked in step with it.
     */
    public static class CheckBoxCell extends TableCell<MergeTableItem, MergeTableItem> {
        private final CheckBox checkBox = new CheckBox();

        public CheckBoxCell() {
            this.checkBox.setOnAction(event -> {
                // Assigns to the item shown at click time; cells are recycled, so this item
                // changes from row to row.
                this.getItem().isChecked = this.checkBox.isSelected();
            });
        }

        @Override
        public void updateItem(MergeTableItem item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null && item.rowColor != null) {
                if (!this.getStyleClass().contains("highlightedRow")) {
                    this.getStyleClass().add("highlightedRow");
                }
            } else {
                // Removes every occurrence of the class, so a recycled cell drops the highlight of
                // a previous row.
                this.getStyleClass().removeAll(Collections.singleton("highlightedRow"));
            }
            if (empty) {
                this.setGraphic(null);
            } else {
                if (item != null) {
                    // The reused box is set from the row before it is displayed, and empty cells
                    // show no box at all.
                    this.checkBox.setSelected(item.isChecked);
                }
                this.setGraphic((Node) this.checkBox);
            }
        }
    }
}
