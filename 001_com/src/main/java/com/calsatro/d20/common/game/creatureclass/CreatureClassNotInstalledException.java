package com.calsatro.d20.common.game.creatureclass;

/**
 * Message names what was looked up.
 */
public class CreatureClassNotInstalledException extends Exception
{
	public CreatureClassNotInstalledException(String name)
	{
		super("The Creature Class " + name + " is not installed");
	}
}
