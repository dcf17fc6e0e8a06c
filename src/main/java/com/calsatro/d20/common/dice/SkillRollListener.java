package com.calsatro.d20.common.dice;

import com.calsatro.d20.common.game.skill.GenericSkill;

/**
 * A SAM interface for dealing with skill rolls.
 */
public interface SkillRollListener
{
	/** When rolling a special dice of an skill and the client recognizes it as such */
	public void recognizeSkillRoll(GenericSkill skill);

	/** A passive (take-ten style) use of the skill; listeners without one treat it as a roll */
	public default void recognizePassiveSkillRoll(GenericSkill skill) {
		recognizeSkillRoll(skill);
	}
}
