/*
 * Lists the token kinds of the dice-expression grammar and maps a token string to its kind.
 */
package com.calsatro.d20.common.roller;

public enum TokenType
{
	NONE,
	PLUS,
	MULT,
	MINUS,
	DIV,      //same as integer math
	ROLL,
	KEEPMORE,
	KEEPLESS,
	SUBEXP,
	ENDEXP,
	LOOKUP,
	PASSES,
	MINIMUM,
	EXPLODE,
	FATEROLL,
	CONSTANT;

	/**
	 * Tokens match by exact string, except the r( prefix and a leading digit, which makes any
	 * digit-led token a CONSTANT. An unmatched token gives NONE, and an empty string throws from
	 * charAt(0). As an instance method, it must be called on one of the constants.
	 */
	protected TokenType tokenType(String tok)
    {
        if(tok.equals("+"))
            return PLUS;
        if(tok.equals("*"))
            return MULT;
        if(tok.equals("-"))
            return MINUS;
        if(tok.equals("/"))
            return DIV;
        if(tok.equals("D"))
            return ROLL;
        if(tok.equals("lk"))
            return KEEPMORE;
        if(tok.equals("sk"))
            return KEEPLESS;
        if(tok.equals("()"))
            return SUBEXP;
        if(tok.startsWith("r("))
            return LOOKUP;
        if(tok.equals("p["))
            return PASSES;
        if(tok.equals("m["))
            return MINIMUM;
        if(tok.equals("e["))
            return EXPLODE;
        if(tok.equals("f"))
            return FATEROLL;
        if(Character.isDigit(tok.charAt(0)))
            return CONSTANT;

        return NONE;
    }
}
