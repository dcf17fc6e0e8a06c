package com.calsatro.d20.common.dice;

/**
 * Thrown when a text cannot be read as dice notation such as "2d6+1".
 */
public class DiceFormatException extends Exception
{
	public DiceFormatException(String dice)
	{
		super("Invalid dice format: " + dice);
	}

	public DiceFormatException(String dice, String reason)
	{
		super("Invalid dice format: " + dice + " (" + reason + ")");
	}
}
