/*
 * Shows feature triggers in a read-only, multi-select table and supplies the filter text for each
 * trigger from three values: level, type and product. The constructor copies the given triggers
 * into an observable list for FilteredTableWrap. buildNode builds the table, puts the node from
 * buildBottom() under it in a BorderPane, and wraps the whole pane in a BlockerRegion. The table's
 * rows are refreshed through the inherited updateTable() whenever the unfiltered list changes, and
 * the private updateTable(list) replaces that list on the JavaFX thread.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.selector;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.calsatro.d20.JFXLAF;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.apache.log4j.Logger;

public class FeatureTriggerFilteredListView extends FilteredTableWrap<FeatureTrigger> {
    private final static Logger lg = Logger.getLogger(FeatureTriggerFilteredListView.class);
    /**
     * Static, so all instances share these three slots, and each call to resolveFilterMatchers
     * rewrites them for the current trigger.
     */
    private static final List<String> _matches = buildReusableMatches(3);
    protected BlockerRegion _blocker;

    public FeatureTriggerFilteredListView(final List<FeatureTrigger> triggers) {
        super(FXCollections.observableArrayList(triggers));
    }

    @Override
    protected List<String> resolveFilterMatchers(final FeatureTrigger t) {
        // Only slots that are already non-null are filled. The level becomes text, so level 5 is
        // matched by typing "5". Type and product are stored as returned, with null stored as "".
        if (_matches.get(0) != null)
            _matches.set(0, String.valueOf(t.getLevel()));
        if (_matches.get(1) != null)
            _matches.set(1, t.getType() == null ? "" : t.getType());
        if (_matches.get(2) != null)
            _matches.set(2, t.getProduct() == null ? "" : t.getProduct());

        // This is the shared list, not a copy, so the caller must use it before the next trigger
        // is resolved.
        return _matches;
    }

    @Override
    protected void trigger(final FeatureTrigger item) {

    }

    @Override
    protected void configureTable(final TableView<FeatureTrigger> table) {
        final ObservableList<TableColumn<FeatureTrigger,?>> columns = table.getColumns();
        TableColumn nameCol = new TableColumn("LVL");
        // "level" and "name" are property names that are looked up on each FeatureTrigger by
        // reflection to fill the LVL and Name cells.
        nameCol.setCellValueFactory(new PropertyValueFactory<FeatureTrigger,String>("level"));
        TableColumn costCol = new TableColumn("Name");
        costCol.setCellValueFactory(new PropertyValueFactory<FeatureTrigger,Integer>("name"));
        TableColumn typeCol = new TableColumn("Type");
        typeCol.setCellValueFactory(new PropertyValueFactory<FeatureTrigger,String>("type"));

        // Only the level and name columns are added, and they share the table width under the
        // constrained resize policy.
        columns.addAll(nameCol, costCol);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(false);
    }

    @Override
    protected final Node buildNode() {
        _table = new TableView<FeatureTrigger>();
        _table.setId("feature_lib_table");
        _table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        configureTable(_table);

        // The table holds a separate observable copy of the unfiltered items.
        _table.setItems( FXCollections.observableArrayList( _unfilteredItems ) );

        // Any change to the unfiltered list, such as a setAll, leads to a call to the inherited
        // updateTable() so the visible rows follow it.
        _unfilteredItems.addListener((ListChangeListener)(c) -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });
        _table.sort();

        final BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");

        // The bottom slot of the pane takes the node from buildBottom().
        area.setBottom(buildBottom());

        // The BlockerRegion is kept in _blocker and returned, so it becomes the node that callers
        // place in the scene.
        this._blocker = new BlockerRegion(area);

        return this._blocker;
    }

    /**
     * Builds a row with the search icon label first and the input from buildFilter() after it.
     */
    protected Node buildFilterHBox() {
        final HBox filter = new HBox();
        filter.setId("feature_lib_filter_hbox");
        final Label label = JFXLAF.ImgLabel.search();
        filter.getChildren().add(label);
        label.setId("feature_lib_filter_image_label");
        final Node filterInput = buildFilter();
        filterInput.setId("feature_lib_filter_textwrap");
        filter.getChildren().add(filterInput);
        // The filter input grows to fill whatever width the icon leaves.
        HBox.setHgrow(filterInput, Priority.ALWAYS);
        return filter;
    }

    @JFXThreadSafe
    private void updateTable(final List<FeatureTrigger> triggers){
        // The wrapped steps run on the JavaFX thread: the unfiltered items are replaced with the
        // given triggers, the table is refreshed, and then invalidation listeners are notified.
        JFXThread.runSafe(()-> {
            peekUnfilteredItems().setAll(triggers);
            updateTable();
            notifyInvalidationListeners();
        });
    }
}
