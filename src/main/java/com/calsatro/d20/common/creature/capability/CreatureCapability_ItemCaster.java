/*
 * Models an item as a spell caster that keeps two maps from spell level to spell names: the spells
 * it knows and the spells it has ready to cast. debitSpell consumes ready spells, rest() rebuilds
 * the ready map from the known map, and addToSpells/removeFromSpells edit both maps at once. The
 * inner console shows the ready spells in a table, and its editor dialog replaces the known map
 * when OK is pressed. An empty level is stored as a null list, so every reader here skips null
 * entries.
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

public class CreatureCapability_ItemCaster extends CreatureCapability_SpellCaster {
   public static final String CASTER_NAME = "Item";
   /**
    * Known spells by level; a level with no spells maps to null rather than to an empty list.
    */
   private HashMap<Byte, ArrayList<String>> _spellsKnown = new HashMap<>();
   /**
    * Ready spells by level: debitSpell removes from it, rest() rebuilds it from the known map, and
    * the console table displays it.
    */
   private HashMap<Byte, ArrayList<String>> _spellsMemorized = new HashMap<>();
   /**
    * Static, so every instance shares it and each construction overwrites it; it bounds the level
    * loops in the console and the editor.
    */
   private static byte _maxSpellLevel = 9;
   private static byte _maxClassLevel = 20;

   public CreatureCapability_ItemCaster() {
      try {
         // If the rule lookup or the Byte cast throws, the trace is printed and the previous
         // static values (at first 9 and 20) stay in force.
         _maxSpellLevel = (Byte) Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
         _maxClassLevel = (Byte) Rules.getInstance().getFieldValue("Rules.CreatureClass.MAX_CLASS_LEVEL");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public TabbedStackContent buildContent_Spell(AbstractApp app, SpellBeingCastListener listener, boolean editable) {
      // The console is an inner class, so it reads and replaces this capability's maps directly.
      ItemSpellConsole console = new ItemSpellConsole(app, listener);
      return console.buildContent(CASTER_NAME, editable);
   }

   /**
    * An item's spells have no cost beyond the spell itself.
    */
   @Override
   public boolean debitSpell(GenericSpell spell, int cost, Object metadata) {
      // The cost is ignored and the call goes to the two-argument overload.
      return debitSpell(spell, metadata);
   }

   /**
    * An item has no spell slots to alter.
    */
   @Override
   public boolean alterSpellSlot(int value, int level) {
      return false;
   }

   @Override
   public boolean debitSpell(GenericSpell spell, Object metadata) {
      byte level = spell.accessLevel();
      String spellName = spell.accessName();
      // A null list means nothing is ready at this level, whether the key was never set or the
      // level was emptied earlier.
      ArrayList<String> spellsAtLevel = _spellsMemorized.get(Byte.valueOf(level));
      if (null == spellsAtLevel) {
         LoggingManager.warn(CreatureCapability_ItemCaster.class, "Unexpected null for spell: " + spellName + " at level: " + level);
         return false;
      } else if (spellsAtLevel.remove(spellName)) {
         if (spellsAtLevel.isEmpty()) {
            // The emptied level keeps its key but maps to null, which declareAvailableSpells and
            // the console both skip.
            _spellsMemorized.put(Byte.valueOf(level), null);
         }

         return true;
      }

      LoggingManager.warn(CreatureCapability_ItemCaster.class, "Unexpected spell: " + spellName + " not found at level: " + level);
      return false;
   }

   @Override
   public LinkedHashMap<Byte, ArrayList<SpellBeingCast>> declareAvailableSpells() {
      // Sorting the keys makes the LinkedHashMap iterate by ascending level: keys {3, 0, 1→null}
      // give 0 then 3.
      ArrayList<Byte> levels = new ArrayList<>(this._spellsMemorized.keySet());
      Collections.sort(levels);
      LinkedHashMap<Byte, ArrayList<SpellBeingCast>> spells = new LinkedHashMap<>();
      for (Byte level : levels) {
         ArrayList<String> spellNames = this._spellsMemorized.get(level);
         if (null != spellNames) {
            byte levelPrim = level.byteValue();
            ArrayList<SpellBeingCast> spellsAtThisLevel = new ArrayList<SpellBeingCast>();
            for (String spellName : spellNames) {
               try {
                  spellsAtThisLevel.add(new SpellBeingCast(CASTER_NAME, new GenericSpell(spellName, levelPrim)));
               } catch (SpellMalformedException sme) {
                  // A malformed spell is logged and left out, but its level is still added,
                  // possibly with an empty list.
                  LoggingManager.warn(CreatureCapability_ItemCaster.class, "Malformed spell", sme);
               }
            }

            spells.put(level, spellsAtThisLevel);
         }
      }

      return spells;
   }

   @Override
   public void rest() {
      // Restores the ready map from the known map, so spells used since the last rest become
      // available again.
      this._spellsMemorized = (HashMap) ObjectLibrary.deepCloneUsingSerialization(this._spellsKnown);
   }


   /**
    * Registers itself as the table's activation listener so that clicking a ready spell reaches
    * the cast listener.
    */
   private class ItemSpellConsole extends SpellCasterConsole implements SpellActivationListener {
      private final AbstractApp<?> _app;
      private GenericSpellTable _tableSpellsMemorized;

      private ItemSpellConsole(final AbstractApp<?> app, final SpellBeingCastListener listener) {
         super(listener);
         this._app = app;
      }

      @Override
      protected JComponent buildContent() {
         // The table must exist before updateSpellsMemorized runs, because that method writes
         // straight into it.
         _tableSpellsMemorized = new GenericSpellTable();
         _tableSpellsMemorized.setSpellActivationListener(this);
         updateSpellsMemorized();
         JPanel area = PanelFactory.newClearPanel();
         area.add(LAF.Area.sPane(_tableSpellsMemorized, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
         return area;
      }

      private void updateSpellsMemorized() {
         ArrayList<GenericSpell> spells = new ArrayList<>();
         // Walks levels 0 through the rule maximum in order, so the table lists spells grouped by
         // ascending level, and keys above the maximum are not shown.
         for (byte l = 0; l <= CreatureCapability_ItemCaster._maxSpellLevel; l++) {
            ArrayList<String> spellsForLevel = CreatureCapability_ItemCaster.this._spellsMemorized.get(new Byte(l));
            if (null != spellsForLevel) {
               for (String spellName : spellsForLevel) {
                  try {
                     spells.add(new GenericSpell(spellName, l));
                  } catch (SpellMalformedException sme) {
                     LoggingManager.warn(ItemSpellConsole.class, "Unnable to create spell", sme);
                  }
               }
            }
         }

         this._tableSpellsMemorized.assignSpells(spells.<GenericSpell>toArray(new GenericSpell[spells.size()]));
      }

      @Override
      protected void recognizeEdit() {
         new SpellEditor().showDialog(this._tableSpellsMemorized);
      }

      @Override
      protected void recognizeRest() {
         // Resting only runs when the known map has at least one key; otherwise an info message
         // points the user to EDIT.
         if (CreatureCapability_ItemCaster.this._spellsKnown.size() > 0) {
            CreatureCapability_ItemCaster.this.rest();
            updateSpellsMemorized();
         } else {
            D20LF.Dlg.showInfo(this._tableSpellsMemorized, "This class does not have any spells memorized.  Click EDIT first");
         }
      }

      /**
       * Lists the item's known spells by level.
       */
      @Override
      protected void recognizeSpellList() {
         StringBuilder msg = new StringBuilder();
         // Builds one line per non-empty known level, for example "Level 1: light, sleep".
         for (byte l = 0; l <= CreatureCapability_ItemCaster._maxSpellLevel; l++) {
            ArrayList<String> spells = CreatureCapability_ItemCaster.this._spellsKnown.get(Byte.valueOf(l));
            if (null != spells && !spells.isEmpty()) {
               msg.append("Level ").append(l).append(": ").append(String.join(", ", spells)).append('\n');
            }
         }
         D20LF.Dlg.showInfo(this._tableSpellsMemorized, msg.length() == 0 ? "This item has no spells.  Click EDIT first" : msg.toString());
      }

      @Override
      public void recognizeSpellActivated(GenericSpell spell) {
         // The caster name passed here is null, whereas declareAvailableSpells labels each entry
         // with CASTER_NAME.
         this._listener.recognizeSpellBeingCast(new SpellBeingCast(null, spell));
      }


      /**
       * Edits a separate map taken from the known map; nothing reaches the capability until OK is
       * pressed.
       */
      private class SpellEditor extends D20OKCancelReadyPanel implements SpellTemplateChosen {
         private HashMap<Byte, ArrayList<String>> _known;
         private JTabbedPane _tabs;

         private SpellEditor() {
            buildContent();
            setResizable(true);
            setHovering(true);
         }

         private void buildContent() {
            this._known = (HashMap) ObjectLibrary.deepCloneUsingSerialization(CreatureCapability_ItemCaster.this._spellsKnown);
            this._tabs = D20LF.Spcl.tabs();
            // Every level from 0 to the maximum gets a non-null list and a tab titled with its
            // number, so tab index equals spell level.
            for (byte i = 0; i <= CreatureCapability_ItemCaster._maxSpellLevel; i++) {
               Byte key = Byte.valueOf(i);
               ArrayList<String> spells = this._known.get(key);
               if (null == spells) {
                  spells = new ArrayList<String>();
                  this._known.put(key, spells);
               }

               SpellsKnownTable known = new SpellsKnownTable(spells);
               this._tabs.addTab(Integer.toString(i), known);
            }

            setLayout(new GridLayout(1, 2, 2, 0));
            add(new AllSpellsTable(ItemSpellConsole.this._app, this));
            add(this._tabs);
            setPreferredSize(new Dimension(600, 300));
         }

         @Override
         public String getTitle() {
            return "Spell Editor";
         }

         /**
          * The chosen template goes into the table of whichever tab is selected, so the selected
          * tab decides the spell's level.
          */
         @Override
         public void recognizeSpellTemplateChosen(SpellTemplate spell) {
            ((SpellsKnownTable) this._tabs.getSelectedComponent()).addSpell(spell);
         }

         @Override
         protected void recognizePressedOK() {
            // Turns each empty level back into null, matching the convention the rest of the class
            // reads.
            for (byte i = 0; i <= CreatureCapability_ItemCaster._maxSpellLevel; i++) {
               Byte key = new Byte(i);
               ArrayList<String> spells = this._known.get(key);
               if (spells.isEmpty()) {
                  this._known.put(key, null);
               }
            }

            // Only the known map is replaced; the ready map and the table built from it keep their
            // old spells until the next rest.
            CreatureCapability_ItemCaster.this._spellsKnown = this._known;
            ItemSpellConsole.this.updateSpellsMemorized();
         }
      }
   }

   /**
    * These accessors hand out and accept the live maps themselves, so changes made through them
    * affect debiting and resting directly.
    */
   @Deprecated
   public HashMap<Byte, ArrayList<String>> getSpellsKnown() {
      return this._spellsKnown;
   }

   @Deprecated
   public HashMap<Byte, ArrayList<String>> getSpellsMemorized() {
      return this._spellsMemorized;
   }

   @Deprecated
   public void setSpellsKnown(HashMap<Byte, ArrayList<String>> spellsKnown) {
      this._spellsKnown = spellsKnown;
   }

   @Deprecated
   public void setSpellsMemorized(HashMap<Byte, ArrayList<String>> spellsMemorized) {
      this._spellsMemorized = spellsMemorized;
   }

   /**
    * An item casts at its own level; no class modifies it.
    */
   @Override
   public int getCasterLevelMod() {
      return 0;
   }

   /**
    * Items reject spell imports with UnsupportedOperationException, for both known and ready
    * spells.
    */
   @Override
   public void importSpellsKnown(ImportedSpell[] spells) {
      throw new UnsupportedOperationException("Item doesn't import spells");
   }

   @Override
   public void importSpellsMemorized(ImportedSpell[] spells) {
      throw new UnsupportedOperationException("Item doesn't import spells");
   }

   @Override
   public Map getAllSpellGroups() {

      return null;
   }

   @Override
   public void setCurrectSpellsWithLevels(Map<String, String[]> hashMap) {

   }

   /**
    * A spell given by name alone is known (and ready) at level 0 unless the item already knows
    * it; the levels of an item only group its spells.
    */
   @Override
   public void addToSpells(String spell) {
      // The duplicate check trims and ignores case across all levels, so " Light " is skipped if
      // "light" is known at level 3; otherwise "  Magic Missile " is stored as "magic missile" at
      // level 0 in both maps.
      if (null == spell || spell.trim().isEmpty() || null != findLevel(_spellsKnown, spell))
         return;
      String name = spell.trim().toLowerCase();
      add(_spellsKnown, name);
      add(_spellsMemorized, name);
   }

   /**
    * Forgets the spell at every level, known and ready alike.
    */
   @Override
   public void removeFromSpells(String spell) {
      if (null == spell)
         return;
      // Matching ignores case, and a level emptied by the removal becomes null in each map.
      remove(_spellsKnown, spell.trim());
      remove(_spellsMemorized, spell.trim());
   }

   /**
    * Returns the key of the first level found to hold the name, compared trimmed and
    * case-insensitively, or null if no level does; HashMap iteration order decides which level
    * wins if several match.
    */
   private static Byte findLevel(HashMap<Byte, ArrayList<String>> spells, String name) {
      for (Map.Entry<Byte, ArrayList<String>> entry : spells.entrySet()) {
         if (null == entry.getValue())
            continue;
         for (String known : entry.getValue()) {
            if (known.equalsIgnoreCase(name.trim()))
               return entry.getKey();
         }
      }
      return null;
   }

   /**
    * Always files under level 0, creating the list when the key is missing or maps to null; it
    * does not check for duplicates, which is left to addToSpells.
    */
   private static void add(HashMap<Byte, ArrayList<String>> spells, String name) {
      ArrayList<String> atLevel = spells.get(Byte.valueOf((byte) 0));
      if (null == atLevel) {
         atLevel = new ArrayList<String>();
         spells.put(Byte.valueOf((byte) 0), atLevel);
      }
      atLevel.add(name);
   }

   private static void remove(HashMap<Byte, ArrayList<String>> spells, String name) {
      // setValue on an entry during iteration changes no keys, so the loop over entrySet continues
      // unaffected.
      for (Map.Entry<Byte, ArrayList<String>> entry : spells.entrySet()) {
         ArrayList<String> atLevel = entry.getValue();
         if (null == atLevel)
            continue;
         atLevel.removeIf(known -> known.equalsIgnoreCase(name));
         // empty levels are kept as null, as debitSpell does
         if (atLevel.isEmpty())
            entry.setValue(null);
      }
   }
}
