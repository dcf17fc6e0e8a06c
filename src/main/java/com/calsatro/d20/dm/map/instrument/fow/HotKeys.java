/*
 * Defines, in one package-private interface, the letter of each instrument hotkey as a char and
 * the matching Swing KeyStroke, built through CommonKeyboardShortcuts with normal for most keys
 * and onShift for two. Interface fields are implicitly public, static and final, so classes in
 * this package read them as shared constants without any instance. The char constants are
 * compile-time constants, while the KeyStroke fields are set when the interface is first
 * initialized.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.CommonKeyboardShortcuts;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Letter constants and key strokes come in pairs. Change both sides of a pair together.
 */
interface HotKeys {
    /**
     * Letters are upper case. As char constants they can serve as switch case labels, but a
     * lowercase 'r' does not equal 'R', so any comparison must use the same case.
     */
    public static final char TOGGLE_ROTATION = 'R';
    public static final char TOGGLE_SCALE = 'S';
    public static final char EDIT_POLY = 'E';
    public static final char TOGGLE_PAINT = 'H';
    public static final char TOGGLE_VISIBILITY_MODE = 'B';
    public static final char FUSE_POLYGON = 'F';
    public static final char DUPLICATE = 'D';
    public static final char POLYGON_TYPE_CYCLE = 'G';
    public static final char POLYGON_CHANGE_ORIENTATION = 'U';
    public static final char SPLIT_SEGMENT_AT = 'A';
    public static final char DELETE_SEGMENT = 'C';
    public static final char SPLIT_POLYGON = 'I';
    public static final char SPLIT_SEGMENT = 'T';
    public static final char DELETE_KNOT = 'K';
    public static final char EXTEND_SEGMENT = 'X';
    public static final char TOGGLE_UNIT_EXTEND = 'J';
    public static final char TOGGLE_KNOTSNAPPING = 'O';
    public static final char SNAPPING_ENABLE = 'P';
    public static final char NORMAL_LOCK = 'N';
    public static final char TOGGLE_LOCK = 'L';
    public static final char TOGGLE_VISIBILITY = 'V';
    /**
     * Of the plain letters A to Z, only M, Q, Y and Z have no constant here. A new hotkey on any
     * other letter clashes with an existing one unless a modifier tells them apart, as with the
     * two shared letters below.
     */
    public static final char FORCE_MULTISELECT = 'W';
    /**
     * Shares 'L' with TOGGLE_LOCK. The strokes tell them apart by Shift, since ksTOGGLE_LABEL is
     * Shift+L.
     */
    public static final char TOGGLE_LABEL = 'L';
    /**
     * Shares 'P' with SNAPPING_ENABLE. Only ksTOGGLE_PUBLIC uses Shift.
     */
    public static final char TOGGLE_PUBLIC = 'P';
    /**
     * Plain strokes run in key order from A to X, with the second Tab stroke placed after P.
     * Keeping that order makes a reused key easy to spot when a stroke is added.
     */
    public static final KeyStroke ksSPLIT_SEGMENT_AT = CommonKeyboardShortcuts.normal(KeyEvent.VK_A);
    public static final KeyStroke ksTOGGLE_VISIBILITY_MODE = CommonKeyboardShortcuts.normal(KeyEvent.VK_B);
    public static final KeyStroke ksDELETE_SEGMENT = CommonKeyboardShortcuts.normal(KeyEvent.VK_C);
    public static final KeyStroke ksDUPLICATE = CommonKeyboardShortcuts.normal(KeyEvent.VK_D);
    public static final KeyStroke ksEDIT_POLY = CommonKeyboardShortcuts.normal(KeyEvent.VK_E);
    public static final KeyStroke ksFUSE_POLYGON = CommonKeyboardShortcuts.normal(KeyEvent.VK_F);
    public static final KeyStroke ksPOLYGON_TYPE_CYCLE = CommonKeyboardShortcuts.normal(KeyEvent.VK_G);
    /**
     * VK_H is the key of TOGGLE_PAINT.
     */
    public static final KeyStroke ksTOGGLE_MODE = CommonKeyboardShortcuts.normal(KeyEvent.VK_H);
    public static final KeyStroke ksSPLIT_POLYGON = CommonKeyboardShortcuts.normal(KeyEvent.VK_I);
    public static final KeyStroke ksTOGGLE_UNIT_EXTEND = CommonKeyboardShortcuts.normal(KeyEvent.VK_J);
    public static final KeyStroke ksDELETE_KNOT = CommonKeyboardShortcuts.normal(KeyEvent.VK_K);
    public static final KeyStroke ksTOGGLE_LOCK = CommonKeyboardShortcuts.normal(KeyEvent.VK_L);
    public static final KeyStroke ksNORMAL_LOCK = CommonKeyboardShortcuts.normal(KeyEvent.VK_N);
    public static final KeyStroke ksTOGGLE_KNOTSNAPPING = CommonKeyboardShortcuts.normal(KeyEvent.VK_O);
    public static final KeyStroke ksSNAPPING_ENABLE = CommonKeyboardShortcuts.normal(KeyEvent.VK_P);
    /**
     * A second stroke for snapping, on Tab, the same key as ksTAB.
     */
    public static final KeyStroke ksSNAPPING_ENABLE_2 = CommonKeyboardShortcuts.normal(KeyEvent.VK_TAB);
    public static final KeyStroke ksTOGGLE_ROTATION = CommonKeyboardShortcuts.normal(KeyEvent.VK_R);
    public static final KeyStroke ksTOGGLE_SCALE = CommonKeyboardShortcuts.normal(KeyEvent.VK_S);
    public static final KeyStroke ksSPLIT_SEGMENT = CommonKeyboardShortcuts.normal(KeyEvent.VK_T);
    public static final KeyStroke ksPOLYGON_CHANGE_ORIENTATION = CommonKeyboardShortcuts.normal(KeyEvent.VK_U);
    public static final KeyStroke ksTOGGLE_VISIBILITY = CommonKeyboardShortcuts.normal(KeyEvent.VK_V);
    public static final KeyStroke ksFORCE_MULTISELECT = CommonKeyboardShortcuts.normal(KeyEvent.VK_W);
    public static final KeyStroke ksEXTEND_SEGMENT = CommonKeyboardShortcuts.normal(KeyEvent.VK_X);
    public static final KeyStroke ksTOGGLE_LABEL = CommonKeyboardShortcuts.onShift(KeyEvent.VK_L);
    public static final KeyStroke ksTOGGLE_PUBLIC = CommonKeyboardShortcuts.onShift(KeyEvent.VK_P);
    /**
     * Enter, Space, Tab, Backspace and Delete have strokes but no char partner, so the pairing
     * rule at the top of the interface covers only the letter keys.
     */
    public static final KeyStroke ksENTER = CommonKeyboardShortcuts.normal(KeyEvent.VK_ENTER);
    public static final KeyStroke ksSPACE = CommonKeyboardShortcuts.normal(KeyEvent.VK_SPACE);
    public static final KeyStroke ksTAB = CommonKeyboardShortcuts.normal(KeyEvent.VK_TAB);
    public static final KeyStroke ksBACKSPACE = CommonKeyboardShortcuts.normal(KeyEvent.VK_BACK_SPACE);
    public static final KeyStroke ksDELETE = CommonKeyboardShortcuts.normal(KeyEvent.VK_DELETE);
}
