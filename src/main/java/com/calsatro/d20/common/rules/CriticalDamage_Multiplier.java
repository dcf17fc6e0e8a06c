package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.D20LF;

import javax.swing.JComponent;

/**
 * The damage dice and modifier are rolled again for every step of the multiplier: x2 rolls twice
 * in all, x3 three times.
 */
@SuppressWarnings("serial")
public class CriticalDamage_Multiplier
extends CriticalDamageRule
{
	public static final String NAME = "xMultiplier";

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	protected JComponent buildContent()
	{
		return D20LF.L.labelCommon("Dice and modifiers are multiplied");
	}
}
