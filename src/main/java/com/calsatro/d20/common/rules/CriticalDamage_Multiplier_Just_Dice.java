package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.Dice;

import javax.swing.JComponent;

/**
 * Only the damage dice are rolled again for every step of the multiplier; the modifier counts
 * once. For example 1d8+3 at x2 deals 2d8+3.
 */
@SuppressWarnings("serial")
public class CriticalDamage_Multiplier_Just_Dice
extends CriticalDamageRule
{
	public static final String NAME = "xDice";

	@Override
	public int resolveCriticalDamage(Dice dice, int critMultiplier, int naturalDamage, StringBuffer msg)
	{
		if(critMultiplier <= 1)
			return append(msg, dice.getNum() * dice.getSides());

		int extra = 0;
		for(int i = 1; i < critMultiplier; i++)
			extra += append(msg, rollDice(dice, false));
		return extra;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	protected JComponent buildContent()
	{
		return D20LF.L.labelCommon("Only dice are multiplied");
	}
}
