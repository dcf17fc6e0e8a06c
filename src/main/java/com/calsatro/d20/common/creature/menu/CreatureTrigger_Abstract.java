/*
 * Base for commands that act on selected creatures. A trigger may register itself with the app as
 * a key trigger, and it produces a menu action carrying its name, key and accelerator. It receives
 * its target set from a menu through assignTarget. When fired, it reads the targeted creatures and
 * enforces the minimum and maximum count, which both default to 1. It then drops creatures the
 * current user may not command, reports partial or total refusal as system messages, and hands the
 * remaining creatures to the subclass's trigger(array).
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.event.KeyTriggerAction;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.CustomJMenuItem;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;
import com.calsatro.d20.common.target.TargetsMultipleCreatures;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public abstract class CreatureTrigger_Abstract extends AbstractKeyTrigger implements TargetsMultipleCreatures {
   private AbstractApp _app;
   private String _name;
   /**
    * Null until assignTarget is called; trigger() only logs an error in that case.
    */
   private Target_MultipleCreatureInPlay _target;
   private int _minTargets;
   private int _maxTargets;
   
   /**
    * Accelerator marked on the spawned action; null means spawnAction adds none.
    */
   private KeyStroke _accelerator;
   
   /**
    * Delegates with ctrl false, so the key has no modifiers.
    */
   public CreatureTrigger_Abstract(final String name, final char key, final AbstractApp app){
      this(name, key, app, false);
   }
   
   public CreatureTrigger_Abstract(final String name, final char key, final AbstractApp app, final boolean onAlt, final boolean onCtrl, final boolean onShift) {
      super(key, onAlt, onCtrl, onShift);
      // Char-based keys always register with the app.
      initialize(name, app, true);
   }

   public CreatureTrigger_Abstract(final String name, final char key, final AbstractApp app, final boolean onCtrl) {
      this(name, key, app, false, onCtrl, false);
   }
   
   public CreatureTrigger_Abstract(final String name, final KeyStroke key, final AbstractApp app) {
      super(key);
      // initialize resets the accelerator to null, so it must be set afterwards; the same stroke
      // then serves as both trigger key and accelerator.
      initialize(name, app, true);
      _accelerator = key;
   }
   
   public CreatureTrigger_Abstract(final String name, final int code, final AbstractApp app) {
      super(code);
      // A code of -1 means no key: the trigger is not registered, and spawnAction also builds its
      // action unbound.
      initialize(name, app, code != -1);
   }
   
   public CreatureTrigger_Abstract(final String name, final AbstractApp app) {
      // Menu-only trigger with no key binding.
      this(name, -1, app);
   }
   
   private void initialize(final String name, final AbstractApp app, boolean bind) {
      if(bind)
    	 app.registerKeyTrigger(this);
      
      _app = app;
      _name = name;
      // The default range is exactly one creature; subclasses widen it with assignMinTargets and
      // assignMaxTargets.
      _minTargets = 1;
      _maxTargets = 1;
      _accelerator = null;
   }

   /**
    * Converts the char to a KeyStroke and defers to that overload, so the Mac rule applies here
    * too.
    */
   public final void overrideAccelerator(final char key) {
      overrideAccelerator(KeyStroke.getKeyStroke(key));
   }
   
   public final void overrideAccelerator(final KeyStroke key) {
      // Accelerators are left untouched on Mac
      if(!MacHandler.isMac())
         _accelerator = key;
   }
   
   public final KeyTriggerAction spawnAction() {
      // Same rule as the int constructor: only a code other than -1 binds the action to its key.
      boolean bind = getCode() != -1;
      KeyTriggerAction action = new KeyTriggerAction(_name, getKey(), this, bind);
      if(null != _accelerator)
         CustomJMenuItem.mark(action, _accelerator);
      return action;
   }
   
   protected final AbstractApp accessApp() {
      return _app;
   }
   
   protected final Target_MultipleCreatureInPlay accessTarget() {
      return _target;
   }
   
   @Override
   public final void assignTarget(final Target_MultipleCreatureInPlay target) {
      this._target = target;
   }
   
   protected void showGump(final D20PopupGump gump) {
      // Popups open over the map view, positioned at the centre of the map console's generic map
      // view.
      gump.showWindow(_app, accessSource(), accessCenterOfSource());
   }

    private Point accessCenterOfSource() {
        GenericMapView mapView = _app.accessMapConsoleView().accessGenericMapView();
        Point locationOnScreen = mapView.getLocationOnScreen();
        Dimension size = mapView.getSize();
        // Centre in screen coordinates, e.g. a view at (100,50) sized 800x600 gives (500,350).
        return new Point(locationOnScreen.x+size.width/2, locationOnScreen.y+size.height/2);
    }

   protected JComponent accessSource() {
      return _app.accessMapView();
   }
   
   public void assignMinTargets(final int min) {
      _minTargets = min;
   }
   
   public void assignMaxTargets(final int max) {
      _maxTargets = max;
   }
   
   public void assignMaxTargetsToCeiling() {
      // Removes the upper limit, so any number of selected creatures passes the count check.
      assignMaxTargets(Integer.MAX_VALUE);
   }

   private AbstractCreatureInPlay[]
   		screenOutCreaturesNotActionable(AbstractCreatureInPlay[] selected) {

	   ArrayList<AbstractCreatureInPlay> survivors =
			   new ArrayList<AbstractCreatureInPlay>(selected.length);
	   // Actionability is judged against the app's username, and the selection order is kept.
	   String owner = _app.accessUsername();
	   for(int i=0; i<selected.length; i++){
		   if(selected[i].isActionable(owner))
			   survivors.add(selected[i]);
	   }

	   return survivors.toArray(new AbstractCreatureInPlay[survivors.size()]);
   }

   @Override
   protected final void trigger() {
      AbstractApp app = accessApp();
      Target_MultipleCreatureInPlay sourceCreatures = accessTarget();
      if(null != sourceCreatures) {
         AbstractCreatureInPlay[]
         		selected = sourceCreatures.accessTargets(app);
         // Only allow multiple selection when the action can belong to more than one creature
         
         int numSelected = selected.length;
         // Count limits are checked on the raw selection, before creatures the user cannot command
         // are dropped; e.g. with max 1, two selected creatures are rejected even if only one
         // obeys.
         if(numSelected < _minTargets)
            app.displaySystemMessage("Select at least "+_minTargets+" Creature(s).");
         else if(numSelected > _maxTargets)
            app.displaySystemMessage("Select at most "+_maxTargets+" Creature(s).");
         else{
        	 AbstractCreatureInPlay[]
			     actionable = screenOutCreaturesNotActionable(selected);
        	 
        	 int numNotActionable = selected.length - actionable.length;
        	 boolean hasActionable = actionable.length > 0;
        	 // A partial refusal only warns, and the obeying creatures still act.
        	 if(numNotActionable > 0 && hasActionable)
        		 app.displaySystemMessage("Not all Creatures selected obey that command.");
        	 
        	 // The subclass runs if any creature obeys, or with an empty array when nothing was
        	 // selected and the minimum is zero: min 0 with none selected gives numNotActionable
        	 // 0, so trigger gets an empty array. If every selected creature refuses, only the
        	 // refusal message shows.
        	 if(hasActionable || (numNotActionable == 0 && _minTargets == 0))
        		 trigger(actionable);
        	 else
        		 app.displaySystemMessage("You do not command this Creature.");
         }
      }
      else
    	 LoggingManager.severe(CreatureTrigger_Abstract.class, "target object null in trigger()");
   }
   
   /**
    * Receives only creatures the user commands, already within the count limits, possibly none
    * when the minimum is zero.
    */
   protected abstract void trigger(final AbstractCreatureInPlay[] targetedCreatures);
   
   /**
    * Copies the array into a new list of the same order, presized to its length.
    */
   public static ArrayList<AbstractCreatureInPlay> toList(AbstractCreatureInPlay[] targetedCreatures){
	   ArrayList<AbstractCreatureInPlay> creatures = new ArrayList<AbstractCreatureInPlay>(targetedCreatures.length);
	   for(int i=0; i<targetedCreatures.length; i++)
		   creatures.add(targetedCreatures[i]);
	   return creatures;
   }
}
