/*
 * Attack type "range" whose attack modifier is the creature's modifier for the Rules DEX code. Any
 * exception, whether from the lookup or from the creature, prints a trace and yields 0.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

public class CreatureAttackType_Range implements CreatureAttackType
{
	
	@Override
	public String declareName() {
		return "range";
	}
	
	@Override
	public int resolveAttackModifier( CreatureTemplate creature ) {
		int mod = 0;
		try {
			mod = creature.accessAbilityScoreMod((Byte) Rules.getInstance().getFieldValue("Rules.Ability.DEX"));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return mod;
	}
}
