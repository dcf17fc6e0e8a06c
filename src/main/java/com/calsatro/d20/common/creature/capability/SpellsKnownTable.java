package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.spell.SpellTemplate;
import com.calsatro.lf.table.MultiSortTable;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.table.AbstractTableModel;

/**
 * Shows the spell names of one spell level and edits that list in place: added spells go into
 * the caller's list, and a double-click removes a spell from it.
 */
public class SpellsKnownTable extends JComponent {
	private final ArrayList<String> _spells;
	private final SpellNamesModel _model;

	public SpellsKnownTable(ArrayList<String> spells) {
		_spells = spells;
		_model = new SpellNamesModel();

		final MultiSortTable table = D20LF.Tbl.common();
		table.setModel(_model);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				int row = table.getSelectedModelRow();
				if (me.getClickCount() >= 2 && row >= 0 && row < _spells.size()) {
					_spells.remove(row);
					_model.fireTableDataChanged();
				}
			}
		});

		setLayout(new BorderLayout());
		add(D20LF.Spcl.sPane(table), BorderLayout.CENTER);
	}

	/**
	 * A spell already in the list is not added twice. The list stays sorted by name.
	 */
	public void addSpell(SpellTemplate spell) {
		String name = spell.accessName();
		if (_spells.contains(name))
			return;
		_spells.add(name);
		Collections.sort(_spells);
		_model.fireTableDataChanged();
	}

	private class SpellNamesModel extends AbstractTableModel {
		@Override
		public int getRowCount() {
			return _spells.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public String getColumnName(int column) {
			return "Spell Name";
		}

		@Override
		public Object getValueAt(int row, int column) {
			return _spells.get(row);
		}
	}
}
