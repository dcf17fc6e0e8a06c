/*
 * Defines the one-handed attack style. Its damage multiplier is asked of the rules script by the
 * name "1-hand", falling back to 1 if the call fails. Its power-attack bonus depends on the
 * application's selected power-attack rule set.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

import org.apache.log4j.Logger;

public class CreatureAttackStyle_1Hand extends CreatureAttackStyle{

	private static final Logger lg = Logger.getLogger(CreatureAttackStyle_1Hand.class);
	private static final long serialVersionUID = 5590001588251800575L;

	@Override
	public String declareName() {
		return "1-hand";
	}

	@Override
	public float declareDamageMultiplier() {
        try {
            // A throwing call, or a result that is not a Float, takes the fallback of 1.
            return (float) Rules.getInstance().invokeMethod("Rules.Attack.getDamageMultiplierByType", declareName() );
        }
        catch(Exception e) {
            return 1;
        }
	}
	
	@Override
	public int resolvePowerAttackDamage(AbstractApp app,CreatureTemplate ctr, int powerAttack){
		Rules.PowerAttack mode = app.getAdditionalRules().getPowerAttack();
		switch(mode){
			case ThreeFive:{
				// Under ThreeFive the damage bonus equals the power-attack amount passed in.
				return powerAttack;
			}
			case Pathfinder:{
				// Under Pathfinder the bonus is computed from the creature's base attack bonus
				// with factor 2.
				return resolvePathfinderPowerAttackDamage(ctr.getClasses().resolveBAB(app, ctr), 2);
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
		// This logs the Pathfinder bonus at factor 2 for base attack bonus 0 through 23.
		for(int i=0;i<24;i++){
			lg.debug("BAB " + i+" damage +"+resolvePathfinderPowerAttackDamage(i, 2));
		}
	}

}
