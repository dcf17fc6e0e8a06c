package com.calsatro.d20.common.roller;

/**
 * A leaf of the expression tree: a CONSTANT or LOOKUP token whose text is kept in value.
 */
public class OperandExp extends Expression
{
	public OperandExp(String exp)
	{
		super(exp);
	}
}
