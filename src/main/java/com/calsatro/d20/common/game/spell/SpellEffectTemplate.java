/*
 * Describes one effect of a spell: its name, a duration with a duration mode, the save DC, type
 * and result, a spell resistance roll, effect modifiers, and save totals recorded per creature.
 * The instant and infinite mode strings are read from Rules by field name into static fields, and
 * isInstant, isInfinite and hasDuration compare the current mode against them. Converting a
 * duration to rounds, formatting it, and naming the save type are all delegated to named Rules
 * methods. When one of those calls throws, the exception is printed and a fallback is returned:
 * NO_DURATION, or an empty string. -1 marks both "no duration" and "no save".
 */
package com.calsatro.d20.common.game.spell;

import java.util.HashMap;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.effect.EffectModifiers;

import java.io.Serializable;

public final class SpellEffectTemplate implements Serializable {
    /**
     * Shared by all instances and refreshed by every six-argument constructor call; mode
     * comparisons use whatever value is held at call time.
     */
    private static String INSTANT = "";
    private static String INFINITE = "";

    public static final int NO_DURATION = -1;
    public static final int NO_SAVE = -1;

    private String _name;
    private int _duration;
    /**
     * Public and mutable; it is only meaningful when compared with INSTANT or INFINITE, and other
     * values are treated as counted durations.
     */
    public String _durationMode;
    private int _saveDC;
    private byte _saveType;
    private String _saveResult;
    /**
     * No constructor sets this, so it stays 0 until setSpellResistanceRoll is called.
     */
    private short _spellResistanceRoll;

    private EffectModifiers _effectModifiers;
    /**
     * Save totals already rolled or entered for creatures, by creature UIN.
     */
    private HashMap<Long, Integer> _savesByCreature;

    /**
     * Marks a creature without a recorded save total.
     */
    public static final int NO_SAVE_TOTAL = Byte.MIN_VALUE + 1;

