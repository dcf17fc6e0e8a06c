/*
 * Declares the judge's keyboard shortcuts as KeyStroke constants built through
 * CommonKeyboardShortcuts, with top-level game keys plus nested Gump, Creature and Map groups.
 * Interface fields are implicitly public static final and nested interfaces implicitly static, so
 * each stroke is created once when its interface initializes and is shared by every user.
 */
package com.calsatro.d20.dm;

import com.calsatro.d20.common.CommonKeyboardShortcuts;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public interface JudgeHotKeys {

    /**
     * The top-level keys all use normal() on function keys F3 to F10; Map adds F2 and F11.
     */
    public static final KeyStroke BROADCAST_GAME = CommonKeyboardShortcuts.normal(KeyEvent.VK_F3);

    /**
     * F3 again: recenters the players' maps on the judge's map (Synchronize View in the options).
     */
    public static final KeyStroke CENTER_MAPS = BROADCAST_GAME;

    public static final KeyStroke PAUSE_UPDATES = CommonKeyboardShortcuts.normal(KeyEvent.VK_F4);

    public static final KeyStroke QUICK_FOW = CommonKeyboardShortcuts.normal(KeyEvent.VK_F5);

    public static final KeyStroke QUICK_SCALE = CommonKeyboardShortcuts.normal(KeyEvent.VK_F6);

    public static final KeyStroke QUICK_SAVE = CommonKeyboardShortcuts.normal(KeyEvent.VK_F9);

    public static final KeyStroke QUICK_SAVE_MAP = CommonKeyboardShortcuts.normal(KeyEvent.VK_F10);

    /**
     * Every Gump stroke comes from onCtrl with a letter key.
     */
    interface Gump {

        public static final KeyStroke LIBRARY = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_L);

        public static final KeyStroke LIBRARY_RULES = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_U);

        public static final KeyStroke DOWNLOADS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_M);

        public static final KeyStroke DRAW_TOOLS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_A);

        public static final KeyStroke ACTIVE_EFFECTS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_E);
    }

    interface Creature {

        public static final KeyStroke STATUS = CommonKeyboardShortcuts.normal(KeyEvent.VK_U);

        public static final KeyStroke DAMAGE = CommonKeyboardShortcuts.normal(KeyEvent.VK_D);

        /**
         * Same H key code as REST_HP, which differs only by using onAlt.
         */
        public static final KeyStroke HEAL = CommonKeyboardShortcuts.normal(KeyEvent.VK_H);

        public static final KeyStroke EFFECT = CommonKeyboardShortcuts.normal(KeyEvent.VK_X);

        /**
         * VISIBILITY and Map.TOGGLE_VISIBILITY_MODE share the V key code, told apart by normal()
         * versus onCtrl.
         */
        public static final KeyStroke VISIBILITY = CommonKeyboardShortcuts.normal(KeyEvent.VK_V);

        public static final KeyStroke OWNER = CommonKeyboardShortcuts.normal(KeyEvent.VK_O);

        public static final KeyStroke TEAMS = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_T);

        public static final KeyStroke CLONE = CommonKeyboardShortcuts.normal(KeyEvent.VK_C);

        /**
         * REDUCE and ENLARGE pair onShift with the bracket keys, opening bracket for REDUCE and
         * closing for ENLARGE.
         */
        public static final KeyStroke REDUCE = CommonKeyboardShortcuts.onShift(KeyEvent.VK_OPEN_BRACKET);

        public static final KeyStroke ENLARGE = CommonKeyboardShortcuts.onShift(KeyEvent.VK_CLOSE_BRACKET);

        /**
         * SINK and RAISE pair onCtrl with the minus and equals keys.
         */
        public static final KeyStroke SINK = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_MINUS);

        public static final KeyStroke RAISE = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_EQUALS);

        /**
         * MOVE_TO shares the M key code with Gump.DOWNLOADS, which uses onCtrl.
         */
        public static final KeyStroke MOVE_TO = CommonKeyboardShortcuts.normal(KeyEvent.VK_M);

        public static final KeyStroke TO_LIMBO = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_B);

        public static final KeyStroke INITIATIVE_ENTER = CommonKeyboardShortcuts.normal(KeyEvent.VK_I);

        public static final KeyStroke INITIATIVE_LEAVE = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_I);

        public static final KeyStroke DELETE = CommonKeyboardShortcuts.normal(KeyEvent.VK_DELETE);

        /**
         * DELETE_PASSIVE is bound to End, while DELETE uses the Delete key.
         */
        public static final KeyStroke DELETE_PASSIVE = CommonKeyboardShortcuts.normal(KeyEvent.VK_END);

        public static final KeyStroke GO_NOW = CommonKeyboardShortcuts.normal(KeyEvent.VK_G);

        public static final KeyStroke TOP_LABEL = CommonKeyboardShortcuts.normal(KeyEvent.VK_PAGE_UP);

        public static final KeyStroke BOTTOM_LABEL = CommonKeyboardShortcuts.normal(KeyEvent.VK_PAGE_DOWN);

        /**
         * All four REST strokes use onAlt; only the letter tells them apart.
         */
        public static final KeyStroke REST_ALL = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_R);

        public static final KeyStroke REST_SPELLS = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_S);

        public static final KeyStroke REST_HP = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_H);

        public static final KeyStroke REST_FEATURES = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_F);
    }

    interface Map {

        /**
         * Map broadcast takes F2, one key below BROADCAST_GAME on F3.
         */
        public static final KeyStroke BROADCAST = CommonKeyboardShortcuts.normal(KeyEvent.VK_F2);

        public static final KeyStroke CLOSE = CommonKeyboardShortcuts.normal(KeyEvent.VK_F11);

        public static final KeyStroke TOGGLE_NEGATIVE_SPACE = CommonKeyboardShortcuts.normal(KeyEvent.VK_N);

        /**
         * TOGGLE_FOW and TOGGLE_PC_FOW use onAlt with W and Q, while QUICK_FOW above uses F5.
         */
        public static final KeyStroke TOGGLE_FOW = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_W);

        public static final KeyStroke TOGGLE_PC_FOW = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_Q);

        public static final KeyStroke TOGGLE_VISIBILITY_MODE = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_V);

        public static final KeyStroke TOGGLE_COMBAT = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_F);

        public static final KeyStroke TOGGLE_SHOW_ROLLS = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_SLASH);
    }

}
