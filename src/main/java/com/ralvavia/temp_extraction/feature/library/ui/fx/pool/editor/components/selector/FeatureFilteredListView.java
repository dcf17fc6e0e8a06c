/*
 * Shows a fixed list of features in a read-only, multi-select table with a search field above it,
 * and supplies the text that the inherited filter matches against each feature. The constructor
 * copies the given features into an observable list that goes to FilteredTableWrap, and buildNode
 * later lays out the table, the filter row and a BlockerRegion around both. resolveFilterMatchers
 * turns one feature into its level and name strings. Changes to the unfiltered list trigger
 * updateTable() from the inherited wrapper.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.selector;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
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

public class FeatureFilteredListView extends FilteredTableWrap<Feature> {
    private final static Logger lg = Logger.getLogger(FeatureFilteredListView.class);
    /**
     * Static, so every instance of this view shares the same two slots; each call to
     * resolveFilterMatchers overwrites them.
     */
    private static final List<String> _matches = buildReusableMatches(2);
    protected BlockerRegion _blocker;

    public FeatureFilteredListView(final List<Feature> features) {
        super(FXCollections.observableArrayList(features));
    }

    @Override
    protected List<String> resolveFilterMatchers(final Feature t) {
        if (_matches.get(0) != null)
            _matches.set(0, String.valueOf(t.getLevel()));
        if (_matches.get(1) != null)
            _matches.set(1, t.getFeatureName());
        // Returns the shared list itself, so its contents stay valid only until the next feature
        // is resolved.
        return _matches;
    }

    @Override
    protected void trigger(final Feature item) {

    }

    @Override
    protected void configureTable(final TableView<Feature> table) {
        final ObservableList<TableColumn<Feature,?>> columns = table.getColumns();
        TableColumn nameCol = new TableColumn("LVL");
        // The property names are resolved by reflection against each Feature, so "level" reads the
        // feature's level and "featureName" reads its name.
        nameCol.setCellValueFactory(new PropertyValueFactory<Feature,String>("level"));
        TableColumn costCol = new TableColumn("Name");
        costCol.setCellValueFactory(new PropertyValueFactory<Feature,Integer>("featureName"));
        TableColumn typeCol = new TableColumn("Type");
        typeCol.setCellValueFactory(new PropertyValueFactory<Feature,String>("featureType"));

        // Only these two columns are added. The constrained resize policy splits the table width
        // between them.
        columns.addAll(nameCol, costCol);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(false);
    }

    @Override
    protected final Node buildNode() {
        _table = new TableView<Feature>();
        _table.setId("feature_lib_table");
        _table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        configureTable(_table);

        // The table gets its own observable copy of the unfiltered items rather than the same
        // list.
        _table.setItems( FXCollections.observableArrayList( _unfilteredItems ) );

        // Each change to the unfiltered list, such as an add, remove or replace, refreshes the
        // displayed rows through the inherited updateTable().
        _unfilteredItems.addListener((ListChangeListener)(c) -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });
        _table.sort();

        final BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");

        area.setTop(buildFilterHBox());

        // The BlockerRegion wraps the whole area and is both stored and returned as the root node.
        this._blocker = new BlockerRegion(area);

        return this._blocker;
    }

    protected Node buildFilterHBox() {
        final HBox filter = new HBox();
        filter.setId("feature_lib_filter_hbox");
        final Label label = JFXLAF.ImgLabel.search();
        filter.getChildren().add(label);
        label.setId("feature_lib_filter_image_label");
        final Node filterInput = buildFilter();
        filterInput.setId("feature_lib_filter_textwrap");
        filter.getChildren().add(filterInput);
        // Only the filter input grows, so it takes up all the row width left after the search
        // icon.
        HBox.setHgrow(filterInput, Priority.ALWAYS);
        return filter;
    }

    @JFXThreadSafe
    private void updateTable(final List<Feature> behaviors){
        // The list replacement, refresh and listener notification run on the JavaFX thread, in
        // that order.
        JFXThread.runSafe(()-> {
            peekUnfilteredItems().setAll(behaviors);
            updateTable();
            notifyInvalidationListeners();
        });
    }
}
