package com.calsatro.d20.common.game.skill;

/**
 * Thrown when an encoded skill cannot be read.
 */
public class MalformedSkillException extends Exception
{
	public MalformedSkillException(String message)
	{
		super(message);
	}
}
