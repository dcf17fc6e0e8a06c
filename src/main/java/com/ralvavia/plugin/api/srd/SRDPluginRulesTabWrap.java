/*
 * Builds a Rules tab with four tables of rules entries, one per category, laid out two by two:
 * skills and spells on the first row, feats and classes on the second. Each table's rows come from
 * the plugin base's services. Triggering a row runs an SRD search for that entry's name, so the
 * tab acts as an index into the SRD browser.
 */
package com.ralvavia.plugin.api.srd;

import com.evrenix.jfx.JFXCommon;
import com.calsatro.d20.common.RulesCategory;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

public class SRDPluginRulesTabWrap extends TabWrap {
	private final SRDPluginBase _base;
	
	public SRDPluginRulesTabWrap(final SRDPluginBase base) {
		super("Rules");
		_base = base;
		
		final Node skills = buildTable(RulesCategory.Skills);
		GridPane.setRowIndex(skills, 0);
		GridPane.setColumnIndex(skills, 0);
		final Node spells = buildTable(RulesCategory.Spells);
		GridPane.setRowIndex(spells, 0);
		GridPane.setColumnIndex(spells, 1);
		final Node feats = buildTable(RulesCategory.Feats);
		GridPane.setRowIndex(feats, 1);
		GridPane.setColumnIndex(feats, 0);
		final Node classes = buildTable(RulesCategory.Classes);
		GridPane.setRowIndex(classes, 1);
		GridPane.setColumnIndex(classes, 1);
		
		final GridPane gridPane = JFXCommon.style(new GridPane(), "srd-rules-pane");
		final ColumnConstraints column1 = new ColumnConstraints();
		column1.setPercentWidth(50);
		final ColumnConstraints column2 = new ColumnConstraints();
		column2.setPercentWidth(50);
		gridPane.getColumnConstraints().addAll(column1, column2); // each get 50% width
		// A two-pixel gap separates the four tables both across and down.
		gridPane.setHgap(2);
		gridPane.setVgap(2);
		gridPane.getChildren().addAll(skills, spells, feats, classes);
		
		pokeContent(gridPane);
	}
	
	/**
	 * Entries are fetched once here, at construction. Only the wrapper's node is returned and the
	 * wrapper object is not kept, and the trigger action searches by the entry's name alone.
	 */
	private Node buildTable(RulesCategory category) {
		final List<SRDRulesEntry> entries = _base.peekServices().peekRulesEntries(category);
		return new SRDRulesTableWrap(category, entries, (entry) -> {
			_base.searchSRD(entry.getName());
		}).peekNode();
	}
}
