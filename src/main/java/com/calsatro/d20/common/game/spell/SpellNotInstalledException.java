package com.calsatro.d20.common.game.spell;

/**
 * Message names what was looked up.
 */
public class SpellNotInstalledException extends Exception
{
	public SpellNotInstalledException(String name)
	{
		super("The Spell " + name + " is not installed");
	}
}
