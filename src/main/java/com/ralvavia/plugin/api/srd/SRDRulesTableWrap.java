/*
 * Shows rules entries as a filterable, one-column table headed by the category's name, with each
 * row displaying an entry's name. Triggering a row passes its entry to the lookup consumer given
 * at construction. The filter matches on the entry's name only.
 */
package com.ralvavia.plugin.api.srd;

import com.ralvavia.jfx.node.table.D20FilteredTableWrap;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.calsatro.d20.common.RulesCategory;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class SRDRulesTableWrap extends D20FilteredTableWrap<SRDRulesEntry> {
	
	private final RulesCategory _category;
	private final Consumer<SRDRulesEntry> _lookup;
	
	public SRDRulesTableWrap(final RulesCategory category, final List<SRDRulesEntry> entries, final Consumer<SRDRulesEntry> lookup) {
		// The entries are wrapped in an observable list for the base table.
		super(FXCollections.observableArrayList(entries));
		_category = category;
		_lookup = lookup;
	}
	
	@Override
	protected void trigger(SRDRulesEntry item) {
		_lookup.accept(item);
	}

	@Override
	protected void configureTable(TableView<SRDRulesEntry> table) {
		super.configureTable(table);
		
		final TableColumn<SRDRulesEntry,String> colName = new TableColumn<>(_category.name());
		colName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<SRDRulesEntry, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(final TableColumn.CellDataFeatures<SRDRulesEntry, String> param) {
				return new ReadOnlyStringWrapper(param.getValue().getName());
			}
		});
		table.getColumns().add(colName);
		// Constrained resizing stretches the single column to fill the table's width.
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
	}
	
	/**
	 * A single slot created once for the class and overwritten with each item's name, so a
	 * returned list holds the right value only until the next call.
	 */
	private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(1);

	@Override
	protected List<String> resolveFilterMatchers(final SRDRulesEntry item) {
		_matches.set(0, item.getName());
		return _matches;
	}
}
