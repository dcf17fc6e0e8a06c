/*
 * Defines the "ray" attack style, whose name keys a damage-multiplier lookup in Rules and which
 * never adds power-attack damage.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

import org.apache.log4j.Logger;

public class CreatureAttackStyle_Ray extends CreatureAttackStyle {
    private static final long serialVersionUID = -5539971825698497853L;
    private static final Logger lg = Logger.getLogger(CreatureAttackStyle_Ray.class);


    @Override
    public String declareName() {
        return "ray";
    }

    @Override
    public float declareDamageMultiplier() {
        try {
            // Any exception from the lookup or the conversion falls back to 1.0, leaving damage
            // unscaled.
            return (float) Rules.getInstance().invokeMethod("Rules.Attack.getDamageMultiplierByType",
                    declareName());
        }catch (Exception e) {
            return 1.0f;
        }
    }

    @Override
    public int resolvePowerAttackDamage(AbstractApp app, CreatureTemplate ctr, int powerAttack) {
        // Returns 0 whatever the rule mode or chosen value.
        return 0; // no power attack for rays
    }

    public static void main(String [] args){
        // Debug entry point logging Pathfinder bonuses at factor 3.
        for(int i = 0; i < 24; ++i){ // bab 23
            lg.debug("BAB " + i + " damage +" + resolvePathfinderPowerAttackDamage(i, 3));
        }
    }
}
