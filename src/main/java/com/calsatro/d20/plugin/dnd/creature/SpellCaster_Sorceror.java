/*
 * Tracks a spontaneous caster: a list of known spells plus a count of spells cast at each level,
 * checked against the template's spells per day. Debits raise the count for the spell's level
 * unless a rules hook exempts that level, and rest sets every count back to zero. The inner
 * console shows known spells in a table with one read-only field per level for the remaining
 * count, refuses activations at exhausted levels, and edits the known list. Feature-granted
 * additions and removals are recorded, so a rebuilt spell universe can replay them.
 */
package com.calsatro.d20.plugin.dnd.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.GenericSpellTable;
import com.calsatro.d20.common.game.spell.SpellActivationListener;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.game.spell.SpellCasterConsole;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.game.spell.SpellsKnownEditor;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

public class SpellCaster_Sorceror extends CreatureCapability_SpellCaster {

	private static final long serialVersionUID = -425788282168806177L;
	/**
	 * Index is spell level; each entry counts spells already cast at that level since the last
	 * rest.
	 */
	private byte[] _spellsCast;
	private String[] _spellsKnown;
	
	/**
	 * These lists and the cached universe belong to each instance.
	 */
	private ArrayList<String> _spellsAddedByFeatures;
	private ArrayList<String> _spellsRemovedByFeatures;
	
