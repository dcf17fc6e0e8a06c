/*
 * Tracks a spontaneous caster's known spell names and a per-level count of spells cast, with
 * remaining casts derived from the template's spells-per-day table, class level and bonus ability
 * score. A spell universe is fetched lazily from the template and adjusted by names that features
 * add or remove. Display and availability use only the known names found in that universe. An
 * inner Swing console shows the known spells and the remaining casts per level, checks remaining
 * casts before passing a SpellBeingCast to the listener, and opens an editor limited to levels
 * with daily slots.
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

public class SpellCaster_Spontaneous extends CreatureCapability_SpellCaster
{
	private static final long serialVersionUID = 6263810427043571530L;

	/**
	 * Cast count per spell level, indexed 0 to the maximum level; countSpellsRemaining subtracts
	 * it from spells per day, and rest zeroes it.
	 */
	private byte[] _spellsCast;

	/**
	 * Known spell names, replaced wholesale by the editor's OK, by importSpellsKnown or by
	 * setCurrectSpellsWithLevels.
	 */
	private String[] _spellsKnown;

	/**
	 * This list and the universe below belong to each spontaneous caster.
	 */
	private ArrayList<String> _spellsAddedByFeatures;

	/**
	 * Spells removed from the universe by features.
	 */
	private ArrayList<String> _spellsRemovedByFeatures;
	/**
	 * Transient, so it is null after deserialization until refreshUniverse fetches it again; that
	 * refetch does not reapply the feature lists.
	 */
	private transient SpellUniverse _universe;

	public SpellCaster_Spontaneous()
	{
		byte MAX_SPELL_LEVEL;
		try
		{
			// Any failure here (missing field, null, or a non-Byte value) falls back to 9, giving
			// 10 slots for levels 0 through 9.
			MAX_SPELL_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
		}
		catch (Exception e)
		{
			MAX_SPELL_LEVEL = 9;
			e.printStackTrace();
		}
		_spellsCast = new byte[MAX_SPELL_LEVEL + 1];

		for (int i = 0; i < _spellsCast.length; i++)
			_spellsCast[i] = 0;

		// Known spells start as an empty array rather than null.
		_spellsKnown = new String[0];
	}

	@Override
	public void rest()
	{
		// Because remaining equals spells per day minus cast, zeroing every level restores the
		// full daily allotment.
		for (int i = 0; i < _spellsCast.length; i++)
			_spellsCast[i] = 0;
	}

	@Override
	public TabbedStackContent buildContent_Spell(AbstractApp app, SpellBeingCastListener listener, boolean editable)
	{
		// Each call builds a fresh console bound to this caster's state.
		SorcerorSpellConsole console = new SorcerorSpellConsole(app, listener);
		return console.buildContent(getCreatureClass().getName(), editable);
	}

	// INNER CLASSES

	private class SorcerorSpellConsole extends SpellCasterConsole implements SpellActivationListener
	{
		private final AbstractApp _app;
		private GenericSpellTable _tableSpellsKnown;
		private JTextField[] _textSpellsCast;

		private SorcerorSpellConsole(AbstractApp app, SpellBeingCastListener listener)
		{
			super(listener);
			this._app = app;
		}

		// IMPLEMENTATION

		@Override
		protected JComponent buildContent()
		{
			// The table must exist before updateSpellsKnown fills it, and the text fields from
			// buildContent_SpellsCast must exist before updateSpellsCast writes them; swapping
			// either order would fail with a NullPointerException.
			this._tableSpellsKnown = new GenericSpellTable();
			this._tableSpellsKnown.setSpellActivationListener(this);
			updateSpellsKnown();
			JComponent spellsCast = buildContent_SpellsCast();
			updateSpellsCast();

			JPanel area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
			area.add(LAF.Area.sPane(this._tableSpellsKnown, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
			area.add(spellsCast, BorderLayout.SOUTH);
			return area;
		}

		protected JComponent buildContent_SpellsCast()
		{
			// One read-only field per level, the same length as _spellsCast, so updateSpellsCast
			// can index both arrays together.
			this._textSpellsCast = new JTextField[SpellCaster_Spontaneous.this._spellsCast.length];

			JPanel area = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 1));
			for (int i = 0; i < SpellCaster_Spontaneous.this._spellsCast.length; i++)
			{
				JPanel unit = LAF.Area.color(Color.GRAY);
				unit.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

				JLabel label = D20LF.L.labelCommon(Integer.toString(i), 10);
				PanelFactory.fixWidth(label, 16);
				unit.add(label, BorderLayout.WEST);

				this._textSpellsCast[i] = D20LF.T.field("-", 16, 2);
				this._textSpellsCast[i].setHorizontalAlignment(JTextField.CENTER);
				this._textSpellsCast[i].setEditable(false);
				unit.add(this._textSpellsCast[i]);

				area.add(unit);
			}

			return area;
		}

		@Override
		protected void recognizeEdit()
		{
			new SpellEditor().showDialog(this._tableSpellsKnown);
		}

		@Override
		protected void recognizeRest()
		{
			// Resets the cast counts and then redraws the remaining-cast fields.
			SpellCaster_Spontaneous.this.rest();
			updateSpellsCast();
		}

		@Override
		protected void recognizeSpellList()
		{
		}

		private void updateSpellsKnown()
		{
			SpellCaster_Spontaneous.this.refreshUniverse();
			// The table shows only known names that are present in the current universe.
			SpellUniverse universe = SpellCaster_Spontaneous.this._universe.spawnIntersection(SpellCaster_Spontaneous.this._spellsKnown);
			this._tableSpellsKnown.assignSpells(universe);
		}

		private void updateSpellsCast()
		{
			// A byte index matches the countSpellsRemaining(byte) signature.
			for (byte i = 0; i < SpellCaster_Spontaneous.this._spellsCast.length; i++)
				this._textSpellsCast[i].setText(Integer.toString(SpellCaster_Spontaneous.this.countSpellsRemaining(i)));
		}

		@Override
		public void recognizeSpellActivated(GenericSpell spell)
		{
			byte spellLevel = spell.accessLevel();
			// Blocks activation when the spell's level has no casts left; nothing is debited here.
			if (SpellCaster_Spontaneous.this.countSpellsRemaining(spellLevel) < 1)
				D20LF.Dlg.showError(this._tableSpellsKnown, "Sorry, all level " + spellLevel + " spells are exhausted");
			else
				this._listener.recognizeSpellBeingCast(new SpellBeingCast(SpellCaster_Spontaneous.this.getCreatureClass().getName(), spell));
		}

		private class SpellEditor extends D20OKCancelReadyPanel
		{
			private final SpellsKnownEditor _editor;

			private SpellEditor()
			{
				SpellCaster_Spontaneous.this.refreshUniverse();
				setLayout(new BorderLayout());
				GenericCreatureClass creatureClass = SpellCaster_Spontaneous.this.getCreatureClass();
				// Daily slots indexed by spell level for the class's current level and bonus
				// ability score.
				byte[] spellsPerLevel = SpellCaster_Spontaneous.this._template.accessSpellsPerDay().accessSpellsPerDay(creatureClass.getLevel(), creatureClass.resolveBonusSpellAbilityScore());
				int high = 0;

				// Finds the highest level with a positive slot count, ignoring gaps: {3, 2, 0, 1}
				// gives high 3. If no level has a slot, high stays 0.
				for (int i = 0; i < spellsPerLevel.length; i++) {
					if (spellsPerLevel[i] > 0)
						high = i;
				}


				// The editor offers universe spells from level 0 through high.
				SpellUniverse su = SpellCaster_Spontaneous.this._universe.spawnForLevels(0, high);

				// With SHOWALL false, the editor is built from the level-limited universe su.
				boolean SHOWALL = false;

				if (SHOWALL)
					this._editor = new SpellsKnownEditor(SpellCaster_Spontaneous.this._universe, SpellCaster_Spontaneous.this._spellsKnown);
				else
					this._editor = new SpellsKnownEditor(su, SpellCaster_Spontaneous.this._spellsKnown);
				add(this._editor, BorderLayout.CENTER);
				setPreferredSize(new Dimension(500, 400));
				setHovering(true);
			}

			@Override
			public void recognizePressedOK()
			{
				// Replaces the known names with the editor's selection, then refreshes the table
				// so it matches.
				SpellCaster_Spontaneous.this._spellsKnown = this._editor.accessSpellsKnown();

				SorcerorSpellConsole.this.updateSpellsKnown();
			}

			@Override
			public String getTitle()
			{
				return "Spell Editor";
			}
		}
	}

	@Override
	public boolean debitSpell(GenericSpell spell, int cost, Object metadata)
	{
		// The cost argument plays no part; a spontaneous debit is always one cast of the spell's
		// level.
		return debitSpell(spell, metadata);
	}

	@Override
	public boolean debitSpell(GenericSpell spell, Object metadata)
	{
		byte level = spell.accessLevel();
		boolean OVERRIDE_DEBIT_SPELL;
		try
		{
			// Rules may mark a level as not consuming slots; any failure to ask counts as no
			// override.
			OVERRIDE_DEBIT_SPELL = (Boolean) Rules.getInstance().invokeMethod("Rules.Spell.overrideDebitSpellAtLevel", level);
		}
		catch (Exception e)
		{
			OVERRIDE_DEBIT_SPELL = false;
		}

		// The remaining-cast check comes before the override, so even an overridden level fails
		// once no casts remain; when the override is set, success returns without incrementing the
		// count.
		if (countSpellsRemaining(level) > 0)
		{
			if (OVERRIDE_DEBIT_SPELL) return true;
			this._spellsCast[level]++;
			return true;
		}

		LoggingManager.info(SpellCaster_Spontaneous.class, "Failed to debit spell because no spells remain for level: " + level);
		return false;
	}

	@Override
	public boolean alterSpellSlot(int value, int level)
	{
		// Slot values cannot be altered for this caster; it always reports false.
		return false;
	}

	@Override
	public int countSpellsRemaining(byte spellLevel)
	{
		GenericCreatureClass creatureClass = getCreatureClass();
		// Remaining equals daily slots minus casts: 4 per day with 1 cast gives 3. The result goes
		// negative if daily slots fall below the cast count, and a level outside _spellsCast
		// throws ArrayIndexOutOfBoundsException.
		byte spellsPerDay = this._template.accessSpellsPerDay().accessSpellsPerDay(creatureClass.getLevel(), spellLevel, creatureClass.resolveBonusSpellAbilityScore());

		return spellsPerDay - this._spellsCast[spellLevel];
	}

	@Override
	public LinkedHashMap declareAvailableSpells()
	{
		refreshUniverse();
		LinkedHashMap spells = declareAvailableSpells(getCreatureClass().getName(), _universe.spawn(this._spellsKnown));

		for (Iterator i = spells.keySet().iterator(); i.hasNext(); )
		{
			// Keys are Byte spell levels; removing through the iterator drops exhausted levels
			// without a ConcurrentModificationException.
			byte level = (Byte) i.next();
			if (countSpellsRemaining(level) < 1) i.remove();
		}
		return spells;
	}

	public void refreshUniverse()
	{
		// Fetches only when null, so feature additions and removals already applied to the
		// universe are kept.
		if (_universe == null)
			_universe = accessTemplate().accessUniverse();
	}

	/**
	 * Resets the universe from the template and reapplies
	 * the spells added and removed by features.
	 *
	 * @see SpellCaster_Spontaneous#_spellsAddedByFeatures
	 */
	public void rebuildUniverse()
	{
		// Clearing the field forces refreshUniverse to fetch the template universe again.
		_universe = null;
		refreshUniverse();
		if (_spellsAddedByFeatures != null)
		{
			for (String spell : _spellsAddedByFeatures)
				_universe.addSpell(spell);
		}
		// Removals run after additions, so a name in both lists ends up removed after a rebuild.
		if (_spellsRemovedByFeatures != null)
		{
			for (String spell : _spellsRemovedByFeatures)
				_universe.removeSpell(spell);
		}
	}

	@Override
	public void addToSpells(String spellName)
	{
		refreshUniverse();
		// Created on first use; duplicate names are skipped, and the name is not taken off the
		// removed list.
		if (_spellsAddedByFeatures == null)
			_spellsAddedByFeatures = new ArrayList<>();
		if (!_spellsAddedByFeatures.contains(spellName))
			_spellsAddedByFeatures.add(spellName);
		_universe.addSpell(spellName);
	}

	@Override
	public void removeFromSpells(String spellName)
	{
		refreshUniverse();
		// Created on first use; duplicate names are skipped, and the name is not taken off the
		// added list.
		if (_spellsRemovedByFeatures == null)
			_spellsRemovedByFeatures = new ArrayList<>();
		if (!_spellsRemovedByFeatures.contains(spellName))
			_spellsRemovedByFeatures.add(spellName);
		_universe.removeSpell(spellName);
	}

	@Override
	public void importSpellsKnown(ImportedSpell[] spells)
	{
		this._spellsKnown = ImportedSpell.asNameArray(spells);
	}

	@Override
	public void importSpellsMemorized(ImportedSpell[] spells)
	{
		// Spontaneous casters hold no memorized spells, so any import of them throws.
		throw new UnsupportedOperationException("creature capability does not expect spells memorized");
	}

	@Override
	public Map getAllSpellGroups()
	{
		// Known names are the only group this caster exposes, under the key "spellsKnown".
		Map<String, String[]> spells = new HashMap<>();
		spells.put("spellsKnown", _spellsKnown);
		return spells;
	}

	@Override
	public void setCurrectSpellsWithLevels(Map<String, String[]> spells)
	{
		// A missing or null "spellsKnown" entry leaves the current known names unchanged.
		if (spells.get("spellsKnown") != null)
			_spellsKnown = spells.get("spellsKnown");
	}

	@Deprecated
	public String[] getSpellsKnown()
	{
		return this._spellsKnown;
	}

	@Deprecated
	public void setSpellsKnown(String[] value)
	{
		this._spellsKnown = value;
	}

	@Deprecated
	public byte[] getSpellsCast()
	{
		// Returns the live array, so writes by callers change the cast counts directly.
		return this._spellsCast;
	}

	@Deprecated
	public void setSpellsCast(byte[] value)
	{
		this._spellsCast = value;
	}

	// GENERATORS

	@Override
	public boolean equals(final Object o) {
		// Equality compares only cast counts and known names; the feature lists and the universe
		// are ignored.
		if (this == o) return true;
		if (!(o instanceof SpellCaster_Spontaneous)) return false;

		final SpellCaster_Spontaneous that = (SpellCaster_Spontaneous) o;

		if (!Arrays.equals(_spellsCast, that._spellsCast)) return false;
		if (!Arrays.equals(_spellsKnown, that._spellsKnown)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Null arrays hash to 0, matching Arrays.equals treating two nulls as equal.
		int result = _spellsCast != null ? Arrays.hashCode(_spellsCast) : 0;
		result = 31 * result + (_spellsKnown != null ? Arrays.hashCode(_spellsKnown) : 0);
		return result;
	}
}
