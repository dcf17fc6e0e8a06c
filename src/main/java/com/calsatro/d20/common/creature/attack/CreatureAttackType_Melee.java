/*
 * Attack type "melee" whose attack modifier comes from the STR code, which is refreshed from Rules
 * on each call. If the lookup fails, the previous code is used, which is 0 at first. The creature
 * call sits outside the try, so its exceptions propagate.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

public class CreatureAttackType_Melee implements CreatureAttackType {
	
	private static byte STR = 0;

	@Override
	public String declareName() {
		return "melee";
	}
	
	@Override
	public int resolveAttackModifier( CreatureTemplate creature ) {
		try {
			STR = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.STR");
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return creature.accessAbilityScoreMod(STR);
	}
}
