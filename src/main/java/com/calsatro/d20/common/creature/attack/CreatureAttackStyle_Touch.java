/*
 * Defines the "touch" attack style, which gets a larger power-attack damage bonus than the bow and
 * thrown styles. It scales the chosen value by two under ThreeFive rules and uses factor 3 instead
 * of 2 under Pathfinder. Its damage multiplier comes from the same name-keyed Rules lookup.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

import org.apache.log4j.Logger;

public class CreatureAttackStyle_Touch extends CreatureAttackStyle {
    private static final long serialVersionUID = 5034300499762446838L;
    private static final Logger lg = Logger.getLogger(CreatureAttackStyle_Touch.class);

    /** Name of this attack style */
    @Override
    public String declareName(){
        return "touch";
    }

    /** Any effect on damage */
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
        Rules.PowerAttack mode = app.getAdditionalRules().getPowerAttack();

        switch (mode) {
            case ThreeFive:
                // Doubles the chosen value, so a power attack of 3 adds 6 damage.
                return powerAttack * 2;
            case Pathfinder:
                int bab = ctr.getClasses().resolveBAB(app, ctr);
                // Factor 3 here against 2 for bow and thrown is what gives touch its larger
                // Pathfinder bonus at the same BAB.
                return resolvePathfinderPowerAttackDamage(bab, 3);
            case NA:
            case Default:
                return 0;
            // Modes not listed above are logged and add no damage.
            default:
                lg.error("Unsupported power attack: " + mode);
                return 0;
        }
    }

    public static void main(String [] args){
        // Debug entry point using the same factor 3 as this style's Pathfinder case.
        for(int i = 0; i < 24; ++i){ // bab 23
            lg.debug("BAB " + i + " damage +" + resolvePathfinderPowerAttackDamage(i, 3));
        }
    }
}
