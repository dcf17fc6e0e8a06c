/*
 * Abstract base for a creature's spell-casting capability. Subclasses supply slot debiting,
 * resting, importing and the spell tab content, while this class holds the template and shared
 * static helpers. The static declareAvailableSpells pair groups a spell array by level into lists
 * of SpellBeingCast keyed by byte level. The highest level comes from the rules, or 9 when the
 * rules give none. removeSpellFromArray drops one name from a name array. The public
 * setCurrentSpellsWithLevels routes to setCurrectSpellsWithLevels, which does nothing unless a
 * subclass overrides it.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.game.spell.SpellMalformedException;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CreatureCapability_SpellCaster
      extends CreatureCapability
{
   private static final long serialVersionUID = -8134581378291075057L;

	protected static final String DELIM = "|";

	protected static final String SUB_DELIM = ";";

	protected static final String NO_SPELL_TOKEN = "~";

   /**
    * Transient, so it is null after deserialization until assignTemplate is called again.
    */
   protected transient CreatureCapabilityTemplate_SpellCaster _template;

   private static byte _maxSpellLevel = 9;

   public void assignTemplate(CreatureCapabilityTemplate_SpellCaster casterCap) {
      this._template = casterCap;
   }

   public CreatureCapabilityTemplate_SpellCaster accessTemplate() { return this._template; }

   public abstract TabbedStackContent buildContent_Spell(AbstractApp paramAbstractApp, SpellBeingCastListener paramSpellBeingCastListener, boolean paramBoolean);

   public abstract boolean debitSpell(GenericSpell paramGenericSpell, int paramInt, Object paramObject);

   public abstract boolean debitSpell(GenericSpell paramGenericSpell, Object paramObject);

   public abstract boolean alterSpellSlot(int paramInt1, int paramInt2);

   /**
    * Subclasses that track counts override this; the base answers -127 for every level.
    */
   public int countSpellsRemaining(byte levelAt) {
      return -127;
   }

   public abstract LinkedHashMap declareAvailableSpells();

   public abstract void rest();

   /**
    * The modifier to the caster level of the class, as given by the creature's equipment; 0 when
    * the capability is not tied to a creature's class.
    */
   public int getCasterLevelMod() {
      GenericCreatureClass creatureClass = getCreatureClass();
      if (null == creatureClass || null == creatureClass.getCreature())
         return 0;
      return creatureClass.getCreature().getSpellCasterLevelModifierForClass(creatureClass.getName());
   }

   /**
    * Returns a new array one shorter, without the first entry that matches case-insensitively;
    * later duplicates stay. For example, removing "b" from {"A","B","C"} matches at i=1, copies
    * index 0 and then the one element after it, giving {"A","C"}. A null entry never matches. When
    * nothing matches, a severe message is logged and the same array instance is returned.
    */
   public static String[] removeSpellFromArray(String[] spellsOriginal, String spellToRemove)
   {
      for (int i = 0; i < spellsOriginal.length; i++) {
         String testName = spellsOriginal[i];
         if (spellToRemove.equalsIgnoreCase(testName))
         {
            String[] spells = new String[spellsOriginal.length - 1];

            // The two copies cover the part before and the part after i, so a match at either end
            // needs only one of them.
            if (i > 0) System.arraycopy(spellsOriginal, 0, spells, 0, i);
            if (i < spellsOriginal.length - 1) System.arraycopy(spellsOriginal, i + 1, spells, i, spellsOriginal
                  .length - i - 1);

            return spells;
         }
      }

      LoggingManager.severe(CreatureCapability_SpellCaster.class, "Failed to remove nonexistent spell: " + spellToRemove);
      return spellsOriginal;
   }

	/**
	 * Same as the three-argument form, up to the rules' highest spell level (9 when the rules give
	 * none).
	 */
	public static LinkedHashMap declareAvailableSpells(String casterName, GenericSpell[] spells) {
		byte maxSpellLevel = 9;
		try {
			// A field that is missing or is not a Byte throws, and the catch below keeps 9.
			maxSpellLevel = (Byte) Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
		} catch (Exception e) {
			// rules without spell levels: the default stays
		}
		return declareAvailableSpells(casterName, spells, maxSpellLevel);
	}

	/**
	 * The map holds levels 0 to maxSpellLevel in ascending insertion order. A level with no spells
	 * in spawnLevelList gets no key, so callers must not assume every level is present.
	 */
	public static LinkedHashMap declareAvailableSpells(String casterName, GenericSpell[] spells, byte maxSpellLevel) {
		LinkedHashMap map = new LinkedHashMap();
		SpellUniverse universe = new SpellUniverse(spells);
		Map memorized = universe.spawnLevelList();
		for (int l = 0; l <= maxSpellLevel; l++) {
			int level = l;
			// The int is boxed to Integer here, so the lookup only matches Integer keys, while the
			// result map below is keyed by Byte.
			if (memorized.containsKey(level)) {
				ArrayList spellsPerLevel = new ArrayList();
				for (Iterator i = ((Collection) memorized.get(level)).iterator(); i.hasNext(); ) {
					Object o = i.next();
					if ((o instanceof GenericSpell)) {
						spellsPerLevel.add(new SpellBeingCast(casterName, (GenericSpell) o));
					} else
						try {
							// Any entry that is not a GenericSpell is cast to String and wrapped
							// as a new GenericSpell with the byte 1. A malformed name is logged
							// and skipped, and any other type throws ClassCastException.
							spellsPerLevel.add(new SpellBeingCast(casterName, new GenericSpell((String) o, (byte) 1)));
						} catch (SpellMalformedException sme) {
							LoggingManager.warn(CreatureCapability_SpellCaster.class, sme.getMessage());
						}
				}
				map.put(Byte.valueOf((byte) level), spellsPerLevel);
			}
		}
		return map;
	}

   public abstract void importSpellsKnown(ImportedSpell[] paramArrayOfImportedSpell);

   public abstract void importSpellsMemorized(ImportedSpell[] paramArrayOfImportedSpell);

   public void importSpellsDomain(Map spells)
   {
   }

	public abstract Map getAllSpellGroups();

	/**
	 * Replaces the caster's current spells with the given names by level. By default this hands
	 * them to setCurrectSpellsWithLevels, which most casters implement.
	 */
	public void setCurrentSpellsWithLevels(Map<String, String[]> spellsByLevel) {
		setCurrectSpellsWithLevels(spellsByLevel);
	}

	/**
	 * The casters' own form of setCurrentSpellsWithLevels; a caster that takes no spell lists
	 * ignores them.
	 */
	public void setCurrectSpellsWithLevels(Map<String, String[]> spellsByLevel) {
	}

	public abstract void addToSpells(String spell);

	public abstract void removeFromSpells(String spell);
}
