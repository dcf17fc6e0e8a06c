/*
 * Shows special abilities in a read-only, multi-select table with a search row above it. Each
 * ability is matched on its name and on the text of its effect modifiers. The constructor copies
 * the abilities into an observable list for FilteredTableWrap. buildNode assembles the table and
 * filter row into a BorderPane inside a BlockerRegion, and the table follows the unfiltered list
 * through a change listener that calls the inherited updateTable(). Node IDs use a
 * special_ability_lib prefix, unlike the feature views.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.selector;

import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.game.effect.EffectModifiersFormatter;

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

public class SpecialAbilityFilteredListView extends FilteredTableWrap<SpecialAbility> {
    private final static Logger lg = Logger.getLogger(SpecialAbilityFilteredListView.class);
    /**
     * Shared by every instance of this view, with one slot for the name and one for the effect
     * text, and overwritten on each resolve.
     */
    private static final List<String> _matches = buildReusableMatches(2);
    protected BlockerRegion _blocker;

    public SpecialAbilityFilteredListView(final List<SpecialAbility> features) {
        super(FXCollections.observableArrayList(features));
    }

    @Override
    protected List<String> resolveFilterMatchers(final SpecialAbility t) {
        // The formatter is built before either slot is checked, so every ability passed in needs a
        // non-null effect even when no slot gets filled.
        final EffectModifiersFormatter formatter = new EffectModifiersFormatter(t.getEffect().getEffectModifiers());
        if (_matches.get(0) != null)
            _matches.set(0, t.getName());
        if (_matches.get(1) != null)
            _matches.set(1, String.valueOf(formatter.formatEffectModifiers(Rules.getInstance().getAbstractApp())));
        // Returns the same shared list every time, so its values belong to the last ability
        // resolved.
        return _matches;
    }

    @Override
    protected void trigger(final SpecialAbility item) {

    }

    @Override
    protected void configureTable(final TableView<SpecialAbility> table) {
        final ObservableList<TableColumn<SpecialAbility,?>> columns = table.getColumns();
        TableColumn nameCol = new TableColumn("Name");
        // "Name" and "formattedEffect" are property names that PropertyValueFactory resolves on
        // each SpecialAbility by reflection.
        nameCol.setCellValueFactory(new PropertyValueFactory<SpecialAbility,String>("Name"));
        TableColumn costCol = new TableColumn("Effect");
        costCol.setCellValueFactory(new PropertyValueFactory<SpecialAbility,Integer>("formattedEffect"));

        // Both columns share the full table width because of the constrained resize policy.
        columns.addAll(nameCol, costCol);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(false);
    }

    @Override
    protected final Node buildNode() {
        _table = new TableView<SpecialAbility>();
        _table.setId("special_ability_lib_table");
        _table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        configureTable(_table);

        // The table gets an observable copy of the unfiltered items instead of the same list.
        _table.setItems( FXCollections.observableArrayList( _unfilteredItems ) );

        // Every change to the unfiltered list refreshes the table through the inherited
        // updateTable().
        _unfilteredItems.addListener((ListChangeListener)(c) -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });
        _table.sort();

        final BorderPane area = new BorderPane(_table);
        area.setId("special_ability_lib_main_border_panel");

        area.setTop(buildFilterHBox());

        // The pane is wrapped in a BlockerRegion, which is stored in _blocker and returned as the
        // root node.
        this._blocker = new BlockerRegion(area);

        return this._blocker;
    }

    protected Node buildFilterHBox() {
        final HBox filter = new HBox();
        filter.setId("special_ability_lib_filter_hbox");
        final Label label = JFXLAF.ImgLabel.search();
        filter.getChildren().add(label);
        label.setId("special_ability_lib_filter_image_label");
        final Node filterInput = buildFilter();
        filterInput.setId("special_ability_lib_filter_textwrap");
        filter.getChildren().add(filterInput);
        // The input from buildFilter() stretches across all the row width that the search icon
        // leaves.
        HBox.setHgrow(filterInput, Priority.ALWAYS);
        return filter;
    }

    @JFXThreadSafe
    private void updateTable(final List<SpecialAbility> special_abilities){
        // On the JavaFX thread, the unfiltered list is replaced with the given abilities, the
        // table is refreshed, and invalidation listeners are notified, in that order.
        JFXThread.runSafe(()-> {
            peekUnfilteredItems().setAll(special_abilities);
            updateTable();
            notifyInvalidationListeners();
        });
    }
}
