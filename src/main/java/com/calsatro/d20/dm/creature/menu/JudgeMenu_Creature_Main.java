/*
 * Builds the judge's right-click popup menu for creatures on the map and holds the triggers it
 * runs. initialize fills one shared JPopupMenu with action triggers and submenus, and accessMenu
 * assigns the clicked creature as the target before returning that same menu. Each trigger
 * receives the targeted creatures. It then opens an action card, clones the creatures beside their
 * originals, opens an edit or HTML view, or deletes them after a confirmation dialog. The two
 * static delete helpers share one teardown order: remove from maps and game, revalidate the
 * selection, notify that the population changed, then refresh the map view.
 */
package com.calsatro.d20.dm.creature.menu;

import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserBasicPanel;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Talk;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Abstract;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Action;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Common;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Rotate;
import com.calsatro.d20.common.creature.menu.Menu_Creature_SaveOrCheck;
import com.calsatro.d20.common.creature.view.CreatureViewManager;
import com.calsatro.d20.common.creature.view.CreatureViewWindow;
import com.calsatro.d20.common.extensions.web.manager.WebExtension;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.actioncard.HealActionCard;
import com.calsatro.d20.dm.actioncard.HurtActionCard;
import com.calsatro.d20.dm.actioncard.StatusActionCard;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.map.DMManyMapView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.teamdev.jxbrowser.os.Environment;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * One popup instance is built by initialize and reused for every creature; only the target
 * assigned in accessMenu changes between uses.
 */
public final class JudgeMenu_Creature_Main extends Menu_Creature_Abstract {
   private static final Logger lg = Logger.getLogger(JudgeMenu_Creature_Main.class);

   /**
    * Stays null until initialize runs, so accessMenu must not be called before initialize.
    */
   private JPopupMenu _menu;

   private Menu_Creature_Action _menuAction;

   private CreatureTrigger_CustomSheet _customSheet;

   public JudgeMenu_Creature_Main(DM app) {
      super(app);
   }

