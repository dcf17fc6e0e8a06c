/*
 * Shows the spells from the app's spell binder, sorted, in a one-column table inside a scroll
 * pane, and passes a double-clicked spell to the listener. The table model and the click handler
 * read the same sorted list, so a model row index maps straight to a spell.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.AbstractApp;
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
 * Lists every spell installed in the app's spell binder, sorted by name. Double-clicking a spell
 * hands it to the listener.
 */
public class AllSpellsTable extends JComponent {
	private final ArrayList<SpellTemplate> _spells;

	public AllSpellsTable(AbstractApp<?> app, final SpellTemplateChosen listener) {
		_spells = app.accessBinder_Spell().accessSpells();
		// The sort works in place on the list the binder returned, using SpellTemplate's natural
		// ordering.
		Collections.sort(_spells);

		final MultiSortTable table = D20LF.Tbl.common();
		table.setModel(new AbstractTableModel() {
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
				return "All Spells";
			}

			@Override
			public Object getValueAt(int row, int column) {
				return _spells.get(row).accessName();
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// The model row is used so that a sorted view still picks the right spell. When
				// nothing is selected the row is -1, and the bounds check makes the double-click
				// do nothing.
				int row = table.getSelectedModelRow();
				if (me.getClickCount() >= 2 && row >= 0 && row < _spells.size())
					listener.recognizeSpellTemplateChosen(_spells.get(row));
			}
		});

		setLayout(new BorderLayout());
		add(D20LF.Spcl.sPane(table), BorderLayout.CENTER);
	}
}
