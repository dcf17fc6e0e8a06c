/*
 * Groups an effect's temporary, bonus and fast-heal hit point modifiers, each created with its own
 * label, and joins them into one string in that fixed order. The getters hand back the held
 * objects and the setters swap in another modifier.
 */
package com.calsatro.d20.common.game.effect;

import java.io.Serializable;

public final class EffectModifierHitPoints implements EffectConstants, Serializable {
    private EffectScoreModifier _tempHP = new EffectScoreModifier("Temp HP");
    private EffectScoreModifier _bonusHP = new EffectScoreModifier("Bonus HP");
    private EffectScoreModifier _fastHeal = new EffectScoreModifier("Fast Heal");

    public EffectScoreModifier getTempHP() {
        return _tempHP;
    }

    public void setTempHP(EffectScoreModifier tempHP) {
        _tempHP = tempHP;
    }

    public EffectScoreModifier getBonusHP() {
        return _bonusHP;
    }

    public void setBonusHP(EffectScoreModifier bonusHP) {
        _bonusHP = bonusHP;
    }

    public EffectScoreModifier getFastHeal() {
        return _fastHeal;
    }

    public void setFastHeal(EffectScoreModifier fastHeal) {
        _fastHeal = fastHeal;
    }

    public String toString() {
        String hpString = "";
        String modifier = _tempHP.toString();
        // A modifier whose text is empty is skipped entirely, tag included.
        if (modifier.length() != 0)
            hpString = "TEMPHP:" + modifier;
        modifier = _bonusHP.toString();
        if (modifier.length() != 0) {
            // The separator goes in only after an existing part. With temp and fast heal set and
            // bonus empty, the result is TEMPHP:a|FASTHEAL:c.
            if (hpString.length() > 0)
                hpString = hpString + "|";
            hpString = hpString + "BONUSHP:" + modifier;
        }
        modifier = _fastHeal.toString();
        if (modifier.length() != 0) {
            if (hpString.length() > 0)
                hpString = hpString + "|";
            hpString = hpString + "FASTHEAL:" + modifier;
        }
        return hpString;
    }
}
