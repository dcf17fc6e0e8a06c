package com.calsatro.d20.common.game;

import com.calsatro.d20.common.init.GenericInitModel;

import java.io.Serializable;

/**
 * Looks the creature up by UIN each time, so the result follows the game's current copy and is
 * null once the creature has left the game.
 */
public final class Provider_CreatureByUIN implements Provider_AbstractCreatureInPlay, Serializable
{
	private final long _uin;

	public Provider_CreatureByUIN(long uin)
	{
		_uin = uin;
	}

	public Provider_CreatureByUIN(AbstractCreatureInPlay creature)
	{
		this(creature.getUIN());
	}

	@Override
	public AbstractCreatureInPlay provideCreature(GenericInitModel game)
	{
		return (AbstractCreatureInPlay) game.accessCreatureByUIN(_uin);
	}
}
