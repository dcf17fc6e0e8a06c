/*
 * Rolls a Dice once at construction and keeps each die's face, the sides and the modifier, so the
 * total, the all-max and all-min checks and a printed breakdown can all be read later without
 * rolling again.
 */
package com.calsatro.d20.common.dice;

public class DiceRollResult
{
	private int[] _diceResults;
	private int _sides;
	private int _modifier;

	public DiceRollResult(Dice dice)
	{
		_sides = dice.getSides();
		_modifier = dice.getMod();
		
		_diceResults = new int[ dice.getNum() ];
		// Each die is rolled through a one-die Dice with the same sides, so every face is stored
		// on its own.
		Dice singleDie = new Dice( 1, _sides );
		for( int i = 0; i < _diceResults.length ; i++ )
		{
			_diceResults[i] = singleDie.simpleRoll();
		}
	}
	
	public int resolveResult()
	{
		int result = 0;
		for( int i = 0; i < _diceResults.length ; i++ )
			result += _diceResults[i];
		
		result += _modifier;
		return result;
	}

	/**
	 * Determines whether every die rolled its maximum value
	 */
	public boolean isMax()
	{
		// With zero dice the loop never runs, so isMax and isMin both return true.
		for( int i = 0; i < _diceResults.length; i++ )
		{
			int ele = _diceResults[i];
			if( ele != _sides )
				return false;
		}
		return true;
	}

	/**
	 * Determines whether every die rolled its minimum value
	 */
	public boolean isMin()
	{
		for( int i = 0; i < _diceResults.length; i++ )
		{
			int ele = _diceResults[i];
			if( ele != 1 )
				return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		for( int i = 0; i < _diceResults.length; i++ )
		{
			if( i != 0 )
				buffer.append( ", " );
			
			buffer.append( _diceResults[i] );
		}
		
		// Faces 3 and 5 with modifier -2 print as "3, 5 - 2 = 6"; a zero modifier is left out.
		if(_modifier > 0)
			buffer.append( ' ' ).append( '+' ).append( ' ').append( _modifier );
		else if(_modifier < 0)
			buffer.append( ' ' ).append( '-' ).append( ' ').append( -_modifier );
			
		
		buffer.append( ' ' ).append( '=' ).append( ' ' ).append( resolveResult() );
		
		return new String( buffer );
	}
}
