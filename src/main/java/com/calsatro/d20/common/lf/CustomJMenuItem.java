package com.calsatro.d20.common.lf;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Menu item helpers.
 */
public class CustomJMenuItem {
	private CustomJMenuItem() {
	}

	/**
	 * Gives the action the accelerator its menu items show.
	 */
	public static void mark(Action action, KeyStroke accelerator) {
		action.putValue(Action.ACCELERATOR_KEY, accelerator);
	}
}
