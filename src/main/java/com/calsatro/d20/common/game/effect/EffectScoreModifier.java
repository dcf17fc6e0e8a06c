/*
 * Holds one named numeric modifier with a type code, optional dice, an optional attack quality and
 * a stored damage figure, and renders them as text. The type code picks a label in
 * modifierToString. Both toString and getFullDescritpion append that label after a colon.
 * Instances sort by name, ignoring case. The byte constructor takes its name from the array that
 * Rules returns for the key Rules.Ability.NAMES.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.dice.Dice;

import java.io.Serializable;

public class EffectScoreModifier implements EffectConstants, Serializable, Comparable<EffectScoreModifier> {

    private String name;
    private int _modifier = 0;
    /**
     * Type code read by modifierToString and getTypeName; the default 0 renders as no label.
     */
    private int _type = 0;
    private Dice dice;
    private CreatureAttackQuality attackQuality;
    private int calculatedEffectDamage;

    public int getCalculatedEffectDamage() {
        return calculatedEffectDamage;
    }

    public void setCalculatedEffectDamage(int calculatedEffectDamage) {
        this.calculatedEffectDamage = calculatedEffectDamage;
    }

    /**
     * Orders by upper-cased names, so "luck" and "Luck" compare equal and "armor" sorts before
     * "Bonus".
     */
    public int compareTo(EffectScoreModifier o) {
        return name.toUpperCase().compareTo(o.getName().toUpperCase());
    }

    public EffectScoreModifier(String name) {
        this.name = name;
    }

    public EffectScoreModifier() {
    }

    /**
     * Looks the name up by index in the array Rules returns for the key Rules.Ability.NAMES. If
     * that lookup throws, the trace is printed and the array stays empty, so the indexing below
     * then throws for every id.
     */
    public EffectScoreModifier(byte id) {
        String[] NAMES = new String[0];
        try {
            NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
        } catch (Exception e) {
            e.printStackTrace();
        }

        name = NAMES[id];
    }

    public CreatureAttackQuality getAttackQuality() {
        return this.attackQuality;
    }

    public void setAttackQuality(CreatureAttackQuality attackQuality) {
        this.attackQuality = attackQuality;
    }

    public Dice getDice() {
        return this.dice;
    }

    /**
     * getFullDescritpion uses this to print the dice instead of the flat number.
     */
    public boolean isDice() {
        return (this.dice != null);
    }

    public void setDice(Dice dice) {
        this.dice = dice;
    }

    public int getModifier() {
        return _modifier;
    }

    public void setModifier(int modifier) {
        _modifier = modifier;
    }

    /**
     * Scans TYPES for an exact, case-sensitive match and stores its index. With no match the type
     * stays as it was, and if a name appears twice the later index wins.
     */
    public void setTypeByName(String name) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(name)) {
                setType(i);
            }
        }
    }

    /**
     * Indexes TYPES with the stored type code, so the code must lie within that array's bounds.
     */
    public String getTypeName(String name) {
        return TYPES[getType()];
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns an empty string whenever the modifier is zero, even when a type is set. Otherwise it
     * returns the number, then a colon and the label when the type has one; e.g. modifier 2 with
     * type 7 gives "2:ENHANCEMENT".
     */
    public String toString() {
        String value = Integer.toString(_modifier);
        String type = modifierToString();

        if (_modifier == 0) {
            return "";
        }

        if (type.length() > 0) {
            value += ":" + type;
        }

        return value;
    }

    /**
     * Unlike toString, a zero modifier still prints, and dice text replaces the number when dice
     * are set. The attack quality, or a fixed default word, follows after a space; e.g. dice with
     * type 6 give the dice text, ":DODGE", a space and the quality text.
     */
    public String getFullDescritpion() {
        String info = "";

        if (isDice()) {
            info += this.dice.toString();
        } else {
            info += Integer.toString(_modifier);
        }

        String type = modifierToString();

        if (type.length() > 0) {
            info += ":" + type;
        }

        if (this.attackQuality != null) {
            info += " " + this.attackQuality.toString();
        } else {
            info += " Normnal";
        }

        return info;
    }

    /**
     * Maps the type code to its upper-case label. Codes 0, 2, 12 and 17, and any code outside 0 to
     * 18, give an empty label, which both callers treat as no suffix.
     */
    public String modifierToString() {
        String type = "";

        switch (_type) {
            case 0:
                type = "";
                break;
            case 1:
                type = "ALCHEMICAL";
                break;
            case 2:
                type = "";
                break;
            case 3:
                type = "CIRCUMSTANCE";
                break;
            case 4:
                type = "COMPETENCE";
                break;
            case 5:
                type = "DEFLECTION";
                break;
            case 6:
                type = "DODGE";
                break;
            case 7:
                type = "ENHANCEMENT";
                break;
            case 8:
                type = "INHERENT";
                break;
            case 9:
                type = "INSIGHT";
                break;
            case 10:
                type = "LUCK";
                break;
            case 11:
                type = "MORALE";
                break;
            case 12:
                type = "";
                break;
            case 13:
                type = "PROFANE";
                break;
            case 14:
                type = "RACIAL";
                break;
            case 15:
                type = "RESISTANCE";
                break;
            case 16:
                type = "SACRED";
                break;
            case 17:
                type = "";
                break;
            case 18:
                type = "SIZE";
                break;
        }

        return type;
    }
}
