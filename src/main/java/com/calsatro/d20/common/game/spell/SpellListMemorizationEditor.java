package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.common.D20LF;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Picks the spells to memorize from a universe: the upper table offers the spells not yet chosen,
 * the lower one holds the chosen spells. Double-clicking moves a spell between them. With slots
 * enforced, a level takes no more spells than spellsPerDay allows for it; maxChosen, when above
 * zero, caps the total.
 */
public class SpellListMemorizationEditor extends JComponent {
	private final SpellUniverse _universe;
	private final ArrayList<GenericSpell> _chosen;
	private final byte[] _spellsPerDay;
	private final int _maxChosen;
	private final boolean _enforceSlots;

	private final GenericSpellTable _tableKnown;
	private final GenericSpellTable _tableChosen;

	public SpellListMemorizationEditor(SpellUniverse universe, ArrayList<GenericSpell> chosen, byte[] spellsPerDay, int maxChosen, boolean enforceSlots) {
		_universe = universe;
		_chosen = new ArrayList<GenericSpell>();
		if (null != chosen) {
			for (GenericSpell spell : chosen) {
				if (null != spell)
					_chosen.add(spell);
			}
		}
		_spellsPerDay = null != spellsPerDay ? spellsPerDay : new byte[0];
		_maxChosen = maxChosen;
		_enforceSlots = enforceSlots;

		_tableKnown = new GenericSpellTable();
		_tableKnown.setSpellActivationListener(new ChooseSpell());
		_tableChosen = new GenericSpellTable();
		_tableChosen.setSpellActivationListener(new UnchooseSpell());

		setLayout(new GridLayout(2, 1, 0, 2));
		add(D20LF.Spcl.areaTitled("Spells Available", D20LF.Spcl.sPane(_tableKnown), Color.BLACK, D20LF.C.Init.activeBG()));
		add(D20LF.Spcl.areaTitled("Spells Chosen", D20LF.Spcl.sPane(_tableChosen), Color.BLACK, D20LF.C.Init.activeBG()));

		refresh();
	}

	/**
	 * Rebuilds both tables from the universe and the current choice.
	 */
	public void refresh() {
		_tableKnown.assignSpells(_universe.spawnComplement(_chosen));
		_tableChosen.assignSpells(_chosen.toArray(new GenericSpell[_chosen.size()]));
	}

	public ArrayList<GenericSpell> accessSpellsChosen() {
		return new ArrayList<GenericSpell>(_chosen);
	}

	public GenericSpellTable accessSpellsKnownTable() {
		return _tableKnown;
	}

	private int countChosenAtLevel(byte level) {
		int count = 0;
		for (GenericSpell spell : _chosen) {
			if (spell.accessLevel() == level)
				count++;
		}
		return count;
	}

	/**
	 * A level outside spellsPerDay, or one with no slots left, refuses the spell.
	 */
	private boolean hasRoomFor(GenericSpell spell) {
		if (_maxChosen > 0 && _chosen.size() >= _maxChosen)
			return false;
		if (!_enforceSlots)
			return true;
		byte level = spell.accessLevel();
		if (level < 0 || level >= _spellsPerDay.length)
			return false;
		return countChosenAtLevel(level) < _spellsPerDay[level];
	}

	private class ChooseSpell implements SpellActivationListener {
		@Override
		public void recognizeSpellActivated(GenericSpell spell) {
			if (!hasRoomFor(spell)) {
				D20LF.Dlg.showInfo(SpellListMemorizationEditor.this, "No more spells of level " + spell.accessLevel() + " can be memorized");
				return;
			}
			_chosen.add(spell);
			_tableKnown.removeSpell(spell);
			_tableChosen.addSpell(spell);
		}
	}

	private class UnchooseSpell implements SpellActivationListener {
		@Override
		public void recognizeSpellActivated(GenericSpell spell) {
			_chosen.remove(spell);
			_tableChosen.removeSpell(spell);
			_tableKnown.addSpell(spell);
		}
	}
}
