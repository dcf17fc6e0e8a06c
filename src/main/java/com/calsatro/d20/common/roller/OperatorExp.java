/*
 * Implements the operator nodes of the expression tree: arithmetic, dice rolls (count D sides),
 * keep-highest, keep-lowest and success counting over a left child's rolls. Each eval result is
 * cached in retVal. Rolled dice are kept in rollValues, which getRollValues exposes to parent
 * operators.
 */
package com.calsatro.d20.common.roller;

import java.util.Arrays;

public class OperatorExp extends Expression
{
    String op = null;
    Integer retVal = null;
	int[] rollValues = null;

	public OperatorExp() {}

	public OperatorExp(String o)
	{
		setOp(o);
		setValue(o);
	}

	public void setOp(String o)
	{
	    op = o;
	}


    @Override
    public Integer eval()
    {
		int index = 0;

        //prevents you from evaluating already-evaluated expressions
		if(retVal != null)
            return retVal;
        
		// The left result seeds retVal. For the dice-selection operators this also rolls a left D
		// node, so its getRollValues returns those same dice.
		if(left != null)
            retVal = left.eval();

		if(op.equals("+"))
		{
			retVal = retVal.intValue() + right.eval().intValue();
		}
		else
		if(op.equals("*"))
		{
			retVal = retVal.intValue() * right.eval().intValue();
		}
		else
		if(op.equals("-"))
		{
			retVal = retVal.intValue() - right.eval().intValue();
		}
		else
		if(op.equals("/"))
		{
			retVal = retVal.intValue() / right.eval().intValue();
		}
		else
		if(op.equals("D"))
		{
			value = String.valueOf(rollDice());
		}
		else
		if(op.equals("lk"))
		{
			rollValues = left.getRollValues();
			// The sort reorders the left node's own array in place.
			Arrays.sort(rollValues);
			retVal = 0;
			index = rollValues.length - 1;
			// Walks down from the highest sorted roll and keeps the top k, where k is the right
			// value. Rolls {2,3,5,6} with k=2 add 6 and 5 for 11.
			while(index >= 0 && index + right.eval().intValue() >= rollValues.length)
			{
				retVal += rollValues[index--];
			}
		}
		else
		if(op.equals("sk"))
		{
			rollValues = left.getRollValues();
			Arrays.sort(rollValues);
			retVal = 0;
			// Sums the k lowest rolls, so {2,3,5,6} with k=2 gives 5.
			for(index=0; index < right.eval().intValue(); index++)
			{
				retVal += rollValues[index];
			}
		}
		else
		if(op.equalsIgnoreCase("()"))
		{

		}
		else
		if(op.startsWith("r("))
		{
			retVal = dbLookup(left.value);
		}
		else
		if(op.equals("p["))
		{
			rollValues = left.getRollValues();
			Arrays.sort(rollValues);
			retVal = 0;
			index = rollValues.length - 1;
			// Counts rolls at or above the right value as passes, so {2,3,5,6} with threshold 5
			// gives 2.
			while(index >= 0 && rollValues[index] >= right.eval().intValue())
			{
				retVal++;
				index--;
			}
		}
		else
		if(op.equals("m["))
		{
			rollValues = left.getRollValues();
			Arrays.sort(rollValues);
			index = 0;
			while(index < rollValues.length && rollValues[index] < right.eval().intValue())
			{
				index++;
			}
		}
		else
		if(op.equals("e["))
		{

		}
		else
		if(op.equals("f"))
		{

		}
	 
		value = String.valueOf(retVal);
		return retVal;
    }

    protected int rollDice()
    {
        retVal = 0;
        
    	// The array is sized from the left count on first use only, and later calls refill it.
    	if(rollValues == null)
    		rollValues = new int[left.eval().intValue()];

        for(int index=0; index < left.eval().intValue(); index++)
        {
			// Each die takes the right value as its number of sides. With testing on, 3D6 yields
			// 3.
			rollValues[index] = rollDie(right.eval());
            retVal += rollValues[index];
        }
        return retVal;
    }

	@Override
	public int[] getRollValues()
	{
		if(rollValues == null) {
			rollDice();
		}
		return rollValues;
	}
}
