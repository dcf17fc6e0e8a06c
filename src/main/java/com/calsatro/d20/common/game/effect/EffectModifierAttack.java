/*
 * Holds the to-hit, damage and grapple modifiers that an effect applies to attacks, each built
 * with its own label, and joins them into one tagged string. The getters return the held modifier
 * objects themselves, so changes made through them show in later toString calls. The setters
 * replace a modifier outright.
 */
package com.calsatro.d20.common.game.effect;

import java.io.Serializable;

public final class EffectModifierAttack implements EffectConstants, Serializable {
    private EffectScoreModifier _toHitModifier = new EffectScoreModifier("To Hit");
    private EffectScoreModifier _damageModifier = new EffectScoreModifier("Damage");
    private EffectScoreModifier _grappleModifier = new EffectScoreModifier("Grapple");

    public EffectScoreModifier getToHitModifier() {
        return _toHitModifier;
    }

    public void setToHitModifier(EffectScoreModifier toHit) {
        _toHitModifier = toHit;
    }

    public EffectScoreModifier getDamageModifier() {
        return _damageModifier;
    }

    public void setDamageModifier(EffectScoreModifier damage) {
        _damageModifier = damage;
    }

    public EffectScoreModifier getGrappleModifier() {
        return _grappleModifier;
    }

    public void setGrappleModifier(EffectScoreModifier grapple) {
        _grappleModifier = grapple;
    }

    public String toString() {
        String attackString = "";
        String modifier = _toHitModifier.toString();
        // A part is written only when its modifier's text is non-empty; an empty part adds neither
        // its tag nor a separator.
        if (modifier.length() != 0)
            attackString = "TOHIT:" + modifier;
        modifier = _damageModifier.toString();
        if (modifier.length() != 0) {
            // The pipe is added only when an earlier part exists, so with only damage set the
            // result starts directly with DAMAGE: and has no leading separator.
            if (attackString.length() > 0)
                attackString = attackString + "|";
            attackString = attackString + "DAMAGE:" + modifier;
        }
        modifier = _grappleModifier.toString();
        if (modifier.length() != 0) {
            if (attackString.length() > 0)
                attackString = attackString + "|";
            attackString = attackString + "GRAPPLE:" + modifier;
        }
        return attackString;
    }
}
