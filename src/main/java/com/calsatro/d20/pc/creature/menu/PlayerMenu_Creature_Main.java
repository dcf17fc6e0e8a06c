/*
 * Builds the right-click popup menu a player sees for a creature and hands it out aimed at the
 * clicked creature. initialize assembles the menu once, passing each trigger and submenu through
 * the inherited addTrigger or addListener so they can act on whichever creature is targeted later.
 * accessMenu then assigns that creature and returns the same shared popup, so initialize must run
 * first or accessMenu returns null.
 */
package com.calsatro.d20.pc.creature.menu;

import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Talk;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Abilities;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Abstract;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Action;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Common;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Rotate;
import com.calsatro.d20.common.creature.menu.Menu_Creature_SaveOrCheck;
import com.calsatro.d20.common.creature.view.CreatureViewManager;
import com.calsatro.d20.common.creature.view.CreatureViewWindow;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.pc.PC;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class PlayerMenu_Creature_Main extends Menu_Creature_Abstract {
	public PlayerMenu_Creature_Main(PC pc) {
		super(pc);
	}

	/**
	 * Assigned only in initialize and reused for every creature; null until then.
	 */
	private JPopupMenu _menu;
	private Menu_Creature_Action _menuAction;

	public void initialize() {
		PC pc = (PC) accessApp();

		_menu = D20LF.Mn.popup();
		_menu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Attack(pc)));
		_menu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_RepeatAttack(pc)));
		_menu.add(buildMenu_SaveOrCheck(pc));

		Menu_Creature_Abilities abilityMenu = new Menu_Creature_Abilities(pc);
		addListener(abilityMenu);
		_menu.add(abilityMenu);

		// Kept in a field; its getMenu result is added after the skill and spell triggers, which
		// fixes its place in the menu.
		_menuAction = Menu_Creature_Action.buildMenu_Action(pc, this);
		_menu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Skill(pc)));
		_menu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Spell(pc)));
		_menu.add(_menuAction.getMenu());

		_menu.add(Menu_Creature_Rotate.buildMenu_Rotate(pc, this));

		_menu.addSeparator();

		_menu.add(addTrigger(new CreatureTrigger_View()));

		_menu.addSeparator();
		_menu.add(addTrigger(new CreatureTrigger_Talk(pc)));
	}

	/**
	 * The submenu is initialized before accessMenu is called, so the JMenu returned is already
	 * filled, and it is registered with addListener like the abilities menu.
	 */
	private JMenu buildMenu_SaveOrCheck(PC pc) {
		Menu_Creature_SaveOrCheck menuSaveOrCheck = new Menu_Creature_SaveOrCheck(pc);
		menuSaveOrCheck.initialize();
		addListener(menuSaveOrCheck);
		return menuSaveOrCheck.accessMenu();
	}

	private class CreatureTrigger_View extends CreatureTrigger_Abstract {
		private CreatureTrigger_View() {
			super("View", CommonHotKeys.Creature.EDIT_OR_VIEW, accessPC());
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			PC pc = accessPC();

			// Only the first targeted creature is used, so an empty array would throw here.
			AbstractCreatureInPlay creature = targetedCreatures[0];
			long UIN = creature.getUIN();
			CreatureViewManager cvm = pc.accessManager_CreatureView();
			// Windows are keyed by the creature's UIN, so a repeated View on the same creature
			// calls demand on the existing window instead of building another.
			if (!cvm.isShowing(UIN)) {
				CreatureViewWindow view = CreatureViewWindow.buildPCView(pc, creature);
				cvm.show(UIN, view);
			} else
				cvm.demand(UIN);
		}
	}

	/**
	 * Returns the one shared popup after retargeting it, not a fresh menu per creature.
	 */
	public JPopupMenu accessMenu(AbstractCreatureInPlay creature) {
		assignTarget(creature);
		return _menu;
	}

	private PC accessPC() {
		return (PC) accessApp();
	}
}
