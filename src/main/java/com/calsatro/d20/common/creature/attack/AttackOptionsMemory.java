/*
 * Holds the options a user chose for an attack: to-hit and damage modifiers, flanking, sneak dice
 * and power attack. All of these are fixed at construction; only the declared attacks array can
 * change later. formatDescription turns the active options into a comma-separated summary. A
 * shared static list of defense names, refreshed from Rules by the no-arg constructor, is merged
 * with the app's custom defenses by buildDefenseChoices.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.dice.Dice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Use this to capture the users options for an attack.
 */
public class AttackOptionsMemory implements Serializable {
    private static final long serialVersionUID = 3971422868906502140L;

    /**
     * Shared by all instances and replaced by each successful no-arg construction; otherwise it
     * keeps its current value.
     */
    public static String[] NAMES = new String[] {"AC", "Flat", "Touch" };

    private final int _toHit, _toDamage;
    private final boolean _isFlank;

    private final boolean _isSneak;
    private final Dice _diceSneak;

    private final boolean _isPowerAttack;
    private final int _powerAttack;

    private DeclaredCreatureAttack[] _attacks;

    public AttackOptionsMemory() {
        // Defaults: no modifiers, all options off, and sneak dice of 1d6.
        this( 0, 0, false, false, new Dice( 1, 6 ), false, 0 );

        try {
            // Any failure, including a result that is not a String[], is swallowed and leaves
            // NAMES as it was.
            NAMES = (String[])Rules.getInstance( ).invokeMethod("Rules.Attack.getDefenses");
        } catch (Exception e) {
        }
    }

    public AttackOptionsMemory( final int toHit, final int toDamage,
                                final boolean isFlank,
                                final boolean isSneak, final Dice diceSneak,
                                final boolean isPowerAttack, final int powerAttack ) {
        _toHit = toHit;
        _toDamage = toDamage;

        _isFlank = isFlank;

        _isSneak = isSneak;
        _diceSneak = diceSneak;

        _isPowerAttack = isPowerAttack;
        _powerAttack = powerAttack;

        _attacks = null;
    }

    public static String[] buildDefenseChoices(final AbstractApp app) {
        ArrayList<String> defenses = new ArrayList<String>();
        // NAMES come first, then custom defenses in their order, with duplicates skipped; "Custom"
        // is dropped last. For example, {AC, Flat, Touch} plus {Touch, Custom, Ward} gives {AC,
        // Flat, Touch, Ward}.
        defenses.addAll(Arrays.asList(AttackOptionsMemory.NAMES));
        String[] customDefenses = app.accessCustomDefense();
        if (null != customDefenses && customDefenses.length > 0) {
            for (String defense : customDefenses) {
                if (!defenses.contains(defense)) {
                    defenses.add(defense);
                }
            }
        }
        defenses.remove("Custom");
        return defenses.toArray(new String[defenses.size()]);
    }

    public void setAttacks(DeclaredCreatureAttack[] attacks) {
        _attacks = attacks;
    }

    public DeclaredCreatureAttack[] getAttacks() {
        return _attacks;
    }

    public int getToHit() {
        return _toHit;
    }

    public int getToDamage() {
        return _toDamage;
    }

    /**
     * Returns the same label whether or not flanking is set.
     */
    public String getFlank() {
        return "Flanking";
    }

    public boolean isFlank() {
        return _isFlank;
    }

    public boolean isSneak() {
        return _isSneak;
    }

    public Dice getSneakDice() {
        return _diceSneak;
    }

    public boolean isPowerAttack() {
        return _isPowerAttack;
    }

    public int getPowerAttack() {
        return _powerAttack;
    }

    /**
     * Returns null when no option is active. For example, flanking with power attack 3 and zero
     * modifiers gives "flanking, power attack 3".
     */
    public String formatDescription() {
        ArrayList tokens = new ArrayList();

        if (_toHit != 0) {
            tokens.add(D20LF.Game.formatMod( _toHit ) + " to hit");
        }

        if (_toDamage != 0) {
            tokens.add(D20LF.Game.formatMod( _toDamage ) + " to dmg");
        }

        if (_isFlank) {
            tokens.add("flanking");
        }

        if (_isSneak) {
            tokens.add("sneak " + _diceSneak);
        }

        if (_isPowerAttack) {
            tokens.add("power attack " + _powerAttack);
        }

        if (tokens.isEmpty()) {
            return null;
        }

        StringBuffer desc = new StringBuffer();
        for (Iterator i = tokens.iterator(); i.hasNext(); ) {
            Object element = i.next();
            desc.append(element);

            if (i.hasNext()) {
                desc.append(", ");
            }
        }

        return desc.toString();
    }
}
