/*
 * Defines the "bow" attack style. Its name keys a damage-multiplier lookup in Rules, and its
 * power-attack damage bonus follows the app's power-attack rule mode.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

import org.apache.log4j.Logger;

public class CreatureAttackStyle_Bow extends CreatureAttackStyle {
    private static final long serialVersionUID = 2014479925022776426L;
    private static final Logger lg = Logger.getLogger(CreatureAttackStyle_Bow.class);


    @Override
    public String declareName() {
        return "bow";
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
        Rules.PowerAttack mode = app.getAdditionalRules().getPowerAttack();

        // ThreeFive passes the chosen value through (3 gives +3), Pathfinder derives it from the
        // creature's BAB at factor 2, and other modes give 0, with unknown ones logged.
        switch (mode) {
            case ThreeFive:
                return powerAttack;
            case Pathfinder:
                int bab = ctr.getClasses().resolveBAB(app, ctr);
                return resolvePathfinderPowerAttackDamage(bab, 2);
            case NA:
            case Default:
                return 0;
            default:
                lg.error("Unsupported power attack: " + mode);
                return 0;
        }
    }

    public static void main(String [] args){
        // Debug entry point; output appears only if debug logging is enabled for this class.
        for(int i = 0; i < 24; ++i){ // bab 23
            lg.debug("BAB " + i + " damage +" + resolvePathfinderPowerAttackDamage(i, 3));
        }
    }
}
