package com.calsatro.d20.common.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.effect.EffectModifiers;

/**
 * An effect on creatures that lasts a number of rounds; Integer.MAX_VALUE rounds means unlimited.
 */
public interface GenericEffectModel
{
	String getName();

	int getRoundsRemaining();

	boolean isUnlimited();

	EffectModifiers getEffectModifiers();

	String formatDetail(AbstractApp app);
}
