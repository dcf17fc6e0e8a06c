package com.calsatro.d20.common.dice;

/**
 * A SAM interface for dealing with ability checks.
 */
public interface AbilityRollListener
{
	/** When rolling an ability check and the client recognizes it as such */
	public void recognizeAbilityRoll(AbilityRoll roll);
}
