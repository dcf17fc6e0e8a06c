/*
 * Tracks a named special ability with a use counter, a spell-effect template, and numeric use and
 * target mode codes. hasUseLeft checks the counter, use spends one use and reset refills it, but
 * only when the mode is not at-will. Display text comes from toString and formatUses, for example
 * "Smite (1/2)" for a limited ability or the plain name for an at-will one. Instances sort by
 * name, ignoring case.
 */
package com.calsatro.d20.common.creature;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.effect.EffectModifiersFormatter;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;

import java.io.Serializable;

/**
 * Ordered through the raw Comparable by name, ignoring case, and serializable with a fixed
 * serialVersionUID.
 */
@Deprecated
public final class SpecialAbility extends FeatureTrigger implements Comparable, Serializable {
    private SpellEffectTemplate _effect;

    /**
     * Remaining uses; it is only read or decremented when _useMode is not AT_WILL.
     */
    private short _usesRemain;

    private short _usesTotal;

    /**
     * One of the Uses codes; formatUseMode also uses it as an index into Uses.NAMES.
     */
    private short _useMode;

    /**
     * One of the Targets codes.
     */
    private short _targetMode;

    public SpecialAbility() {
        this("New Ability");
    }

    public SpecialAbility(String name) {
        setName(name);
        setSource(TYPE_SPECIAL_ABILITY);
        // Defaults are one remaining use out of one, usable at will, with no targeting.
        _effect = SpellEffectTemplate.buildDefault();
        _usesRemain = 1;
        _usesTotal = 1;
        _useMode = Uses.AT_WILL;
        _targetMode = Targets.NONE;
    }

    /**
     * Creates a SpecialAbility from a SpellBeingCast.
     * Only the name is copied; everything else gets the defaults.
     *
     * @param spell The SpellBeingCast to take the name from.
     */
    public SpecialAbility(SpellBeingCast spell) {
        this(spell.accessSpell().accessName());
        setSource(TYPE_SPECIAL_ABILITY);
    }

    public boolean hasUseLeft() {
        // At-will abilities report a use left whatever the counter holds; for a limited mode, 0/3
        // gives false and 1/3 gives true.
        return _useMode == Uses.AT_WILL || _usesRemain > 0;
    }

    public void use() {
        // Only limited modes spend a use, and the counter is decremented as is, with hasUseLeft as
        // the separate check.
        if (_useMode != Uses.AT_WILL)
            _usesRemain--;
    }

    public void reset() {
        // Refills the allotment, so 0/3 becomes 3/3 whatever the mode.
        _usesRemain = _usesTotal;
    }

    public SpellEffectTemplate getEffect() {
        return _effect;
    }

    @Override
    public String getType() {
        return TYPE_SPECIAL_ABILITY;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public short getTargetMode() {
        return _targetMode;
    }

    public short getUseMode() {
        return _useMode;
    }

    public short getUsesRemain() {
        return _usesRemain;
    }

    public short getUsesTotal() {
        return _usesTotal;
    }

    public void setEffect(SpellEffectTemplate effect) {
        _effect = effect;
    }

    @Override
    public void setName(String name) {
        this.name = name;
        // A null name is stored as "?", so compareTo and toString get a string when the name was
        // set through this method.
        if (null == name)
            this.name = "?";
    }

    @Override
    public void syncPropertiesFrom(FeatureTrigger trigger) {
        super.syncPropertiesFrom(trigger);
    }

    public void setTargetMode(short targetMode) {
        _targetMode = targetMode;
    }

    public void setUseMode(short useMode) {
        _useMode = useMode;
    }

    public void setUsesRemain(short usesRemain) {
        _usesRemain = usesRemain;
    }

    public void setUsesTotal(short usesTotal) {
        _usesTotal = usesTotal;
    }

    /**
     * Compares names case-insensitively, and any object that is not a SpecialAbility compares as
     * equal.
     */
    public int compareTo(Object o) {
        if (o instanceof SpecialAbility)
            return name.compareToIgnoreCase(((SpecialAbility) o).name);
        else
            return 0;
    }

    public String toString() {
        StringBuffer nameBuf = new StringBuffer(name);
        // Limited abilities get their count in parentheses, e.g. "Smite (1/2)"; at-will ones show
        // only the name.
        if (_useMode != Uses.AT_WILL)
            nameBuf.append(" (").append(formatUses()).append(')');
        return new String(nameBuf);
    }

    public String formatUses() {
        // At-will abilities show the infinity sign instead of a remaining/total count.
        if (_useMode == Uses.AT_WILL)
            return "\u221E";
        else {
            StringBuffer buf = new StringBuffer();
            buf.append(_usesRemain);
            buf.append('/');
            buf.append(_usesTotal);
            return buf.toString();
        }
    }

    public String formatUseMode() {
        // _useMode must be 0 to 4 to index NAMES; other values throw
        // ArrayIndexOutOfBoundsException.
        return Uses.NAMES[_useMode];
    }

    public String formatTooltip() {
        return name;
    }

    /**
     * Joins the name and uses text, the effect's duration and save text, and its modifiers
     * formatted against the app.
     */
    public String toFullDescription(AbstractApp<?> app) {
        StringBuilder desc = new StringBuilder(toString());
        desc.append(_effect.formatDuration());
        desc.append(_effect.formatSave());
        EffectModifiersFormatter formatter = new EffectModifiersFormatter(_effect.getEffectModifiers());
        desc.append(formatter.formatEffectModifiers(app));
        return desc.toString();
    }

    /**
     * Use-mode codes stored in _useMode; each code is the position of its label in NAMES.
     */
    public static class Uses {
        public static final byte
                // Can always be used
                AT_WILL = 0x00,
        PER_DAY = 0x01,
        PER_INIT = 0x02,
        CHARGE = 0x03,
        RECHARGE = 0x04;
        public static final String[] NAMES = {"At Will", "Per Day", "Per Init",
                "Charge", "Recharge"};
    }

    /**
     * Target-mode codes stored in _targetMode.
     */
    public static class Targets {
        public static final byte
                NONE = 0x00,
        SELF = 0x01,
        MANUAL = 0x02,
        TEMPLATE = 0x03;
    }

    public static final String SPONTANEOUS_ABILITY = "spontaneous ability";

    public static final String TYPE_SPECIAL_ABILITY = "Special Ability";

    private static final long serialVersionUID = 7538124383129857837L;
}
