/*
 * Serializable snapshot of an effect holding only a name, the rounds left and the modifiers, where
 * Integer.MAX_VALUE rounds marks an unlimited effect. formatDetail and toString build display text
 * from these fields, the modifiers through EffectModifiersFormatter.
 */
package com.calsatro.d20.common.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectModifiersFormatter;

import java.io.Serializable;

/**
 * The copy of an effect that is sent to players: name, rounds left and modifiers only.
 */
public class PublicEffectInPlay implements GenericEffectModel, Serializable
{
	/**
	 * A fixed id, so a copy serialized on one side is read back on the other while the fields
	 * match.
	 */
	private static final long serialVersionUID = 4410718925319035128L;

	private final String _name;
	private final int _roundsRemaining;
	private final EffectModifiers _effectModifiers;

	public PublicEffectInPlay(String name, int roundsRemaining, EffectModifiers effectModifiers)
	{
		_name = name;
		_roundsRemaining = roundsRemaining;
		_effectModifiers = effectModifiers;
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public int getRoundsRemaining()
	{
		return _roundsRemaining;
	}

	@Override
	public boolean isUnlimited()
	{
		// Only the exact value counts: 3 rounds gives false, 2147483647 gives true.
		return _roundsRemaining == Integer.MAX_VALUE;
	}

	@Override
	public EffectModifiers getEffectModifiers()
	{
		return _effectModifiers;
	}

	@Override
	public String formatDetail(AbstractApp app)
	{
		return formatEffectModifiers(app, this);
	}

	/**
	 * One-line summary of the effect's modifiers, or an empty text when it has none.
	 */
	public static String formatEffectModifiers(AbstractApp app, GenericEffectModel effect)
	{
		// Without modifiers the formatter is never built and the result is "".
		if (null == effect.getEffectModifiers())
			return "";
		return new EffectModifiersFormatter(effect.getEffectModifiers()).formatEffectModifiers(app);
	}

	@Override
	public String toString()
	{
		return _name + " (" + D20LF.formatRoundsRemaining(isUnlimited(), _roundsRemaining) + ")";
	}
}
