package com.calsatro.d20.common.game.creatureclass;

import com.lorbenix.common.control.exception.UserVisibleException;

/**
 * Message names what was looked up; it is meant for the user.
 */
public class CreatureClassNotInstalledException extends UserVisibleException
{
	public CreatureClassNotInstalledException(String name)
	{
		super("The Creature Class " + name + " is not installed");
	}
}
