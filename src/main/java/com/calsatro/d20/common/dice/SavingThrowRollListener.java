package com.calsatro.d20.common.dice;

/**
 * A SAM interface for dealing with saving throw rolls.
 */
public interface SavingThrowRollListener
{
	/** When rolling a saving throw and the client recognizes it as such */
	public void recognizeSavingThrow(SavingThrow save);
}
