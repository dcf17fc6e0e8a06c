/*
 * Builds the "Save" menu, with one item per saving throw that the current game system's rules
 * define. initialize first selects the app's game system, then reads the save names and ids into
 * static arrays that every trigger reads. Triggering an item rolls that save for each selected
 * creature and passes it to the app's saving-throw listener.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import javax.swing.JMenu;
import javax.swing.KeyStroke;

public final class Menu_Creature_SaveOrCheck extends Menu_Creature_Abstract {
   private JMenu _menu;
   /**
    * Static and overwritten by each initialize call, so all menus share the last game system's
    * save names and ids.
    */
   private static String[] NAMES = new String[0];
   private static byte[] IDS = new byte[0];
   private String _gs;

   public Menu_Creature_SaveOrCheck(final AbstractApp app) {
      super(app);
      this._gs = app.accessGameSystem();
   }

   public JMenu accessMenu() {
      return this._menu;
   }

   public void initialize() {
      AbstractApp app = accessApp();

      // The system must be set before the field reads so that NAMES and IDS come from this app's
      // game system.
      Rules.getInstance().setSystem(this._gs);
      try {
         NAMES = ((String[]) Rules.getInstance().getFieldValue("Rules.Save.NAMES"));
         IDS = ((byte[]) Rules.getInstance().getFieldValue("Rules.Save.IDS"));
      } catch (Exception e) {
         e.printStackTrace();
      }

      // A trigger whose construction throws leaves its slot in the array null.
      CreatureTrigger_Save[] saveTriggers = new CreatureTrigger_Save[NAMES.length];
      for (int i = 0; i < NAMES.length; i++) {
         try {
            saveTriggers[i] = new CreatureTrigger_Save(app, IDS[i]);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      this._menu = D20LF.Mn.menu("Save");

      for (byte id = 0; id < saveTriggers.length; id = (byte) (id + 1)) {
         CreatureTrigger_Save trigger = saveTriggers[id];

         removeListener(trigger);
         addListener(trigger);

         this._menu.add(D20LF.Mn.menuItem(trigger.spawnAction()));
      }
   }

   private static class CreatureTrigger_Save extends CreatureTrigger_Abstract {
      private final byte _id;

      private CreatureTrigger_Save(final AbstractApp app, final byte id) throws Exception {
         // The label is found by indexing NAMES with the save id, so each value in IDS must also
         // be a valid position in NAMES; the hotkey also comes from the rules for that id.
         super(Menu_Creature_SaveOrCheck.NAMES[id], (KeyStroke) Rules.getInstance().invokeMethod("Rules.Save.getHotKey", new Object[]{Byte.valueOf(id)}), app);
         this._id = id;

         assignMaxTargetsToCeiling();
      }

      @Override
      protected void trigger(final AbstractCreatureInPlay[] sourceCreatures) {
         AbstractApp app = accessApp();
         String owner = app.accessUsername();

         for (int i = 0; i < sourceCreatures.length; i++) {
            AbstractCreatureInPlay creature = sourceCreatures[i];

            // Any creature not actionable by the current user aborts the loop with an exception,
            // after the saves of the earlier creatures have already been sent.
            if (!(creature.isActionable(owner))) {
               throw new IllegalStateException("creature must be actionable");
            }
            String fullName = "";
            try {
               // If the name lookup fails, the save is still rolled under an empty name.
               fullName = (String) Rules.getInstance().invokeMethod("Rules.Save.getFullName", new Object[]{Byte.valueOf(_id)});
            } catch (Exception e) {
               e.printStackTrace();
            }
            // The save bonus comes from the creature's template for this save id.
            SavingThrow save = new SavingThrow(fullName, creature.getTemplate().getSave(this._id));
            app.useAsSavingThrowListener(creature).recognizeSavingThrow(save);
         }
      }
   }
}
