/*
 * Defines the two-handed attack style. Its damage multiplier is asked of the rules script by the
 * name "2-hand", falling back to 1.5 if the call fails. Its power-attack bonus depends on the
 * application's power-attack rule set, and is larger than the one-handed bonus in both supported
 * modes.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

import org.apache.log4j.Logger;

public class CreatureAttackStyle_2Hand extends CreatureAttackStyle{

	private static final long serialVersionUID = -2330536486147922472L;
	
	private static final Logger lg = Logger.getLogger(CreatureAttackStyle_2Hand.class);
	@Override
	public String declareName() {
		return "2-hand";
	}
	
	@Override
	public float declareDamageMultiplier() {
        try {
            // A throwing call, or a result that is not a Float, takes the fallback of 1.5.
            return (float) Rules.getInstance().invokeMethod("Rules.Attack.getDamageMultiplierByType", declareName() );
        }
        catch(Exception e) {
            return 1.5f;
        }
	}

	@Override
	public int resolvePowerAttackDamage(AbstractApp app, CreatureTemplate ctr, int powerAttack){
		Rules.PowerAttack mode = app.getAdditionalRules().getPowerAttack();
		switch(mode){
			case ThreeFive:{
				// Under ThreeFive a two-handed attack doubles the power-attack amount, so 3
				// becomes 6.
				powerAttack *= 2;
				return powerAttack;
			}
			case Pathfinder:{
				// Under Pathfinder the bonus is computed from the creature's base attack bonus
				// with factor 3, against factor 2 for one hand.
				return resolvePathfinderPowerAttackDamage(ctr.getClasses().resolveBAB(app, ctr), 3);
			}
			case NA:
				return 0;
			case Default:
				return 0;
			default:
				// Modes without their own case log an error and give no bonus.
				lg.error("Unsupported power attack: "+mode);
				return 0;
		}
	}
	
	public static void main(String[] args) {
		// This logs the Pathfinder bonus at factor 3 for base attack bonus 0 through 23.
		for(int i=0;i<24;i++){
			lg.debug("BAB " + i+" damage +"+resolvePathfinderPowerAttackDamage(i, 3));
		}
	}

}
