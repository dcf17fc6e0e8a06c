/*
 * Builds and evaluates a binary tree of dice-expression nodes. Leaves hold a constant or lookup
 * string, inner nodes combine their children, and the OperatorExp subclass supplies the operators.
 * setLeft and setRight attach a child and also set its parent link. eval walks the tree
 * recursively and writes each node's result back into its value string.
 */
package com.calsatro.d20.common.roller;

import java.util.Random;

public class Expression
{
	String value = null;
	Random roller = null;

    TokenType type = TokenType.NONE;

	protected Expression left = null;
	protected Expression right = null;

	private Expression parent = null;

	public Expression()
	{
		roller = new Random();
	}

	public Expression(String exp) {
		value = exp;
	}
	
	public Expression getParent() {
		return parent;
	}

	public void setParent(Expression p)
	{
		parent = p;
	}

	public void setLeft(Expression l)
	{
		left = l;
		left.setParent(this);
	}

	public void setRight(Expression r)
	{
		right = r;
		right.setParent(this);
	}

	public void setValue(String s)
	{
		value = s;
	}

    public void setTokenType(TokenType tt)
    {
    	type = tt;
    }

	public Integer eval()
	{
		Integer retVal = null;

        // A constant leaf parses its string, so value must hold decimal digits. A node with no
        // matching type and no left child leaves the result null.
        if(type == TokenType.CONSTANT)
        {
        	retVal = new Integer(value);
        }
        else
        if(type == TokenType.LOOKUP)
        {
        	retVal = new Integer(dbLookup(value));
        }
        else
        if(left != null)
        {
        	retVal = left.eval();
            if(right != null)
            {
            	// With both children present the result is their sum, so leaves 3 and 4 give 7.
            	retVal = retVal.intValue() + right.eval().intValue();
            }
        }
		// Storing the result as text lets printTree and parent nodes read the evaluated number. A
		// null result is stored as the string "null".
		value = String.valueOf(retVal);
		return retVal;
	}

	protected int rollDie(int size)
	{
		// In test mode every die reads 1, so results are predictable. Otherwise nextInt gives
		// 0..size-1, and the +1 shifts that to 1..size.
		if(DieRollParser.isTesting()) {
			return 1;
		}

		return roller.nextInt(size)+1;
	}

	public int[] getRollValues() { return null; }


	/**
	 * Prints a human-readable string representation
	 * of the entire tree.
	 *
	 */
	public void printTree()
	{

        if(type == TokenType.NONE)
        {
        	return;
        }
        else
        if(type == TokenType.CONSTANT || type == TokenType.LOOKUP)
        {
        	System.out.print(this.value);
        }
        else
        {
			left.printTree();

			// Any node typed other than NONE, CONSTANT or LOOKUP is cast to OperatorExp and needs
			// both children, which are printed in infix order.
			System.out.print(((OperatorExp)this).op);

			right.printTree();
        }
	}

	protected int dbLookup(String key)
	{
		return 10;
	}
}
