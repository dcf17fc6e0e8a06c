/*
 * Builds an Expression tree from a dice-roll string. The constructor tokenizes the input and calls
 * ParseSubExp over and over until it reports that the token stream is used up. Each call reads
 * either an operand, operator and operand group, or an operator with its right operand. It links
 * the new OperatorExp into the tree through the shared _tree and _parent fields. The finished root
 * is read back with getTree.
 */
package com.calsatro.d20.common.roller;

public class DieRollParser {
	
	/**
	 * Static, so one value is shared by every parser instance; it is set and read through
	 * setTesting and isTesting.
	 */
	public static boolean testing = false;
	
	Tokenizer t = null;
	/**
	 * Root of the tree built so far; it stays null until the first operand or operator is parsed.
	 */
	private Expression _tree = null;
	/**
	 * Node that a leading operator takes as its left operand; when none exists yet, a constant "0"
	 * is put here.
	 */
	private Expression _parent = null;
	
	public DieRollParser(String inputToParse){
		
		Tokenizer tok = new Tokenizer(inputToParse);
		boolean done = false;
		// The loop ends only when ParseSubExp returns true, meaning the tokenizer returned null or
		// threw ArrayIndexOutOfBoundsException.
		while(!done)
			done = ParseSubExp(tok);
	}
	
	public Expression getTree() {
		return _tree;
	}
	public void setTree(Expression tree) {
		_tree = tree;
	}
	public static void setTesting(boolean set){
		testing = set;
	}
	public static boolean isTesting(){
		return testing;
	}
	
	// returns false until the token stream is exhausted.
	public boolean ParseSubExp(Tokenizer tok) {
		Expression left = null;
		Expression right = null;
		Expression op = null;
		String get;
		TokenType tt = TokenType.NONE;
		int depth = 0;
		try {
		    get = tok.nextToken();
		}
		catch (ArrayIndexOutOfBoundsException aiobe) {
		    return true;
		}
		
		if (get == null)
		    return true;
		tt = tt.tokenType(get);
		
		// For "2+3", left is 2, op is +, right is 3, and op becomes both _tree and _parent; the
		// next call reads null and returns true.
		if (tt == TokenType.CONSTANT || tt == TokenType.LOOKUP) {
		    left = new OperandExp(get);
		    left.type = tt;
		    
		    try {
		        get = tok.nextToken();
		    }
		    catch (ArrayIndexOutOfBoundsException aiobe) {
		        get = null;
		    }
		    if (get == null) {
		        // A lone operand is the whole expression.
		        if (_tree == null)
		            _tree = left;
		        return true;
		    }
		    tt = tt.tokenType(get);
		    if (tt == TokenType.PLUS  || 
			    tt == TokenType.MINUS || 
			    tt == TokenType.ROLL  || 
			    tt == TokenType.MULT  ||
			    tt == TokenType.DIV) {
			
			op = new OperatorExp(get);
			op.type = tt;
			get = tok.nextToken();
			tt = tt.tokenType(get);
			// If the token after the operator is not an operand, right stays null and that token
			// is consumed without building a node.
			if (tt == TokenType.CONSTANT || tt == TokenType.LOOKUP) {
			    right = new OperandExp(get);
			    right.type = tt;
			}
			
			op.setLeft(left);
			if (right != null)
			    op.setRight(right);
			
			// Later groups go only into an empty child slot of _parent, left first and then right.
			if (_tree == null) {
			    _tree = op;
			    _parent = op;
			} else if (_parent.left == null)
			    _parent.setLeft(op);
			else if (_parent.right == null)
			    _parent.setRight(op);
		    }
		} else if (tt == TokenType.PLUS||
			   tt == TokenType.MINUS||
			   tt == TokenType.ROLL||
			   tt == TokenType.MULT||
			   tt == TokenType.DIV) {
		    
		    op = new OperatorExp(get);
		    op.type = tt;
		    get = tok.nextToken();
		    tt = tt.tokenType(get);
		    if (tt == TokenType.CONSTANT || tt == TokenType.LOOKUP) {
		        right = new OperandExp(get);
		        right.type = tt;
		    }
		    // For input "-5", no _parent exists yet, so the minus node gets 0 on its left and 5 on
		    // its right.
		    if (_parent == null) {
		        // A leading operator, as in a negative first number, works on 0.
		        _parent = new OperandExp("0");
		        _parent.type = TokenType.CONSTANT;
		    }
		    // If _parent has no parent, the new operator becomes the root with the old tree as its
		    // left operand; otherwise it takes _parent's slot under subRoot.
		    Expression subRoot = _parent.getParent();
		    op.setLeft(_parent);
		    if (right != null) 
		        op.setRight(right);
		    
		    if (subRoot == null) {
			_tree = op;
			_parent = op;
		    }
		    else if (subRoot.left == _parent) {
			subRoot.setLeft(op);
		    }
		    else
			subRoot.setRight(op);
		} else if (tt == TokenType.SUBEXP) {
		    depth++;		    		    
		} else if (tt == TokenType.ENDEXP) {
		    depth--;
		}
		// Returning false makes the constructor's loop read the next group.
		return false;
	}
}
