package com.calsatro.d20.common.game.spell;

/**
 * Message names the spell and, when given, the character that made it invalid.
 */
public class SpellMalformedException extends Exception
{
	public SpellMalformedException(String name)
	{
		super("The Spell "+name+" is malformed");
	}

	public SpellMalformedException(String name, char badchar)
	{
		super("The Spell "+name+" contains illegal character '"+badchar+"'");
	}
}
