/*
 * Base for a hit-point change whose amount a subclass computes, optionally tagged with an attack
 * quality that sets its sign and its display label.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Healing;

import java.io.Serializable;

public abstract class EffectDeltaHP implements Serializable {
    public static final String NORMAL = "normal";
    private CreatureAttackQuality _type = null;

    public final boolean hasType() {
        return null != _type;
    }

    public final CreatureAttackQuality getType() {
        return _type;
    }

    public final void setType(CreatureAttackQuality type) {
        _type = type;
    }

    protected abstract int resolveDeltaHP();

    /**
     * Healing flips the sign: a subclass amount of 8 resolves to -8 under a healing quality, and
     * to 8 otherwise, including when no type is set.
     */
    public final int resolve() {
        int delta = resolveDeltaHP();
        if (isHealing())
            return -delta;
        else
            return delta;
    }

    public boolean isHealing() {
        return (_type instanceof CreatureAttackQuality_Healing);
    }

    public abstract String formatUnresolvedForm();

    /**
     * Falls back to NORMAL when no quality has been set.
     */
    public String formatType() {
        if (hasType())
            return getType().declareName();
        else
            return NORMAL;
    }
}
