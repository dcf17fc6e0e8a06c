package com.calsatro.d20.common.dice;

/**
 * A SAM interface for dealing with dice rolls.
 */
public interface DiceRollListener
{
	/** When rolling a dice and the client recognizes it as such */
	public void recognizeRoll(Dice d);
}
