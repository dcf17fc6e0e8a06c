/*
 * Fans one creature target out to the triggers behind a creature menu. Each trigger added through
 * addTrigger or addTriggerCheckBox is registered as a listener and returned as a menu item built
 * from its action. assignTarget then passes the same target set to every listener.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;
import com.calsatro.d20.common.target.TargetsMultipleCreatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public abstract class Menu_Creature_Abstract implements TargetsMultipleCreatures {
   private final AbstractApp _app;
   /**
    * Duplicates are allowed; a trigger added twice receives each target twice.
    */
   private final ArrayList<TargetsMultipleCreatures> _targetListeners;
   
   public Menu_Creature_Abstract(final AbstractApp app){
      _app = app;
      _targetListeners = new ArrayList<TargetsMultipleCreatures>();
   }
   
   protected final AbstractApp accessApp() {
      return _app;
   }
   
   protected final void addListener(final TargetsMultipleCreatures tmc) {
      _targetListeners.add(tmc);
   }

   /**
    * Removes every registration of the listener.
    */
   protected final void removeListener(final TargetsMultipleCreatures tmc) {
      while (_targetListeners.remove(tmc)) {
         // a listener may have been added more than once
      }
   }
   
   /**
    * Uses the app's current selection unless the given creature is outside it, in which case that
    * creature alone becomes the target; a null creature keeps the selection.
    */
   public final void assignTarget(final AbstractCreatureInPlay ctr) {
      List<AbstractCreatureInPlay> creatures
         = _app.accessSelectedCreatures()
               .accessSelectedCreatures(_app.accessGame());
      
      if(null != ctr && !creatures.contains(ctr))
         creatures = Collections.singletonList(ctr);

      assignTarget(new Target_MultipleCreatureInPlay(creatures));
   }
   
   @Override
   public final void assignTarget(final Target_MultipleCreatureInPlay target) {
      // Every listener gets the same target object.
      for(TargetsMultipleCreatures tmc : _targetListeners)
         tmc.assignTarget(target);
   }
   
   public final JMenuItem addTrigger(final CreatureTrigger_Abstract trigger) {
      addListener(trigger);
      return D20LF.Mn.menuItem(trigger.spawnAction());
   }
   
   /**
    * Registers the trigger just as addTrigger does, but returns a check box item.
    */
   public JCheckBoxMenuItem addTriggerCheckBox(final CreatureTrigger_Abstract trigger) {
      addListener(trigger);
      return D20LF.Mn.menuCheckBoxItem(trigger.spawnAction());
   }
   
   public JCheckBoxMenuItem addTriggerCheckBox(final CreatureTrigger_Abstract trigger, final ImageIcon icon) {
	  addListener(trigger);
      return D20LF.Mn.menuCheckBoxItem(trigger.spawnAction(), icon);
   }
}
