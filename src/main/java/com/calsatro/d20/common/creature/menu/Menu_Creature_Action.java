/*
 * Builds the creature "Action" Swing menu. It holds a Combat submenu (grapple and melee and ranged
 * touch attacks), pick-up and drop item triggers, and three fast-skill items bound to hotkeys.
 * buildMenu_Action constructs the menu, fills it, and registers it as a listener of the parent
 * menu, so getMenu is non-null once the factory returns. Each trigger turns the targeted creatures
 * into app calls: a decision dialog for items, or recognizeGrapple and recognizeTouchAttack for
 * each target. Fast skills take their names from preferences, fall back to the binder's first
 * skill, and are handed to the app in hotkey order.
 */
package com.calsatro.d20.common.creature.menu;

import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ApproveItemsDrop;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.item.DecisionVC_TakeableItemChooser;
import com.calsatro.d20.common.options.D20PreferenceModel_FastSkills;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class Menu_Creature_Action extends Menu_Creature_Abstract {
	private static byte STR = 0;
	private static byte DEX = 0;
	private JMenu _menu;

	/**
	 * Private, so instances only come from buildMenu_Action, which also runs initialize.
	 */
	private Menu_Creature_Action(AbstractApp app) {
		super(app);
	}

	public static Menu_Creature_Action buildMenu_Action(AbstractApp app, Menu_Creature_Abstract parentMenu) {
		Menu_Creature_Action menu = new Menu_Creature_Action(app);
		menu.initialize();
		parentMenu.addListener(menu);
		return menu;
	}

	public JMenu getMenu() {
		return this._menu;
	}

	private void initialize() {
		AbstractApp app = accessApp();

		try {
			// STR and DEX are static and shared by every instance. They are loaded before the
			// combat menu below copies them into its touch attacks. If loading fails, the previous
			// values stay, which is 0 the first time.
			STR = (Byte)Rules.getInstance().getFieldValue("Rules.Ability.STR");
			DEX = (Byte)Rules.getInstance().getFieldValue("Rules.Ability.DEX");
		} catch (Exception e) {
			e.printStackTrace();
		}

		this._menu = new JMenu("Action");
		this._menu.add(buildMenu_Combat());
		this._menu.add(addTrigger(new CreatureTrigger_PickupItem()));
		this._menu.add(addTrigger(new CreatureTrigger_DropItem()));
		this._menu.addSeparator();

		// A failure here is only logged, so the menu built so far is kept.
		try {
			initializeFastSkills(app);
		} catch (Exception e) {
			LoggingManager.severe(Menu_Creature_Action.class, "Failed to init fast skills", e);
		}
	}

	private void initializeFastSkills(AbstractApp app) {
		D20PreferenceModel_FastSkills prefs = app.accessPreferences().accessFastSkills();
		SkillBinder binder = app.accessBinder_Skill();

		// Stays empty when the binder has no skills and the user declines to exit. Preferences
		// that name a missing skill then receive that same empty value.
		String fallbackSkill = "";
		try {
			fallbackSkill = binder.accessSkills()[0].getName();
		}
		catch(ArrayIndexOutOfBoundsException e) {
			String msg = "Skills did not load from the host correctly. ";
			msg += " D20PRO will need to be closed and relaunched to initialize the skills.";
			// Confirming exits the app and stops fast-skill setup. Declining carries on with the
			// empty fallback.
			if (D20LF.Dlg.showConfirmation(accessApp().accessFrame(), msg)) {
				accessApp().attemptExit();
				return;
			}
		}

		// hotkeys, passkeys and accels are parallel and indexed by i. The loop runs hotkeys.length
		// times, so accels must be at least that long.
		KeyStroke[] hotkeys = {CommonHotKeys.Creature.FAST_SKILL_1, CommonHotKeys.Creature.FAST_SKILL_2, CommonHotKeys.Creature.FAST_SKILL_3};
		KeyStroke[] passkeys = {CommonHotKeys.Creature.PASS_SKILL_1, CommonHotKeys.Creature.PASS_SKILL_2, CommonHotKeys.Creature.PASS_SKILL_3};
		char[] accels = {'.', ',', '/'};

		ArrayList<CreatureTrigger_SpecificSkill> fastSkills = new ArrayList<CreatureTrigger_SpecificSkill>();
		List passSkills = new ArrayList();

		for (int i = 0; i < hotkeys.length; i++) {
			// Preference slot i, 0 to 2, matches hotkey i.
			String prefSkill = prefs.accessSkill(i);
			// If the preferred skill doesn't exist in the binder, fall back to the first skill.
			if (!binder.hasSkill(prefSkill)) {
				prefSkill = fallbackSkill;
			}

			CreatureTrigger_SpecificSkill fastSkill = new CreatureTrigger_SpecificSkill(app, prefSkill, hotkeys[i], accels[i]);
			JMenuItem menuItem = addTrigger(fastSkill);
			// The trigger keeps the item that addTrigger built for it.
			fastSkill.attachMenuItem(menuItem);
			this._menu.add(menuItem);
			fastSkills.add(fastSkill);
		}

		// The app gets the triggers in the same order as hotkeys, which is slot 0 first.
		app.initializeActionSkillTriggers(fastSkills);
	}

	private class CreatureTrigger_PickupItem
		extends CreatureTrigger_Abstract {
		private CreatureTrigger_PickupItem() {
			super("Pickup Item", CommonHotKeys.Creature.PICKUP_ITEM, Menu_Creature_Action.this.accessApp());
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			AbstractApp app = accessApp();
			// Only the first target is used, so an empty array throws
			// ArrayIndexOutOfBoundsException.
			AbstractCreatureInPlay ctr = targetedCreatures[0];
			List<PublicItemInPlay> items = app.accessMapView().accessItemsNearCreature(ctr);
			// The chooser is limited to items the map view reports near that creature.
			app.demandDecision(new DecisionVC_TakeableItemChooser(app, items, ctr));
		}
	}

	private class CreatureTrigger_DropItem
		extends CreatureTrigger_Abstract {
		private CreatureTrigger_DropItem() {
			super("Drop Item", CommonHotKeys.Creature.DROP_ITEM, Menu_Creature_Action.this.accessApp());
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			AbstractApp app = accessApp();
			// As with pickup, only the first creature counts and an empty array throws.
			AbstractCreatureInPlay ctr = targetedCreatures[0];

			// The drop decision gets the creature's UIN rather than the creature object.
			app.demandDecision(new DecisionVC_ApproveItemsDrop(app, ctr.getUIN()));
		}
	}

	private JMenu buildMenu_Combat() {
		JMenu menu = new JMenu("Combat");

		menu.add(addTrigger(new CreatureTrigger_Grapple()));
		menu.add(addTrigger(new CreatureTrigger_TouchAttack("Melee", STR)));
		menu.add(addTrigger(new CreatureTrigger_TouchAttack("Ranged", DEX)));

		return menu;
	}

	private class CreatureTrigger_Grapple
		extends CreatureTrigger_Abstract {
		private CreatureTrigger_Grapple() {
			super("Grapple", -1, Menu_Creature_Action.this.accessApp());
			assignMaxTargetsToCeiling();
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			AbstractApp app = accessApp();
			// Each target is recognized separately, in array order.
			for (int i = 0; i < targetedCreatures.length; i++)
				app.recognizeGrapple(targetedCreatures[i]);
		}
	}

	private class CreatureTrigger_TouchAttack
		extends CreatureTrigger_Abstract {
		private final TouchAttack _touchAttack;

		private CreatureTrigger_TouchAttack(String name, byte ability) {
			super(name + " Touch", -1, Menu_Creature_Action.this.accessApp());
			// The ability byte is fixed when the menu is built. If STR or DEX change afterwards,
			// existing touch attacks keep the old value.
			this._touchAttack = new TouchAttack(name, ability);
			assignMaxTargetsToCeiling();
		}

		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			AbstractApp app = accessApp();
			// Every target receives the same TouchAttack instance.
			for (int i = 0; i < targetedCreatures.length; i++)
				app.recognizeTouchAttack(targetedCreatures[i], this._touchAttack);
		}
	}
}
