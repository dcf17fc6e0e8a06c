/*
 * Builds a Swing "Rotate" submenu of triggers that act on the targeted creatures. Two relative
 * entries turn them by 45 degrees through app.rotateCreatures: clockwise uses +45 and
 * counter-clockwise uses -45, and each has a hotkey and an accelerator character. Eight absolute
 * entries set a fixed compass heading through app.setCreatureRotation. buildMenu_Rotate creates
 * the instance, fills it with initialize, registers it as a listener on the parent menu, and then
 * returns the JMenu.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import javax.swing.JMenu;
import javax.swing.KeyStroke;

public class Menu_Creature_Rotate extends Menu_Creature_Abstract {
	/**
	 * Only initialize fills this, so it stays null until buildMenu_Rotate has run that step.
	 */
	private JMenu _menu;

	/**
	 * The constructor is private, so instances come only from buildMenu_Rotate, which always calls
	 * initialize before reading _menu.
	 */
	private Menu_Creature_Rotate(AbstractApp app) {
		super(app);
	}

	private void initialize() {
		final AbstractApp app = accessApp();
		_menu = new JMenu("Rotate");
		_menu.add(addTrigger(new CreatureTrigger_RotateClockwise(app)));
		_menu.add(addTrigger(new CreatureTrigger_RotateCounterclockwise(app)));
		_menu.addSeparator();
		// Each label's angle is its array index times 45, so N is 0, E (c=2) is 90 and NW (c=7) is
		// 315; the list must stay in clockwise order starting from N.
		String[] deltas = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
		for(int c=0; c<deltas.length; c++) {
			_menu.add(addTrigger(new CreatureTrigger_Rotate(app, deltas[c], 45*c)));
		}
	}

	private static class CreatureTrigger_Rotate extends CreatureTrigger_Abstract {
		private final int _degrees;

		private CreatureTrigger_Rotate(AbstractApp app, String name, int degrees) {
			super("Rotate "+name+" - "+degrees, app);
			assignMaxTargetsToCeiling();
			_degrees = degrees;
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			final AbstractApp app = accessApp();
			app.setCreatureRotation(targetedCreatures, _degrees);
		}
	}

	private static class CreatureTrigger_RotateAbstract extends CreatureTrigger_Abstract {
		private final int _delta;

		protected CreatureTrigger_RotateAbstract(AbstractApp app, String name, KeyStroke hotkey, int delta) {
			super("Rotate "+name, hotkey, app);
			assignMaxTargetsToCeiling();
			_delta = delta;
		}

		@Override
		protected final void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			final AbstractApp app = accessApp();
			app.rotateCreatures(targetedCreatures, _delta);
		}

	}

	public interface Clockwise {
		public static final String NAME = "Clockwise";
		public static final KeyStroke HOT_KEY = CommonHotKeys.Creature.ROTATE_CLOCKWISE;
		public static final char ACCEL = ']';
	}

	public interface CounterClockwise {
		public static final String NAME = "Counter-clockwise";
		public static final KeyStroke HOT_KEY = CommonHotKeys.Creature.ROTATE_COUNTERCLOCKWISE;
		public static final char ACCEL = '[';
	}

	public static class CreatureTrigger_RotateClockwise extends CreatureTrigger_RotateAbstract {
		public CreatureTrigger_RotateClockwise(AbstractApp app) {
			super(app, Clockwise.NAME, Clockwise.HOT_KEY, 45);
			this.overrideAccelerator( Clockwise.ACCEL );
		}
	}

	public static class CreatureTrigger_RotateCounterclockwise extends CreatureTrigger_RotateAbstract {
		public CreatureTrigger_RotateCounterclockwise(AbstractApp app) {
			super(app, CounterClockwise.NAME, CounterClockwise.HOT_KEY, -45);
			this.overrideAccelerator( CounterClockwise.ACCEL );
		}
	}

	public static JMenu buildMenu_Rotate(AbstractApp app, Menu_Creature_Abstract parentMenu) {
		Menu_Creature_Rotate menu = new Menu_Creature_Rotate(app);
		menu.initialize();
		parentMenu.addListener(menu);
		return menu._menu;
	}
}
