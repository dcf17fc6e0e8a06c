/*
 * Defines the off-hand attack style. Its damage multiplier is asked of the rules script by the
 * name "off-hand", falling back to 0.5 if the call fails. Its power-attack bonus depends on the
 * application's rule set: the amount passed in under ThreeFive, and factor 1 under Pathfinder.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

import org.apache.log4j.Logger;

public class CreatureAttackStyle_OffHand extends CreatureAttackStyle{

	private static final long serialVersionUID = 3316471447181572133L;
	
	private static final Logger lg = Logger.getLogger(CreatureAttackStyle_OffHand.class);
	
	@Override
	public String declareName() {
		return "off-hand";
	}

	@Override
	public float declareDamageMultiplier() {
        try {
            // A throwing call, or a result that is not a Float, takes the fallback of 0.5.
            return (float) Rules.getInstance().invokeMethod("Rules.Attack.getDamageMultiplierByType", declareName() );
        }
        catch(Exception e) {
            return .5f;
        }
	}
	@Override
	public int resolvePowerAttackDamage(AbstractApp app,CreatureTemplate ctr, int powerAttack){
		Rules.PowerAttack mode = app.getAdditionalRules().getPowerAttack();
		switch(mode){
			case ThreeFive:{
				return powerAttack;
			}
			case Pathfinder:{
				// Factor 1 gives the smallest Pathfinder bonus of the three styles.
				return resolvePathfinderPowerAttackDamage(ctr.getClasses().resolveBAB(app, ctr), 1);
			}
			case NA:
				return 0;
			default:
				// Any mode without its own case, Default included, logs an error and gives 0.
				lg.error("Unsupported power attack: "+mode);
				return 0;
		}
	}
	
	public static void main(String[] args) {
		// This logs the Pathfinder bonus at factor 1 for base attack bonus 0 through 23.
		for(int i=0;i<24;i++){
			lg.debug("BAB " + i+" damage +"+resolvePathfinderPowerAttackDamage(i, 1));
		}
	}

}
