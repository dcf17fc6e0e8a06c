package com.calsatro.d20.common.game.spell;

/**
 * Message names what was looked up.
 */
public class SpellNotFoundException extends Exception
{
	public SpellNotFoundException(String name)
	{
		super("The Spell " + name + " was not found");
	}
}
