package com.calsatro.d20.common.game.spell;

/**
 * A SAM interface for dealing with spells being cast.
 */
public interface SpellBeingCastListener
{
	/** When a spell is cast and the client recognizes it as such */
	public void recognizeSpellBeingCast(SpellBeingCast spell);
}
