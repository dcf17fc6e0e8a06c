/*
 * Checked exception whose message names a malformed trait and, optionally, the illegal character
 * found in it.
 */
package com.calsatro.d20.common.game.trait;

public class TraitMalformedException extends Exception
{
	public TraitMalformedException(String name)
	{
		super("The Trait "+name+" is malformed");
	}
	
	public TraitMalformedException(String name, char badchar)
	{
		super("The Trait "+name+" contains illegal character '"+badchar+"'");
	}
}