    public SpellEffectTemplate(String name, int duration, int saveDC, byte saveType, String saveResult, EffectModifiers effectModifiers) {

        this._name = name;

        try {
            // If the Rules lookup throws, the exception is printed and both statics keep their
            // previous values.
            INSTANT = (String) Rules.getInstance().getFieldValue("Rules.Duration.INSTANT");
            INFINITE = (String) Rules.getInstance().getFieldValue("Rules.Duration.INFINITE");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Accepts NO_DURATION or any value of 1 or more. For example, 0 or -5 throw, while -1 and
        // 3 pass.
        if (duration != NO_DURATION && duration < 1) throw new IllegalArgumentException("Duration must start > 0");
        // Duration.
        this._duration = duration;
        // Uses the INSTANT value just loaded above. A counted or infinite mode has to be set
        // afterwards through setDurationMode.
        this._durationMode = SpellEffectTemplate.INSTANT; // Instantaneous by default.

        // If a saving throw is required.
        this._saveDC = saveDC;

        // Type of saving throw.
        this._saveType = saveType;

        // What happens on a successful save.
        this._saveResult = saveResult;

        this._effectModifiers = effectModifiers;
    }

    /**
     * A lasting (infinite) effect without a save, named after what it records and its value, for
     * example "Hide: 19".
     */
    public static SpellEffectTemplate buildNamedInfinite(String name, int value) {
        byte save = 0;
        // Duration 1 is passed only to satisfy the constructor's check. Once the mode is switched
        // to INFINITE, accessDurationInRounds returns Integer.MAX_VALUE.
        SpellEffectTemplate set = new SpellEffectTemplate(name + ": " + value, 1, NO_SAVE, save, "?", new EffectModifiers());
        set.setDurationMode(INFINITE);
        return set;
    }

    public static SpellEffectTemplate buildDefault() {

        byte save = 0;

        // With NO_DURATION and NO_SAVE, hasSavingThrow is false and accessDurationInRounds returns
        // -1.
        SpellEffectTemplate set = new SpellEffectTemplate("?", NO_DURATION, NO_SAVE, save, "?", new EffectModifiers());

        return set;

    }

    public String getName() {
        return this._name;
    }

    public boolean hasDuration() {
        // A mode that is neither instant nor infinite is treated as a counted duration in
        // _duration units.
        return !isInstant() && !isInfinite();
    }

    public int getDuration() {
        return this._duration;
    }

    public boolean isInstant() {
        return SpellEffectTemplate.INSTANT.equals(this._durationMode);
    }

    public boolean isInfinite() {
        return SpellEffectTemplate.INFINITE.equals(this._durationMode);
    }

    public int accessDurationInRounds() {
        // Checked before the mode, so an infinite effect whose duration is NO_DURATION still
        // returns -1 rather than Integer.MAX_VALUE.
        if (this._duration == NO_DURATION) return NO_DURATION;

        if (SpellEffectTemplate.INFINITE.equals(this._durationMode)) return Integer.MAX_VALUE;

        try {
            // Rules converts the pair, for example 3 with some counted mode, into rounds. Failure
            // falls through to NO_DURATION below.
            return (Integer) Rules.getInstance().invokeMethod("Rules.Duration.convertToRounds", new Object[]{
                    new Integer(this._duration), this._durationMode});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return NO_DURATION;
    }

    public boolean hasSavingThrow() {
        return this._saveDC != NO_SAVE;
    }

    public int getSaveDC() {
        return this._saveDC;
    }

    public byte getSaveType() {
        return this._saveType;
    }

    /**
     * The save total recorded for the creature, or NO_SAVE_TOTAL (-127) when it has to roll.
     */
    public int getSave(long creatureUIN) {
        // The map is created lazily by setSave, so null simply means no totals have been recorded
        // yet.
        if (null == _savesByCreature)
            return NO_SAVE_TOTAL;
        Integer total = _savesByCreature.get(creatureUIN);
        return null == total ? NO_SAVE_TOTAL : total;
    }

    /**
     * Records the creature's save total against this effect; NO_SAVE_TOTAL clears it.
     */
    public void setSave(long creatureUIN, int total) {
        if (null == _savesByCreature)
            _savesByCreature = new HashMap<Long, Integer>();
        // Any total at or below -127 removes the entry instead of storing it. For example,
        // setSave(7, -200) clears creature 7, and getSave(7) then returns NO_SAVE_TOTAL.
        if (total <= NO_SAVE_TOTAL)
            _savesByCreature.remove(creatureUIN);
        else
            _savesByCreature.put(creatureUIN, total);
    }

    public String getSaveResult() {
        return this._saveResult;
    }

    public EffectModifiers getEffectModifiers() {
        return this._effectModifiers;
    }

    public short getSpellResistanceRoll() {
        return this._spellResistanceRoll;
    }

    public void setEffectModifiers(EffectModifiers mod) {
        this._effectModifiers = mod;
    }

    public void setDuration(int duration) {
        this._duration = duration;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setSaveDC(int saveDC) {
        this._saveDC = saveDC;
    }

    public void setSaveResult(String saveResult) {
        this._saveResult = saveResult;
    }

    public void setSaveType(byte saveType) {
        this._saveType = saveType;
    }

    public void setSpellResistanceRoll(short spellResistanceRoll) {
        this._spellResistanceRoll = spellResistanceRoll;
    }

    /**
     * Leaves every field at its Java default, with name and mode null and duration 0. It skips
     * both the duration check and the Rules lookup.
     */
    public SpellEffectTemplate() {
    }

    public String getDurationMode() {
        return this._durationMode;
    }

    public void setDurationMode(String durationMode) {
        this._durationMode = durationMode;
    }

    public String formatDuration() {
        String format = "";
        try {
            // Works from accessDurationInRounds, so an infinite effect passes Integer.MAX_VALUE
            // and a missing duration passes -1. A failure returns the empty string.
            format = (String) Rules.getInstance().invokeMethod("Rules.Duration.formatRounds", new Object[]{
                    new Integer(accessDurationInRounds())});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return format;
    }

    public String formatSave() {
        String name = "";

        try {
            // On failure the save name stays empty and the rest of the message is still built.
            name = (String) Rules.getInstance().invokeMethod("Rules.Save.GetName", new Object[]{
                    new Byte(this._saveType)});
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For DC 15, a save type that Rules names "Will" and result "negates", this yields "DC 15
        // Will negates".
        StringBuffer msg = new StringBuffer("DC ");
        msg.append(this._saveDC).append(' ').append(name);
        msg.append(' ').append(this._saveResult);

        return msg.toString();
    }
}