	public SpellCaster_Sorceror() {		
		
		byte MAX_SPELL_LEVEL = 9;
		try {
			// The maximum level comes from the rules by name; if that lookup fails the trace is
			// printed and 9 is kept, giving ten counters for levels 0 to 9.
			MAX_SPELL_LEVEL = ((Byte)Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL")).byteValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		_spellsCast = new byte[MAX_SPELL_LEVEL + 1];
		for (int i = 0; i < this._spellsCast.length; i++) {
			_spellsCast[i] = 0;
		}
		_spellsKnown = new String[0];
	}

	@Override
	public void rest() {
		// Clears every level's count; the known list is untouched.
		for (int i = 0; i < _spellsCast.length; i++) {
			_spellsCast[i] = 0;
		}
	}

	@Override
	public TabbedStackContent buildContent_Spell(AbstractApp app, SpellBeingCastListener listener, boolean editable) {
		SorcerorSpellConsole console = new SorcerorSpellConsole(app, listener);
		return console.buildContent(getCreatureClass().getName(), editable);
	}

	private class SorcerorSpellConsole extends SpellCasterConsole implements SpellActivationListener {
		private final AbstractApp _app;
		private GenericSpellTable _tableSpellsKnown;
		private JTextField[] _textSpellsCast;

		private SorcerorSpellConsole(AbstractApp app, SpellBeingCastListener listener) {
			super(listener);
			_app = app;
		}

		@Override
		protected JComponent buildContent() {
			_tableSpellsKnown = new GenericSpellTable();
			_tableSpellsKnown.setSpellActivationListener(this);
			// The table must exist before updateSpellsKnown fills it, and the fields must be built
			// before updateSpellsCast writes into them.
			updateSpellsKnown();

			JComponent spellsCast = buildContent_SpellsCast();
			updateSpellsCast();

			JPanel area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
			area.add(LAF.Area.sPane(_tableSpellsKnown, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
			area.add(spellsCast, BorderLayout.SOUTH);

			return area;
		}

		protected JComponent buildContent_SpellsCast() {
			// One field per level, sized to the counter array and read-only because the counts
			// change only through debit and rest.
			_textSpellsCast = new JTextField[_spellsCast.length];

			JPanel area = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 1));

			for (int i = 0; i < _spellsCast.length; i++) {
				JPanel unit = LAF.Area.color(Color.GRAY);
				unit.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

				JLabel label = D20LF.L.labelCommon(Integer.toString(i), 10);
				PanelFactory.fixWidth(label, 16);
				unit.add(label, BorderLayout.WEST);

				// The dash shows only until updateSpellsCast writes the remaining counts.
				_textSpellsCast[i] = D20LF.T.field("-", 16, 2);
				_textSpellsCast[i].setHorizontalAlignment(JTextField.CENTER);
				_textSpellsCast[i].setEditable(false);
				unit.add(_textSpellsCast[i]);

				area.add(unit);
			}

			return area;
		}

		@Override
		protected void recognizeEdit() {
			new SpellEditor().showDialog(_tableSpellsKnown);
		}

		@Override
		protected void recognizeRest() {
			// Rest clears the counters, then the fields are redrawn from them.
			rest();
			updateSpellsCast();
		}

		private void updateSpellsKnown() {
			refreshUniverse();
			// The table shows only universe spells whose names are in the known list.
			SpellUniverse universe = _universe.spawnIntersection(_spellsKnown);
			this._tableSpellsKnown.assignSpells(universe);
		}

		private void updateSpellsCast() {
			for (byte i = 0; i < _spellsCast.length; i++) {
				this._textSpellsCast[i].setText(Integer.toString(countSpellsRemaining(i)));
			}
		}

		@Override
		public void recognizeSpellActivated(GenericSpell spell) {
			// Activation is refused while the spell's level has no slot left; otherwise the cast
			// is only reported, and the count is raised later by debitSpell.
			byte spellLevel = spell.accessLevel();

			if (countSpellsRemaining(spellLevel) < 1)
				D20LF.Dlg.showError(_tableSpellsKnown,
						"Sorry, all level " + spellLevel + " spells are exhausted");
			else
				this._listener.recognizeSpellBeingCast(
						new SpellBeingCast(getCreatureClass().getName(), spell));
		}

		private class SpellEditor extends D20OKCancelReadyPanel {

			private final SpellsKnownEditor _editor;

			private SpellEditor() {
				refreshUniverse();

				this.setLayout(new BorderLayout());

				// The editor starts from the cached universe and the current known names.
				this._editor = new SpellsKnownEditor(_universe, _spellsKnown);
				this.add(_editor, BorderLayout.CENTER);

				this.setPreferredSize(new Dimension(500, 400));
				this.setHovering(true);
			}

			@Override
			public void recognizePressedOK() {
				// Unlike the memorized-list caster, OK takes effect at once: the known list is
				// replaced and the table redrawn.
				_spellsKnown = _editor.accessSpellsKnown();
				updateSpellsKnown();
			}

			@Override
			public String getTitle() {
				return "Spell Editor";
			}

		}

		@Override
		protected void recognizeSpellList() {
		}
	}

	@Override
	public boolean debitSpell(GenericSpell spell, int cost, Object metadata) {
		byte level = spell.accessLevel();
		
		boolean OVERRIDE_DEBIT_SPELL;
		try {
			// Any exception from the rules lookup, including a null result that fails to unbox,
			// means no override.
			OVERRIDE_DEBIT_SPELL = ((Boolean)Rules.getInstance().invokeMethod("Rules.Spell.overrideDebitSpellAtLevel", level)).booleanValue();
		} catch (Exception e) {
			OVERRIDE_DEBIT_SPELL = false;
		}

		// Only one remaining slot is required before the whole cost is added; e.g. 3 per day, 1
		// cast, cost 1 leaves 2 remaining, so the count becomes 2 and the debit succeeds. With the
		// override, success is returned and the count stays.
		if (countSpellsRemaining(level) > 0) {
			if (!OVERRIDE_DEBIT_SPELL)
				this._spellsCast[level] += cost;
			return true;
		}
		
		// Nothing is changed when the level has no slot left.
		LoggingManager.info(SpellCaster_Sorceror.class, "Failed to debit spell because no spells remain for level: " + level);
		return false;
	}
	
	@Override
	public boolean debitSpell(GenericSpell spell, Object metadata) {
		// A single debit is a debit of cost 1.
		return debitSpell(spell, 1, metadata);
	}
	
	@Override
	public boolean alterSpellSlot(int value, int level) {
		// Always reports failure; slot counts change only through debit and rest.
		return false;
	}
	

	@Override
	public int countSpellsRemaining(byte spellLevel) {
		GenericCreatureClass creatureClass = getCreatureClass();
		// The allowance depends on class level, spell level and the bonus spell ability score.
		byte spellsPerDay = this._template.accessSpellsPerDay().accessSpellsPerDay(
				creatureClass.getLevel(), spellLevel, creatureClass.resolveBonusSpellAbilityScore());

		try {
			// E.g. 4 per day with 1 cast gives 3; a level outside the counter array gives 0, and a
			// count above the allowance gives a negative result that callers treat as none left.
			return spellsPerDay - _spellsCast[spellLevel];
		} catch (IndexOutOfBoundsException ioobe) {
			return 0;
		}
	}

	@Override
	public LinkedHashMap declareAvailableSpells() {
		refreshUniverse();
		LinkedHashMap spells = declareAvailableSpells(getCreatureClass().getName(), _universe.spawn(_spellsKnown));
		// Map keys are levels as Byte; removing through the iterator is what lets entries be
		// dropped during the loop without a concurrent modification error.
		Iterator i = spells.keySet().iterator();
		while (i.hasNext()) {
			Byte level = (Byte) i.next();
			if (countSpellsRemaining(level.byteValue()) < 1) {
				i.remove();
			}
		}
		return spells;
	}
	
	/**
	 * Transient, so it is null after deserialization and refetched by refreshUniverse without the
	 * feature changes.
	 */
	private transient SpellUniverse _universe;

	public void refreshUniverse() {
		if (_universe == null)
			_universe = accessTemplate().accessUniverse();
	}
	
	/**
	 * Drops the cache, refetches the template universe, then replays recorded additions before
	 * removals.
	 */
	public void rebuildUniverse() {
		_universe = null;
		refreshUniverse();
		
		if (_spellsAddedByFeatures != null) {
			for (String spell : _spellsAddedByFeatures) {
				this._universe.addSpell(spell);
			}
		}
		
		if (_spellsRemovedByFeatures != null) {
			for (String spell : _spellsRemovedByFeatures) {
				this._universe.removeSpell(spell);
			}
		}
	}
	
	@Override
	public void addToSpells(String spellName) {
		refreshUniverse();
		
		// Created on first use, kept free of duplicates, and kept so rebuildUniverse can replay
		// each change.
		if (_spellsAddedByFeatures == null) {
			_spellsAddedByFeatures = new ArrayList<String>();
		}
		
		if (!_spellsAddedByFeatures.contains(spellName)) {
			_spellsAddedByFeatures.add(spellName);
		}
		
		this._universe.addSpell(spellName);
	}

	@Override
	public void removeFromSpells(String spellName) {
		refreshUniverse();
		
		if (_spellsRemovedByFeatures == null) {
			_spellsRemovedByFeatures = new ArrayList<String>();
		}
		
		if (!_spellsRemovedByFeatures.contains(spellName)) {
			_spellsRemovedByFeatures.add(spellName);
		}
		
		this._universe.removeSpell(spellName);
	}

	@Override
	public void importSpellsKnown(ImportedSpell[] spells) {
		_spellsKnown = ImportedSpell.asNameArray(spells);
	}

	@Override
	public void importSpellsMemorized(ImportedSpell[] spells) {
		// This caster has no memorized list, so any import of one fails.
		throw new UnsupportedOperationException("creature capability does not expect spells memorized");
	}
	
	@Override
	public Map getAllSpellGroups() {
		Map<String, String[]> spells = new HashMap<String, String[]>(); 
		
		// The cast counts are not part of the groups; only the known list is exported.
		spells.put("spellsKnown", _spellsKnown);
		
		return spells;
	}
	
	@Override
	public void setCurrectSpellsWithLevels(Map<String, String[]>spells) {
		// A missing or null entry leaves the known list unchanged.
		if (spells.get("spellsKnown") != null) {
			_spellsKnown = spells.get("spellsKnown");
		}
	}
	
	/**
	 * These accessors hand out and take the arrays themselves, so outside changes act directly on
	 * this capability's state.
	 */
	@Deprecated
	public String[] getSpellsKnown() {
		return _spellsKnown;
	}

	@Deprecated
	public void setSpellsKnown(String[] value) {
		_spellsKnown = value;
	}
	
	@Deprecated
	public byte[] getSpellsCast() {
		return _spellsCast;
	}

	@Deprecated
	public void setSpellsCast(byte[] value) {
		_spellsCast = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SpellCaster_Sorceror)) return false;

		SpellCaster_Sorceror that = (SpellCaster_Sorceror) o;

		// Equality and hashCode use the cast counts and known names only; feature lists and the
		// cached universe are ignored.
		if (!Arrays.equals(_spellsCast, that._spellsCast)) return false;
		if (!Arrays.equals(_spellsKnown, that._spellsKnown)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = _spellsCast != null ? Arrays.hashCode(_spellsCast) : 0;
		result = 31 * result + (_spellsKnown != null ? Arrays.hashCode(_spellsKnown) : 0);
		return result;
	}
}
