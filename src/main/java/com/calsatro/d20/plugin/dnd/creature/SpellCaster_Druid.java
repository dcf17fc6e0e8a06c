/*
 * Tracks a prepared-spell caster, where the player edits a chosen list and each rest copies it
 * into the memorized list that casting draws from. Casting removes one memorized name per debit,
 * and a rules hook can exempt a spell level from removal. The inner console shows the memorized
 * spells in a table, reports activations to a listener, opens an editor for the chosen list and
 * triggers rests. Feature-granted additions and removals are recorded, so a rebuilt spell universe
 * can replay them in order.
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
import com.calsatro.d20.common.game.spell.SpellMemorizationEditor;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

public class SpellCaster_Druid extends CreatureCapability_SpellCaster {

	private static final long serialVersionUID = 6400601706620965005L;
	/**
	 * Spells castable right now; a successful debit replaces this with a shorter array, and rest
	 * refills it from the chosen list.
	 */
	private String[] _spellsMemorized = new String[0];
	/**
	 * Set only when the editor's OK is pressed, by import, or by setCurrectSpellsWithLevels; an
	 * empty array makes rest leave the memorized list as it is.
	 */
	private String[] _spellsChosen = new String[0];
	
	/**
	 * The getters return the field itself, so a caller that changes the returned array changes
	 * this capability's state.
	 */
	@Deprecated
	public String[] getSpellsMemorized() {
		return _spellsMemorized;
	}
	
	@Deprecated
	public void setSpellsMemorized(String[] value) {
		_spellsMemorized = value;
	}
	
	@Deprecated
	public String[] getSpellsChosen() {
		return _spellsChosen;
	}
	
	@Deprecated
	public void setSpellsChosen(String[] value) {
		_spellsChosen = value;
	}
	
	/**
	 * The cached universe and both feature lists belong to each instance.
	 */
	private transient SpellUniverse _universe;
	
	private ArrayList<String> _spellsAddedByFeatures;
	private ArrayList<String> _spellsRemovedByFeatures;
	
	/**
	 * Fetches the template's universe once and caches it; because the field is transient it is
	 * null again after deserialization, and this refetch does not replay feature changes, which
	 * only rebuildUniverse does.
	 */
	public void refreshUniverse() {
		if (_universe == null)
			_universe = this.accessTemplate().accessUniverse();
	}
	
	@Override
	public TabbedStackContent buildContent_Spell(AbstractApp app, SpellBeingCastListener listener, boolean editable) {
		// A new console is built on every call, so each returned tab has its own table reading
		// this capability's current arrays.
		ClericSpellConsole console = new ClericSpellConsole(app, listener);
		return console.buildContent(this.getCreatureClass().getName(), editable);
	}

	@Override
	public void rest() {
		// With nothing chosen the memorized list is kept, so resting before any edit does not
		// empty a list that was imported.
		if (_spellsChosen.length > 0) {
			// The serialization clone gives memorized its own array, separate from the chosen one.
			_spellsMemorized = (String[]) ObjectLibrary.deepCloneUsingSerialization(_spellsChosen);
		}
	}

	private class ClericSpellConsole extends SpellCasterConsole implements SpellActivationListener {
		private final AbstractApp _app;
		private GenericSpellTable _tableSpellsMemorized;

		private ClericSpellConsole(AbstractApp app, SpellBeingCastListener listener) {
			super(listener);
			_app = app;
		}

		@Override
		protected JComponent buildContent() {
			// The table must exist before updateSpellsMemorized, which fills it.
			_tableSpellsMemorized = new GenericSpellTable();
			_tableSpellsMemorized.setSpellActivationListener(this);
			updateSpellsMemorized();

			JPanel area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
			area.add(D20LF.Spcl.sPane(_tableSpellsMemorized, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

			return area;
		}

		/**
		 * Resolves the memorized names against the cached universe; runs when the content is built
		 * and after each rest.
		 */
		private void updateSpellsMemorized() {
			refreshUniverse();
			_tableSpellsMemorized.assignSpells(_universe.spawn(_spellsMemorized));
		}

		@Override
		protected void recognizeEdit() {
			// The editor changes the chosen list only; the table keeps showing memorized spells.
			new SpellEditor().showDialog(_tableSpellsMemorized);
		}
		
		private class SpellEditor extends D20OKCancelReadyPanel {

			private SpellMemorizationEditor _spellsChosenEditor;

			private SpellEditor() {
				this.setLayout(new BorderLayout());

				this.add(buildContent_Spells(), BorderLayout.CENTER);

				this.setPreferredSize(new Dimension(500, 400));
				this.setHovering(true);
			}

			private JComponent buildContent_Spells() {

				refreshUniverse();
				
				GenericCreatureClass creatureClass = getCreatureClass();
				// The per-day array is worked out from the class level and the bonus spell ability
				// score, then handed to the editor with the universe and the current choices.
				byte[] spellsPerDay = _template.accessSpellsPerDay().accessSpellsPerDay(creatureClass.getLevel(), creatureClass.resolveBonusSpellAbilityScore());

				_spellsChosenEditor = new SpellMemorizationEditor();
				_spellsChosenEditor.populate(spellsPerDay, _universe, _spellsChosen);

				return LAF.Area.sPane(_spellsChosenEditor);
			}

			@Override
			public void recognizePressedOK() {
				// Only the chosen list is replaced; the memorized table changes at the next rest.
				_spellsChosen = _spellsChosenEditor.accessSpellsChosen();
			}

			@Override
			public String getTitle() {
				return "Spell Editor";
			}

		}

		@Override
		protected void recognizeRest() {
			// Resting is refused with a message while nothing is chosen, since rest would copy
			// nothing.
			if (_spellsChosen.length > 0) {
				rest();
				updateSpellsMemorized();
			} else {
				D20LF.Dlg.showInfo(this._tableSpellsMemorized,
						"This class does not have any spells memorized.  Click EDIT first");
			}
		}

		@Override
		public void recognizeSpellActivated(GenericSpell spell) {
			// Activation only reports the cast, tagged with the class name; removal from the
			// memorized list is done by debitSpell.
			this._listener.recognizeSpellBeingCast(new SpellBeingCast(getCreatureClass().getName(), spell));
		}

		@Override
		protected void recognizeSpellList() {
		}
	}

	@Override
	public boolean debitSpell(GenericSpell spell, int cost, Object metadata) {
		// Each unit of cost is one single-spell debit; the loop returns false at the first unit
		// that fails, and units taken before it stay taken.
		for (int i = 0; i < cost; i++) {
			if (!debitSpell(spell, metadata))
				return false;
		}
		
		return true;
	}
	
	@Override
	public boolean debitSpell(GenericSpell spell, Object metadata) {
		int level = spell.getLevel();
		
		//-- determine if this spell level is subject to a custom override
		
		boolean OVERRIDE_DEBIT_SPELL;
		try {
			// Any exception from the rules lookup, including a null result that fails to unbox,
			// means no override, so the spell is removed normally.
			OVERRIDE_DEBIT_SPELL = ((Boolean)Rules.getInstance().invokeMethod("Rules.Spell.overrideDebitSpellAtLevel", level)).booleanValue();
		} catch (Exception e) {
			OVERRIDE_DEBIT_SPELL = false;
		}
		
		//-- take the cast spell off the memorized list

		if (!OVERRIDE_DEBIT_SPELL) {
			// A result of unchanged length means the name was not memorized, so the debit fails
			// and the list stays as it was.
			String[] delta = removeSpellFromArray(_spellsMemorized, spell.accessName());
			if (delta.length == _spellsMemorized.length)
				return false;

			_spellsMemorized = delta;
		}

		return true;
	}
	
	@Override
	public boolean alterSpellSlot(int value, int level) {
		// Always reports failure; this caster keeps no per-level slot counts to alter.
		return false;
	}

	

	@Override
	public LinkedHashMap declareAvailableSpells() {
		refreshUniverse();
		
		// No per-level filtering here: spent spells have already been removed from the memorized
		// list.
		return declareAvailableSpells(getCreatureClass().getName(), _universe.spawn(_spellsMemorized));
	}
	
	/**
	 * Drops the cache, refetches the template universe, then replays recorded additions before
	 * removals, so a name in both lists ends with its removal applied last.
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
	}

	@Override
	public void importSpellsMemorized(ImportedSpell[] spells) {
		// Both lists get the same names, so a rest straight after import restores the imported
		// set.
		_spellsMemorized = ImportedSpell.asNameArray(spells);
		_spellsChosen = ImportedSpell.asNameArray(spells);
	}
	
	@Override
	public Map<String, String[]> getAllSpellGroups() {
		
		Map<String, String[]> spells = new HashMap<String, String[]>(); 
		
		// These keys are the ones setCurrectSpellsWithLevels reads back.
		spells.put("spellsMemorized", _spellsMemorized);
		spells.put("spellsChosen", _spellsChosen);
		
		return spells;
	}
	
	@Override
	public void setCurrectSpellsWithLevels(Map<String, String[]>spells) {
		// A missing or null entry leaves that array unchanged, so a map with only one key updates
		// only that list.
		if (spells.get("spellsMemorized") != null) {
			_spellsMemorized = spells.get("spellsMemorized");
		}
		if (spells.get("spellsChosen") != null) {
			_spellsChosen = spells.get("spellsChosen");
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SpellCaster_Druid)) return false;

		SpellCaster_Druid that = (SpellCaster_Druid) o;

		// Equality and hashCode use only the two spell arrays; feature lists and the cached
		// universe are ignored.
		if (!Arrays.equals(_spellsChosen, that._spellsChosen)) return false;
		if (!Arrays.equals(_spellsMemorized, that._spellsMemorized)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = _spellsMemorized != null ? Arrays.hashCode(_spellsMemorized) : 0;
		result = 31 * result + (_spellsChosen != null ? Arrays.hashCode(_spellsChosen) : 0);
		return result;
	}
}
