/*
 * A table of keyboard shortcuts grouped by context in the nested interfaces Gump, Map, Creature
 * and Marker. Each one is built by passing a KeyEvent virtual key code to one of the
 * CommonKeyboardShortcuts factories normal, onCtrl or onAlt. Interface fields are implicitly
 * public, static and final, so every binding is fixed when the class loads. The same key recurs
 * across groups: Space is NEXT_INIT in three groups, and the bracket keys rotate in both Creature
 * and Marker.
 */
package com.calsatro.d20.common;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public interface CommonHotKeys {
	public static final KeyStroke WEB_HELP = CommonKeyboardShortcuts.normal(KeyEvent.VK_F1);

	/**
	 * NO_KEY_BIND is a plain int, not a KeyStroke, so it cannot be compared directly with the
	 * constants defined here.
	 */
	public static final int NO_KEY_BIND = -1;

	/**
	 * Every Gump binding uses Ctrl with a letter except NEXT_INIT, which uses bare Space.
	 */
	public interface Gump {
		public static final KeyStroke CORE_DICE = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_D);

		public static final KeyStroke GAME_LOG = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_G);

		public static final KeyStroke GAME_TOOLS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_T);

		public static final KeyStroke OPTIONS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_O);

		public static final KeyStroke ROSTER = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_R);

		public static final KeyStroke MINI = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_I);

		/**
		 * Separate constant from Map.NEXT_INIT and Creature.NEXT_INIT, but built from the same
		 * factory and key.
		 */
		public static final KeyStroke NEXT_INIT = CommonKeyboardShortcuts.normal(KeyEvent.VK_SPACE);
	}

	public interface Map {

		/**
		 * Map toggles use Alt, which keeps them apart from Gump's Ctrl-G for GAME_LOG and Ctrl-R
		 * for ROSTER.
		 */
		public static final KeyStroke TOGGLE_GRID = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_G);

		public static final KeyStroke TOGGLE_PING = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_P);

		public static final KeyStroke TOGGLE_RULER = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_R);

		/**
		 * VK_EQUALS is the unshifted '=' key, so zoom in needs no Shift even though that key also
		 * carries '+' on common layouts.
		 */
		public static final KeyStroke ZOOM_IN = CommonKeyboardShortcuts.normal(KeyEvent.VK_EQUALS);

		public static final KeyStroke ZOOM_OUT = CommonKeyboardShortcuts.normal(KeyEvent.VK_MINUS);

		public static final KeyStroke NEXT_INIT = CommonKeyboardShortcuts.normal(KeyEvent.VK_SPACE);

		/**
		 * The four arrow keys pan with no modifier.
		 */
		public static final KeyStroke PAN_LEFT = CommonKeyboardShortcuts.normal(KeyEvent.VK_LEFT);
		public static final KeyStroke PAN_RIGHT = CommonKeyboardShortcuts.normal(KeyEvent.VK_RIGHT);
		public static final KeyStroke PAN_UP = CommonKeyboardShortcuts.normal(KeyEvent.VK_UP);
		public static final KeyStroke PAN_DOWN = CommonKeyboardShortcuts.normal(KeyEvent.VK_DOWN);
	}

	/**
	 * Most Creature bindings are bare keys; Ctrl appears only on ROLL_SR and PASS_SKILL_1 to
	 * PASS_SKILL_3, and Alt only on CUSTOM_SHEET.
	 */
	public interface Creature {

		public static final KeyStroke ATTACK = CommonKeyboardShortcuts.normal(KeyEvent.VK_A);

		public static final KeyStroke QUICK_ATTACK = CommonKeyboardShortcuts.normal(KeyEvent.VK_Q);

		public static final KeyStroke SKILL = CommonKeyboardShortcuts.normal(KeyEvent.VK_K);

		/**
		 * SPELL is bare S while ROLL_SR is Ctrl-S, so the modifier alone separates them.
		 */
		public static final KeyStroke SPELL = CommonKeyboardShortcuts.normal(KeyEvent.VK_S);

		public static final KeyStroke FEATURE = CommonKeyboardShortcuts.normal(KeyEvent.VK_B);

		/**
		 * Number keys 1 to 6 map in order to the six ability saves, for example 1 to SAVE_STR and
		 * 6 to SAVE_CHA.
		 */
		public static final KeyStroke SAVE_STR = CommonKeyboardShortcuts.normal(KeyEvent.VK_1);
		public static final KeyStroke SAVE_DEX = CommonKeyboardShortcuts.normal(KeyEvent.VK_2);
		public static final KeyStroke SAVE_CON = CommonKeyboardShortcuts.normal(KeyEvent.VK_3);
		public static final KeyStroke SAVE_INT = CommonKeyboardShortcuts.normal(KeyEvent.VK_4);
		public static final KeyStroke SAVE_WIS = CommonKeyboardShortcuts.normal(KeyEvent.VK_5);
		public static final KeyStroke SAVE_CHA = CommonKeyboardShortcuts.normal(KeyEvent.VK_6);

		/**
		 * Keys 7, 8, 9 and 0 complete the number row under SAVE_NUM names.
		 */
		public static final KeyStroke SAVE_NUM7 = CommonKeyboardShortcuts.normal(KeyEvent.VK_7);
		public static final KeyStroke SAVE_NUM8 = CommonKeyboardShortcuts.normal(KeyEvent.VK_8);
		public static final KeyStroke SAVE_NUM9 = CommonKeyboardShortcuts.normal(KeyEvent.VK_9);
		public static final KeyStroke SAVE_NUM0 = CommonKeyboardShortcuts.normal(KeyEvent.VK_0);

		/**
		 * R here is the bare key, while Map.TOGGLE_RULER is Alt-R.
		 */
		public static final KeyStroke SAVE_FORT = CommonKeyboardShortcuts.normal(KeyEvent.VK_F);
		public static final KeyStroke SAVE_REF = CommonKeyboardShortcuts.normal(KeyEvent.VK_R);
		public static final KeyStroke SAVE_WILL = CommonKeyboardShortcuts.normal(KeyEvent.VK_W);

		public static final KeyStroke ROLL_SR = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_S);

		/**
		 * EDIT_OR_VIEW and CUSTOM_SHEET share the E key and differ only by Alt.
		 */
		public static final KeyStroke EDIT_OR_VIEW = CommonKeyboardShortcuts.normal(KeyEvent.VK_E);
		public static final KeyStroke CUSTOM_SHEET = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_E);

		public static final KeyStroke ROLL_DICE_AS = CommonKeyboardShortcuts.normal(KeyEvent.VK_Y);

		/**
		 * Marker repeats these two bracket bindings unchanged.
		 */
		public static final KeyStroke ROTATE_CLOCKWISE = CommonKeyboardShortcuts.normal(KeyEvent.VK_CLOSE_BRACKET);
		public static final KeyStroke ROTATE_COUNTERCLOCKWISE = CommonKeyboardShortcuts.normal(KeyEvent.VK_OPEN_BRACKET);

		public static final KeyStroke TALK = CommonKeyboardShortcuts.normal(KeyEvent.VK_T);
		public static final KeyStroke PICKUP_ITEM = CommonKeyboardShortcuts.normal(KeyEvent.VK_P);
		public static final KeyStroke DROP_ITEM = CommonKeyboardShortcuts.normal(KeyEvent.VK_L);

		/**
		 * Comma, period and slash fill slots 1 to 3; FAST_SKILL_n uses the bare key and
		 * PASS_SKILL_n the Ctrl form of that same key.
		 */
		public static final KeyStroke FAST_SKILL_1 = CommonKeyboardShortcuts.normal(KeyEvent.VK_COMMA);
		public static final KeyStroke FAST_SKILL_2 = CommonKeyboardShortcuts.normal(KeyEvent.VK_PERIOD);
		public static final KeyStroke FAST_SKILL_3 = CommonKeyboardShortcuts.normal(KeyEvent.VK_SLASH);
		public static final KeyStroke PASS_SKILL_1 = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_COMMA);
		public static final KeyStroke PASS_SKILL_2 = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_PERIOD);
		public static final KeyStroke PASS_SKILL_3 = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_SLASH);

		public static final KeyStroke NEXT_INIT = CommonKeyboardShortcuts.normal(KeyEvent.VK_SPACE);
	}

	/**
	 * Marker defines only rotation, with the same keys as Creature.
	 */
	public interface Marker {

		public static final KeyStroke ROTATE_CLOCKWISE = CommonKeyboardShortcuts.normal(KeyEvent.VK_CLOSE_BRACKET);
		public static final KeyStroke ROTATE_COUNTERCLOCKWISE = CommonKeyboardShortcuts.normal(KeyEvent.VK_OPEN_BRACKET);
	}
}