   /**
    * The order of the add calls is the order of the items on screen, and the separators split them
    * into groups: combat, damage and heal, editing, talk and location, then deletion.
    */
   public void initialize() {
      DM app = accessDM();

      _menu = new JPopupMenu();

      _menu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Attack(app)));
      _menu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_RepeatAttack(app)));

      _menu.add(buildMenu_SaveOrCheck(app));

      _menu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Skill(app)));
      _menu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Spell(app)));
      _menu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_ChooseFeature(app)));

      // The dice box item is left out entirely when Environment.isMac reports a Mac.
      if (!Environment.isMac())
          _menu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_DiceBox(app)));

      // The action submenu is handed this menu so it can be built against it; the returned object
      // is kept and its JMenu is added.
      _menuAction = Menu_Creature_Action.buildMenu_Action(app, this);
      _menu.add(_menuAction.getMenu());

      _menu.add(Menu_Creature_Rotate.buildMenu_Rotate(app, this));

      _menu.add(addTrigger(new CreatureTrigger_Status(app)));

      _menu.addSeparator();

      _menu.add(addTrigger(new CreatureTrigger_Damage(app)));
      _menu.add(addTrigger(new CreatureTrigger_Heal(app)));

      _menu.addSeparator();

      _menu.add(buildMenu_Alter(app));

      _menu.add(buildMenu_Rest(app));

      _menu.add(addTrigger(new CreatureTrigger_Clone()));

      _menu.add(addTrigger(new CreatureTrigger_Edit()));

      _customSheet = new CreatureTrigger_CustomSheet();
      _menu.add(addTrigger(_customSheet));

      _menu.add(buildMenu_Lights(app));

      _menu.addSeparator();

      _menu.add(addTrigger(new CreatureTrigger_Talk(app)));
      _menu.add(buildMenu_Location(app));

      _menu.addSeparator();

      _menu.add(addTrigger(new CreatureTrigger_Destroy(app)));
      _menu.add(addTrigger(new PassiveCreatureTrigger_Destroy(app)));
   }


   /**
    * The cast holds because the only constructor takes a DM.
    */
   private DM accessDM() {
      return (DM) accessApp();
   }

   /**
    * Of the submenu builders here, only this one calls initialize explicitly before reading the
    * submenu's JMenu.
    */
   private JMenu buildMenu_SaveOrCheck(DM app) {
      Menu_Creature_SaveOrCheck menuSaveOrCheck = new Menu_Creature_SaveOrCheck(app);
      menuSaveOrCheck.initialize();

      // Each submenu builder here registers its submenu through addListener before returning the
      // JMenu.
      addListener(menuSaveOrCheck);

      return menuSaveOrCheck.accessMenu();
   }

   private JMenu buildMenu_Alter(DM app) {
      JudgeMenu_Creature_Alter menuAlter = new JudgeMenu_Creature_Alter(app);
      addListener(menuAlter);

      return menuAlter.accessMenu();
   }

   private JMenu buildMenu_Rest(DM app) {
      JudgeMenu_Creature_Rest menuRest = new JudgeMenu_Creature_Rest(app);
      addListener(menuRest);

      return menuRest.accessMenu();
   }

   /**
    * The light submenu is itself a JMenu, so the object is returned directly instead of through
    * accessMenu.
    */
   private JMenu buildMenu_Lights(DM app) {
      JudgeMenu_Creature_Light menuLight = new JudgeMenu_Creature_Light(app);
      addListener(menuLight);

      return menuLight;
   }

   private JMenu buildMenu_Location(DM app) {
      JudgeMenu_Creature_Location menuLocation = new JudgeMenu_Creature_Location(app);
      addListener(menuLocation);

      return menuLocation.accessMenu();
   }

   /**
    * assignTarget runs first so that any trigger chosen from the returned popup acts on this
    * creature.
    */
   public JPopupMenu accessMenu(AbstractCreatureInPlay creature) {
      assignTarget(creature);
      return _menu;
   }


   /**
    * Opens a status action card for every targeted creature; assignMaxTargetsToCeiling lets it
    * accept a multi-creature selection.
    */
   public static class CreatureTrigger_Status extends CreatureTrigger_Abstract {
      public CreatureTrigger_Status(DM app) {
         super("Status", JudgeHotKeys.Creature.STATUS, app);

         assignMaxTargetsToCeiling();
      }

      @Override
      protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {

         DM dm = (DM) accessApp();


         // The array is copied into a list in the same order because the action card constructors
         // take a list; the capacity is the array length.
         ArrayList<AbstractCreatureInPlay> creatures = new ArrayList<AbstractCreatureInPlay>(sourceCreatures.length);
         for (AbstractCreatureInPlay sourceCreature : sourceCreatures) {
            creatures.add(sourceCreature);
         }

         StatusActionCard card = new StatusActionCard(dm, creatures);

         dm.demandCard(card);

      }
   }


   /**
    * Same flow as the status trigger, but opens a hurt card.
    */
   public static class CreatureTrigger_Damage extends CreatureTrigger_Abstract {
      public CreatureTrigger_Damage(DM app) {
         super("Damage", JudgeHotKeys.Creature.DAMAGE, app);

         assignMaxTargetsToCeiling();
      }

      @Override
      protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
         DM dm = (DM) accessApp();

         ArrayList<AbstractCreatureInPlay> creatures = new ArrayList<AbstractCreatureInPlay>(sourceCreatures.length);
         for (AbstractCreatureInPlay sourceCreature : sourceCreatures) {
            creatures.add(sourceCreature);
         }

         HurtActionCard card = new HurtActionCard(dm, creatures);

         // assignMini(null) is called before the card is demanded, so the card starts with no mini
         // assigned.
         card.assignMini(null);

         dm.demandCard(card);

      }
   }


   /**
    * Mirrors the damage trigger, opening a heal card with no mini assigned.
    */
   public static class CreatureTrigger_Heal extends CreatureTrigger_Abstract {
      public CreatureTrigger_Heal(DM app) {
         super("Heal", JudgeHotKeys.Creature.HEAL, app);

         assignMaxTargetsToCeiling();
      }

      @Override
      protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {

         DM dm = (DM) accessApp();

         ArrayList<AbstractCreatureInPlay> creatures = new ArrayList<AbstractCreatureInPlay>(sourceCreatures.length);
         for (AbstractCreatureInPlay sourceCreature : sourceCreatures) {
            creatures.add(sourceCreature);
         }

         HealActionCard card = new HealActionCard(dm, creatures);

         card.assignMini(null);

         dm.demandCard(card);

      }
   }

   /**
    * An inner (non-static) class, because its constructor and trigger call the outer menu's
    * accessDM.
    */
   private class CreatureTrigger_Clone extends CreatureTrigger_Abstract {

      private CreatureTrigger_Clone() {
         super("Clone", JudgeHotKeys.Creature.CLONE, accessDM());

         assignMaxTargetsToCeiling();
      }

      @Override
      protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
         DM app = accessDM();

         clone(app, toList(targetedCreatures));

         // The map is repainted once, after all clones have been placed.
         app.accessMapView().repaint();
      }

      /**
       * Elements are cast to CreatureInPlay, so the list must contain only that type or a
       * ClassCastException is thrown.
       */
      private void clone(DM app, List creatures) {
         GenericMapView mapView = app.accessMapView();
         DMMapModel map = (DMMapModel) mapView.accessMap();
         GameModel game = app.accessGameNative();

         app.accessBinder_CreatureClass();


         Iterator i = creatures.iterator();
         while (i.hasNext()) {
            CreatureInPlay creature = (CreatureInPlay) i.next();
            // Each clone gets its own duplicated template, with its transient references restored
            // against the app before it is added.
            CreatureTemplate template = creature.dupeTemplate();
            template.restoreTransientReferences(accessApp());

            Point origin = creature.getLocation();
            // Walks right one cell at a time until a free cell is found. Example: if creatures
            // stand at (3,5) and (4,5), the clone of the one at (3,5) is placed at (5,5). The
            // search has no upper bound and stays in the same row.
            while (mapView.accessMap().getCreature(origin) != null) {
               // traverse to the right until we find open spot
               origin.translate(1, 0);
            }

            boolean active = game.isCreatureActive(creature);
            // The clone is added at (0,0), keeps the original's active flag, and is moved to the
            // free cell by assignMobLocation only after its visibility mask is copied.
            CreatureInPlay dupe = game.addCreature(template, map, new Point(0, 0), null, active);
            dupe.setVisibilityMask(creature.getVisibilityMask());

            mapView.assignMobLocation(dupe, origin);
            mapView.makeBufferDirty();

            // The clone is sent over the channels only after its location and mask are set.
            app.accessChannels().sendCreature(dupe);
         }
      }
   }

   /**
    * Only targetedCreatures[0] is used. If a view for that UIN is already showing, it is demanded;
    * otherwise a DM view window is built and shown.
    */
   private class CreatureTrigger_Edit extends CreatureTrigger_Abstract {

      private CreatureTrigger_Edit() {
         super("Edit", CommonHotKeys.Creature.EDIT_OR_VIEW, accessDM());
      }

      @Override
      protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
         DM dm = accessDM();

         CreatureInPlay creature = (CreatureInPlay) targetedCreatures[0];
         long UIN = creature.getUIN();
         CreatureViewManager cvm = dm.accessManager_CreatureView();
         if (!cvm.isShowing(UIN)) {
            CreatureViewWindow window = CreatureViewWindow.buildDMView(dm, creature, "Game");
            cvm.show(UIN, window);
         } else {
            cvm.demand(UIN);
         }
      }
   }

   /**
    * Opens a creature's HTML sheet in an always-on-top JavaFX window. It falls back to the
    * ordinary DM view window when no URL is available.
    */
   private class CreatureTrigger_CustomSheet extends CreatureTrigger_Abstract {

      /**
       * Offsets written by the press handler and read by the drag handler set up in allowDrag.
       */
      private double mouseDragDeltaX = 0;
      private double mouseDragDeltaY = 0;

      /**
       * Strong references to the handlers are kept because WeakEventHandler only holds its target
       * weakly; without these fields the handlers could be garbage-collected and dragging would
       * stop working.
       */
      private EventHandler<MouseEvent> mousePressedHandler;
      private EventHandler<MouseEvent> mouseDraggedHandler;

      private WeakEventHandler<MouseEvent> weakMousePressedHandler;
      private WeakEventHandler<MouseEvent> weakMouseDraggedHandler;

      private CreatureTrigger_CustomSheet() {
         super("HTML View", CommonHotKeys.Creature.CUSTOM_SHEET, accessDM());
      }

      @Override
      protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
         DM dm = accessDM();

         CreatureInPlay creature = (CreatureInPlay) targetedCreatures[0];
         long UIN = creature.getUIN();
         CreatureViewManager cvm = dm.accessManager_CreatureView();
         if (!cvm.isShowing(UIN)) {

            final String url;
            // A template URL equal to "" falls back to the "customSheetURL" preference. Example:
            // template "" and preference null gives a null url, so the ordinary view window is
            // shown instead.
            if (creature.getTemplate().getCustomSheetURL().equals("")){
               url = (String) accessApp().accessPreferences().accessObject("customSheetURL");
            }else {
               url = creature.getTemplate().getCustomSheetURL();
            }

            if(url != null && !url.equals("")) {
               // All JavaFX objects are created inside JFXThread.runSafe; url, UIN and creature
               // are captured by the lambda.
               JFXThread.runSafe(() -> {
                  WebExtension extension = new WebExtension();
                  extension.setLink(url);
                  extension.setUIN(UIN);
                  extension.setName(creature.getName());

                  JxBrowserBasicPanel panel = new JxBrowserBasicPanel(false);

                  // The browser bridge is given a CreatureReference built from the creature's UIN
                  // and the app.
                  CreatureReference ref = new CreatureReference(creature.getUIN(), accessApp());

                  panel.initBridge(accessApp(), ref);
                  panel.loadURL(extension.getLink());
                  StackPane pane = new StackPane();
                  pane.getChildren().addAll(panel);
                  // The window opens at a fixed size of 850 by 1280.
                  Scene scene = new Scene(pane, 850, 1280);
                  Stage stage = new Stage();
                  // A close-request filter closes the browser panel when the user closes the
                  // window.
                  stage.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
                     panel.close();
                  });
                  stage.setTitle(creature.getName());
                  stage.setScene(scene);
                  stage.setAlwaysOnTop(true);
                  stage.show();
               });
            } else {
               CreatureViewWindow window = CreatureViewWindow.buildDMView(dm, creature, "Game");
               cvm.show(UIN, window);
            }
         } else {
            cvm.demand(UIN);
         }
      }

      /**
       * Makes the stage follow drags on the node. On press the offset is layout position minus the
       * scene position of the mouse; on drag the stage moves to the screen position plus that
       * offset. Example: layoutX 0 and a press at sceneX 40 give -40, so dragging to screenX 500
       * puts the stage at X 460.
       */
      protected void allowDrag(Node node, Stage stage) {

         mousePressedHandler = event -> {
            mouseDragDeltaX = node.getLayoutX() - event.getSceneX();
            mouseDragDeltaY = node.getLayoutY() - event.getSceneY();
         };

         weakMousePressedHandler = new WeakEventHandler<>(mousePressedHandler);

         node.setOnMousePressed(weakMousePressedHandler);

         mouseDraggedHandler = event -> {
            stage.setX(event.getScreenX() + mouseDragDeltaX);
            stage.setY(event.getScreenY() + mouseDragDeltaY);
         };

         weakMouseDraggedHandler = new WeakEventHandler<>(mouseDraggedHandler);

         node.setOnMouseDragged(weakMouseDraggedHandler);
      }

   }

   /**
    * Private constructors mean only this menu's initialize creates it. Deletion happens only if
    * the confirmation dialog is not cancelled.
    */
   public static class CreatureTrigger_Destroy extends CreatureTrigger_Abstract {

      private CreatureTrigger_Destroy(KeyStroke hotKey, DM dm) {
         super("Delete", hotKey, dm);

         // overrideAccelerator is called with a space character after the hot key is passed to
         // super.
         overrideAccelerator(' ');

         assignMaxTargetsToCeiling();
      }

      private CreatureTrigger_Destroy(DM dm) {
         this(JudgeHotKeys.Creature.DELETE, dm);
      }

      @Override
      protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
         DM dm = (DM) accessApp();
         DMMapView mapView = dm.accessMapViewNative();

         ConfirmCreatureDeleteWRP wrp = new ConfirmCreatureDeleteWRP(dm, sourceCreatures);
         wrp.showDialog(mapView);

         if (!wrp.isCancelled())
            deleteCreatures(toList(sourceCreatures), dm);
      }
   }

   /**
    * Lights are processed before any creature is removed. Then, for each creature in list order,
    * the channels are told to delete it, it is removed from all maps, and it is removed from the
    * game with false. Every element must be a CreatureInPlay or the cast throws.
    */
   public static void deleteCreatures(List<AbstractCreatureInPlay> creaturesToDelete, DM dm) {
      GameModel game = dm.accessGameNative();
      DMManyMapView maps = dm.accessMaps();

      JudgeMenu_Creature_Light.processLightsForCreaturesAboutToBeDeleted(creaturesToDelete, dm);

      int numCreatures = creaturesToDelete.size();
      for (int i = 0; i < numCreatures; i++) {
         CreatureInPlay creature = (CreatureInPlay) creaturesToDelete.get(i);

         lg.info("Deleting: " + creature);

         dm.accessChannels().deleteCreature(creature);
         maps.removeCreature(creature);
         game.removeCreature(creature, false);
      }

      // Validation runs after every removal so the selection can be checked against the whole
      // deleted list at once.
      dm.accessSelectedCreatures().validate(creaturesToDelete);

      game.notifyPopulationChanged();

      // The map view is rebuilt in order: collections, refresh, clear float, then repaint the
      // floor.
      DMMapView mapView = dm.accessMapViewNative();
      mapView.updateCollections();
      mapView.refresh();
      mapView.clearFloat();
      mapView.repaintFloor();
   }


   /**
    * Ignores the targeted creatures and offers to delete every passive creature in the game,
    * behind the same confirmation dialog.
    */
   public static class PassiveCreatureTrigger_Destroy extends CreatureTrigger_Abstract {

      private PassiveCreatureTrigger_Destroy(DM dm) {
         super("Delete ALL Passives", dm);

         overrideAccelerator(' ');

         assignMaxTargetsToCeiling();
      }

      @Override
      protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
         DM dm = (DM) accessApp();
         DMMapView mapView = dm.accessMapViewNative();

         ArrayList<AbstractCreatureInPlay> creatures = new ArrayList<>();
         dm.accessGame().getPassives().forEach(o -> {
            if(o instanceof AbstractCreatureInPlay) {
               creatures.add(o);
            } else if (o instanceof CreatureInPlay)
               creatures.add(o);
            else if (o instanceof PublicCreatureInPlay)
               creatures.add(o);
         });

         // The parameter is overwritten, so both the dialog and the deletion use the collected
         // passives rather than the right-clicked targets.
         sourceCreatures = creatures.toArray(new AbstractCreatureInPlay[creatures.size()]);

         ConfirmCreatureDeleteWRP wrp = new ConfirmCreatureDeleteWRP(dm, sourceCreatures);
         wrp.showDialog(mapView);

         if (!wrp.isCancelled())
            deleteCreaturesFromPassive(toList(sourceCreatures), dm);
      }
   }

   /**
    * Each UIN is released through GameModel before the creature is removed from the maps and from
    * the game, this time with true.
    */
   public static void deleteCreaturesFromPassive(List<AbstractCreatureInPlay> passives, DM dm) {
      DMManyMapView maps = dm.accessMaps();
      GameModel game = dm.accessGameNative();

      for (AbstractCreatureInPlay ctr : passives) {
         GameModel.releaseUIN(ctr.getUIN());

         maps.removeCreature((CreatureInPlay) ctr);
         game.removeCreature((CreatureInPlay) ctr, true);
      }

      // The game's passives collection is emptied once, after the loop, rather than entry by
      // entry.
      dm.accessGame().getPassives().clear();

      dm.accessSelectedCreatures().validate(passives);

      game.notifyPopulationChanged();

      // The map view refresh follows the same order as in deleteCreatures.
      DMMapView mapView = dm.accessMapViewNative();
      mapView.updateCollections();
      mapView.refresh();
      mapView.clearFloat();
      mapView.repaintFloor();
   }
}
