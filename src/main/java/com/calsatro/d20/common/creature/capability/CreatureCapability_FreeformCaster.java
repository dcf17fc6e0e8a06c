/*
 * Implements a slotless caster whose spells are chosen per level in an editor, keeping a map of
 * known spell names and a map of memorized ones. Resting replaces the memorized map with a clone
 * of the known map, and casting removes one name from its level's memorized list. A Swing console
 * lists memorized spells in a table and opens an editor that works on a clone of the known map,
 * writing it back only on OK. Separately, spells added or removed by features are recorded by name
 * and replayed onto a spell universe cached from the template.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.GenericSpellTable;
import com.calsatro.d20.common.game.spell.SpellActivationListener;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.game.spell.SpellCasterConsole;
import com.calsatro.d20.common.game.spell.SpellMalformedException;
import com.calsatro.d20.common.game.spell.SpellTemplate;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;

public class CreatureCapability_FreeformCaster extends CreatureCapability_SpellCaster {

	private static final long serialVersionUID = -7327263319911279239L;

	public static final String CASTER_NAME = "Freeform";

	/**
	 * Keys are spell levels. A missing key or null value means no spells at that level, and empty
	 * lists are replaced by null in debitSpell and on the editor's OK.
	 */
	private HashMap<Byte, ArrayList<String>> _spellsKnown = new HashMap<Byte, ArrayList<String>>();
	private HashMap<Byte, ArrayList<String>> _spellsMemorized = new HashMap<Byte, ArrayList<String>>();
	
	/**
	 * Static, so shared by every instance; each constructor overwrites both from Rules, and the
	 * defaults remain if the reads fail.
	 */
	private static byte _maxSpellLevel = 9;
	private static byte _maxClassLevel = 20;
	
	/**
	 * The feature lists and the cached universe belong to each instance.
	 */
	private ArrayList<String> _spellsAddedByFeatures;
	
	private ArrayList<String> _spellsRemovedByFeatures;

	/**
	 * Transient; refreshUniverse fills it lazily after construction or deserialization.
	 */
	private transient SpellUniverse _universe;
	
	public CreatureCapability_FreeformCaster() {
		try {
			// Both are cast to Byte; if the first read throws, the second is skipped.
			_maxSpellLevel = (Byte) Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
			_maxClassLevel = (Byte) Rules.getInstance().getFieldValue("Rules.CreatureClass.MAX_CLASS_LEVEL");
		} catch (final Exception fieldEx) {
			fieldEx.printStackTrace();
		}	
	}

	@Override
	public TabbedStackContent buildContent_Spell(AbstractApp app,
			SpellBeingCastListener listener, boolean editable) {
		FreeformSpellConsole console = new FreeformSpellConsole(app, listener);
		return console.buildContent(CASTER_NAME, editable);
	}

	@Override
	public boolean debitSpell(GenericSpell spell, int cost, Object metadata) {
		// The cost is ignored; casting always spends exactly one memorized copy.
		return debitSpell(spell, metadata);
	}

	@Override
	public boolean debitSpell(GenericSpell spell, Object metadata) {
		final byte level = spell.accessLevel();
		final String spellName = spell.accessName();
		final ArrayList<String> spellsAtLevel = _spellsMemorized
				.get(new Byte(level));
		if (null == spellsAtLevel) {
			LoggingManager.debug(CreatureCapability_FreeformCaster.class,
					"Unexpected null for spell: " + spellName + " at level: "
							+ level);
			return false;
		}

		// Removes one occurrence of the name. A level left empty is stored as null, so
		// declareAvailableSpells and the console skip it.
		if (spellsAtLevel.remove(spellName)) {
			if (spellsAtLevel.isEmpty())
				_spellsMemorized.put(level, null);
			return true;
		} else {
			LoggingManager.warn(CreatureCapability_FreeformCaster.class,
					"Unexpected spell: " + spellName + " not found at level: "
							+ level);
			return false;
		}
	}

	@Override
	public boolean alterSpellSlot(int value, int level) {
		// There are no slots to alter, so this always reports failure.
		return false;
	}

	@Override
	public LinkedHashMap<Byte, ArrayList<SpellBeingCast>> declareAvailableSpells() {
		final ArrayList<Byte> levels = new ArrayList<Byte>(
				_spellsMemorized.keySet());
		// Sorted ascending so the LinkedHashMap iterates from the lowest level; levels holding
		// null are left out.
		Collections.sort(levels);
		final LinkedHashMap<Byte, ArrayList<SpellBeingCast>> spells = new LinkedHashMap<Byte, ArrayList<SpellBeingCast>>();
		for (Byte level : levels) {
			final ArrayList<String> spellNames = _spellsMemorized.get(level);
			if (null == spellNames)
				continue;
			byte levelPrim = level;
			final ArrayList<SpellBeingCast> spellsAtThisLevel = new ArrayList<SpellBeingCast>();
			for (String spellName : spellNames) {
				try {
					spellsAtThisLevel
							.add(new SpellBeingCast(CASTER_NAME, new GenericSpell(
									spellName, levelPrim)));
				} catch (final SpellMalformedException sme) {
					LoggingManager.warn(
							CreatureCapability_FreeformCaster.class,
							"Malformed spell", sme);
				}
			}
			spells.put(level, spellsAtThisLevel);
		}

		return spells;
	}

	@Override
	public void rest() {
		// The memorized map becomes the clone rather than the known map itself, so debitSpell
		// removes names from the clone.
		this._spellsMemorized = (HashMap<Byte, ArrayList<String>>) ObjectLibrary
				.deepCloneUsingSerialization(this._spellsKnown);
	}
	
	@Override
	public int getCasterLevelMod() {
		return 0;
	}

	private class FreeformSpellConsole extends SpellCasterConsole implements
			SpellActivationListener {
		private final AbstractApp<?> _app;
		private GenericSpellTable _tableSpellsMemorized;

		private FreeformSpellConsole(AbstractApp<?> app,
				SpellBeingCastListener listener) {
			super(listener);
			_app = app;
		}

		@Override
		protected JComponent buildContent() {
			_tableSpellsMemorized = new GenericSpellTable();
			_tableSpellsMemorized.setSpellActivationListener(this);
			updateSpellsMemorized();
			final JPanel area = PanelFactory.newClearPanel();
			area.add(LAF.Area.sPane(_tableSpellsMemorized, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
			return area;
		}

		private void updateSpellsMemorized() {
			final ArrayList<GenericSpell> spells = new ArrayList<GenericSpell>();
			// Walks levels 0 through _maxSpellLevel inclusive; entries under higher keys are not
			// shown.
			for (byte l = 0; l <= _maxSpellLevel; l++) {
				final ArrayList<String> spellsForLevel = _spellsMemorized
						.get(new Byte(l));
				if (null == spellsForLevel)
					continue;
				for (String spellName : spellsForLevel) {
					try {
						spells.add(new GenericSpell(spellName, l));
					} catch (final SpellMalformedException sme) {
						LoggingManager.warn(FreeformSpellConsole.class,
								"Unnable to create spell", sme);
					}
				}
			}

			_tableSpellsMemorized
					.assignSpells(spells.toArray(new GenericSpell[spells.size()]));
		}

		@Override
		protected void recognizeSpellList() {
			// nothing
		}

		@Override
		protected void recognizeEdit() {
			new SpellEditor().showDialog(_tableSpellsMemorized);
		}

		@Override
		protected void recognizeRest() {
			// Counts level keys, not spells. After any OK in the editor every level is a key, even
			// when its value is null, so resting proceeds with nothing to memorize.
			if (_spellsKnown.size() > 0) {
				CreatureCapability_FreeformCaster.this.rest();
				updateSpellsMemorized();
			} else {
				D20LF.Dlg
						.showInfo(
								_tableSpellsMemorized,
								"This class does not have any spells prepared.  Click EDIT first");
			}
		}

		@Override
		public void recognizeSpellActivated(GenericSpell spell) {
			// Passes a null caster name, unlike declareAvailableSpells, which uses CASTER_NAME.
			_listener.recognizeSpellBeingCast(new SpellBeingCast(null, spell));
		}

		private class SpellEditor extends D20OKCancelReadyPanel implements
				SpellTemplateChosen {
			private HashMap<Byte, ArrayList<String>> _known;
			private JTabbedPane _tabs;

			private SpellEditor() {
				buildContent();
				setResizable(true);
				setHovering(true);
			}

			private void buildContent() {
				// Editing happens on a clone, so closing without OK leaves the known spells
				// unchanged.
				_known = (HashMap<Byte, ArrayList<String>>) ObjectLibrary
						.deepCloneUsingSerialization(_spellsKnown);

				_tabs = D20LF.Spcl.tabs();
				// Each level gets a list, even an empty one, so every numbered tab's table has a
				// list to add to.
				for (byte i = 0; i <= _maxSpellLevel; i++) {
					Byte key = i;
					ArrayList<String> spells = _known.get(key);
					if (null == spells) {
						spells = new ArrayList<String>();
						_known.put(key, spells);
					}

					final SpellsKnownTable known = new SpellsKnownTable(spells);
					_tabs.addTab(Integer.toString(i), known);
				}

				setLayout(new GridLayout(1, 2, 2, 0));
				add(new AllSpellsTable(_app, this));
				add(_tabs);

				setPreferredSize(new Dimension(600, 300));
			}

			@Override
			public String getTitle() {
				return "Spell Editor";
			}

			/**
			 * A spell chosen in the all-spells table goes to the level of the currently selected
			 * tab.
			 */
			@Override
			public void recognizeSpellTemplateChosen(SpellTemplate spell) {
				((SpellsKnownTable) _tabs.getSelectedComponent())
						.addSpell(spell);
			}

			@Override
			protected void recognizePressedOK() {
				// Every level from 0 to _maxSpellLevel was filled in buildContent, so no lookup
				// here returns null. Empty lists become null to match debitSpell.
				for (byte i = 0; i <= _maxSpellLevel; i++) {
					final Byte key = new Byte(i);
					final ArrayList<String> spells = _known.get(key);
					if (spells.isEmpty())
						_known.put(key, null);
				}

				// Only the known spells change; the table still shows the memorized map, which
				// changes on the next rest.
				_spellsKnown = _known;
				updateSpellsMemorized();
			}
		}
	}

	@Deprecated
	public HashMap<Byte, ArrayList<String>> getSpellsKnown() {
		return _spellsKnown;
	}

	@Deprecated
	public HashMap<Byte, ArrayList<String>> getSpellsMemorized() {
		return _spellsMemorized;
	}

	@Deprecated
	public void setSpellsKnown(HashMap<Byte, ArrayList<String>> spellsKnown) {
		_spellsKnown = spellsKnown;
	}

	@Deprecated
	public void setSpellsMemorized(
			HashMap<Byte, ArrayList<String>> spellsMemorized) {
		_spellsMemorized = spellsMemorized;
	}

	@Override
	public void importSpellsKnown(ImportedSpell[] spells) {
		// Freeform casters reject imports of both known and memorized spells by throwing.
		throw new UnsupportedOperationException("freeform doesn't import spells");
	}
	
	@Override
	public void importSpellsMemorized(ImportedSpell[] spells) {
		throw new UnsupportedOperationException("freeform doesn't import spells");
	}
	
	
	/**
	 * Returns null.
	 */
	@Override
	public Map getAllSpellGroups() {
		return null;
	}
	
	/**
	 * Does nothing.
	 */
	@Override
	public void setCurrentSpellsWithLevels(Map<String,String[]> spells){
		
	}

	public void refreshUniverse() {
		// Fetched once from the template and reused until rebuildUniverse clears it.
		if (_universe == null)
			_universe = accessTemplate().accessUniverse();
	}

	public void rebuildUniverse() {
		// Replays additions before removals on a fresh universe, so a name recorded in both lists
		// ends up removed.
		_universe = null;
		refreshUniverse();
		if (_spellsAddedByFeatures != null) {
			for (String spell: _spellsAddedByFeatures) {
				_universe.addSpell(spell);
			}
		}
		if (_spellsRemovedByFeatures != null) {
			for (String spell: _spellsRemovedByFeatures) {
				_universe.removeSpell(spell);
			}
		}
	}
	
	@Override
	public void addToSpells(String spellName) {
		refreshUniverse();
		// Names are recorded once each, but the universe is updated on every call.
		if (_spellsAddedByFeatures == null)
			_spellsAddedByFeatures = new ArrayList<String>();
		if (!_spellsAddedByFeatures.contains(spellName)) {
			_spellsAddedByFeatures.add(spellName);
		}
		_universe.addSpell(spellName);
	}

	@Override
	public void removeFromSpells(String spellName) {
		refreshUniverse();
		if (_spellsRemovedByFeatures == null)
			_spellsRemovedByFeatures = new ArrayList<String>();
		// Names are recorded once each, so rebuildUniverse can replay the removal after fetching a
		// new universe.
		if (!_spellsRemovedByFeatures.contains(spellName)) {
			_spellsRemovedByFeatures.add(spellName);
		}
		_universe.removeSpell(spellName);
	}
}
