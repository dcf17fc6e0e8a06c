/*
 * Shows an array of spells as a two-column level and name table, through an inner model that reads
 * the enclosing table's _spells array directly. Each method that changes the spells reassigns the
 * array and then fires the matching model event, so the view rereads its rows. A double left click
 * on a selected row passes that spell to an optional activation listener.
 */
package com.calsatro.d20.common.game.spell;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.Rules;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class GenericSpellTable extends MultiSortTable {

	/**
	 * Simply handles double-click
	 */
	private class Clicker
		extends EliteMouseAdapter {

		@Override
		public void leftPressed(MouseEvent me) {
			// Nothing happens without a listener or before the second click, and a -1 index for no
			// selection is skipped; the index is used directly into _spells, so it must be a model
			// row.
			if (_listener != null && me.getClickCount() >= 2) {
				int selected = getSelectedModelRow();
				if (selected != -1) {
					_listener.recognizeSpellActivated(_spells[selected]);
				}
			}
		}
	}


	private static final String[] HEADERS = { "Lvl", "Spell Name" };

	public static class Cols {
		public static final int LEVEL = 0, NAME = 1;
	}

	//INSTANCE DATA
	private GenericSpell[] _spells;
	/**
	 * Applied only to spells replaced by syncSpellsWithLibrary; assignSpells leaves spell levels
	 * as they are.
	 */
	private byte _level = 0;
	private SpellUniverseTableModel _tableModel;
	private SpellActivationListener _listener;

	//CONSTRUCTORS

	public GenericSpellTable() {
		super();
		_spells = new GenericSpell[0];

		// The model is installed before moldTable, which looks up the level column by index.
		setModel(_tableModel = new SpellUniverseTableModel());

		moldTable();

		addMouseListener(new Clicker());
	}

	public GenericSpellTable(SpellUniverse universe) {
		this();
		assignSpells(universe);
	}

	public GenericSpellTable(GenericSpell[] spells) {
		this();
		assignSpells(spells);
	}

	public GenericSpellTable(GenericSpell[] spells, byte level) {
		this();
		_level = level;
		assignSpells(spells);
	}

	public void setSpellActivationListener(SpellActivationListener listener) {
		_listener = listener;
	}

	protected void moldTable() {
		LAF.Table.mold(this);

		TableColumnModel columns = getColumnModel();
		TableColumn colLevel = columns.getColumn(Cols.LEVEL);
		colLevel.setMaxWidth(40);
	}

	//API
	public void assignSpells(SpellUniverse universe) {
		universe.spawnLevelList();
		_spells = universe.accessFlattenedSpells();
		_tableModel.fireTableDataChanged();
		validate();
		repaint();
	}

	public void assignSpells(GenericSpell[] spells) {
		// The caller's array is kept, not copied, so later changes to it show in the table until
		// addSpell or removeSpell replaces it with a new array.
		_spells = spells;
		_tableModel.fireTableDataChanged();
		validate();
		repaint();
	}

	public void syncSpellsWithLibrary() {
		for (int i = 0; i < _spells.length; ++i) {
			// For each spell, the first enabled library behavior whose feature name matches
			// case-insensitively ends the search. If its feature is a GenericSpell, that library
			// object takes the slot and has _level set on it; otherwise the cast failure is
			// ignored and the old spell stays. No table event is fired here.
			for (FeatureBehavior behavior : Rules.getInstance().getAbstractApp().accessFeatureBehaviorLibrary()
					.getFeatureBehaviorList()) {
				if (!behavior.isEnabled())
					continue;

				if (!behavior.getFeature().getFeatureName().equalsIgnoreCase(_spells[i].accessName()))
					continue;

				try {
					GenericSpell spell = (GenericSpell) behavior.getFeature();
					_spells[i] = spell;
					_spells[i].setLevel(_level);
				} catch (Exception e) {
				}
				break;
			}
		}
	}

	public GenericSpell[] accessSpells() {
		// Returns the live array, not a copy.
		return _spells;
	}

	/**
	 * The names of the spells in the table, in table order.
	 */
	public String[] accessSpellNames() {
		String[] names = new String[_spells.length];
		for (int i = 0; i < _spells.length; ++i)
			names[i] = _spells[i].accessName();
		return names;
	}

	public void clearSpells() {
		_spells = new GenericSpell[0];
		_tableModel.fireTableDataChanged();
	}

	public ArrayList<GenericSpell> accessSpellAsList() {
		ArrayList<GenericSpell> spells = new ArrayList<GenericSpell>();
		for (int i = 0; i < _spells.length; ++i)
			spells.add(_spells[i]);
		return spells;
	}

	public GenericSpell[] accessSelectedSpells() {
		int[] selected = getSelectedModelRows();
		GenericSpell[] spells = new GenericSpell[selected.length];
		for (int i = 0; i < selected.length; ++i)
			spells[i] = _spells[selected[i]];
		return spells;
	}

	public void removeSpell(GenericSpell spell) {
		for (int i = 0; i < _spells.length; ++i) {
			// Only the first spell equal to the argument is removed; for example, with four spells
			// and a match at 1, element 0 is copied, then elements 2 and 3 move into slots 1 and
			// 2.
			if (spell.equals(_spells[i])) {
				GenericSpell[] spells = new GenericSpell[_spells.length - 1];
				if (i > 0)
					System.arraycopy(_spells, 0, spells, 0, i);
				if (i < _spells.length - 1)
					System.arraycopy(_spells, i + 1, spells, i, _spells.length - i - 1);
				_spells = spells;

				_tableModel.fireTableRowsDeleted(i, i);
				return;
			}
		}
		// Reached only when no element matched, leaving the array unchanged.
		LoggingManager.severe(GenericSpellTable.class, "Failed to remove nonexistent spell: " + spell);
	}

	public void addSpell(GenericSpell spell) {
		GenericSpell[] spells = new GenericSpell[_spells.length + 1];
		// New spells go first, so the insert event is always for row 0.
		spells[0] = spell;

		System.arraycopy(_spells, 0, spells, 1, _spells.length);
		_spells = spells;

		_tableModel.fireTableRowsInserted(0, 0);
	}

	//WELDED MODEL
	private class SpellUniverseTableModel extends AbstractTableModel {

		@Override
		public final int getColumnCount() {
			return HEADERS.length;
		}

		@Override
		public final int getRowCount() {
			return _spells.length;
		}

		@Override
		public final String getColumnName(int columnIndex) {
			return HEADERS[columnIndex];
		}

		@Override
		public final Object getValueAt(int rowIndex, int columnIndex) {
			GenericSpell spell;

			switch (columnIndex) {
				case Cols.LEVEL:
					// Null slots give empty cells rather than an exception.
					if (_spells.length > 0 && _spells[rowIndex] != null) {
						spell = _spells[rowIndex];
						return new Byte(spell.accessLevel());
					} else
						return null;
				case Cols.NAME:
					if (_spells.length > 0 && _spells[rowIndex] != null) {
						spell = _spells[rowIndex];
						return spell.accessName();
					} else
						return null;
				default:
					throw new ArrayIndexOutOfBoundsException("column " + columnIndex + " not recognized");
			}
		}
	}
}
