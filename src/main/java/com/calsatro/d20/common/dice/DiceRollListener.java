package com.calsatro.d20.common.dice;

import com.calsatro.d20.common.creature.GenericCreatureModel;

import java.util.ArrayList;

/**
 * A SAM interface for dealing with dice rolls.
 */
public interface DiceRollListener
{
	/** When rolling a dice and the client recognizes it as such */
	public void recognizeRoll(Dice d);

	/** The same roll made once for each of these creatures */
	public void recognizeRoll(Dice d, ArrayList<GenericCreatureModel> creatures);
}
