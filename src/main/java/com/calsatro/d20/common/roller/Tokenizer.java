package com.calsatro.d20.common.roller;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a die-roll string into the tokens TokenType knows: numbers, the operators + - * / and D
 * (a lower-case d is read as D), the two-letter operators lk and sk, the bracket operators p[, m[
 * and e[, f, and lookups written r(...). Spaces, ']' and ')' separate tokens and are dropped; a
 * lone '(' is returned as "()". nextToken gives null once the input is used up.
 */
public class Tokenizer
{
	private final List<String> _tokens = new ArrayList<String>();
	private int _index = 0;

	public Tokenizer(String input)
	{
		if (input == null)
			return;
		int i = 0;
		int n = input.length();
		while (i < n) {
			char c = input.charAt(i);
			if (Character.isWhitespace(c) || c == ']' || c == ')') {
				i++;
			} else if (Character.isDigit(c)) {
				int start = i;
				while (i < n && Character.isDigit(input.charAt(i)))
					i++;
				_tokens.add(input.substring(start, i));
			} else if (c == 'r' && i + 1 < n && input.charAt(i + 1) == '(') {
				int end = input.indexOf(')', i);
				if (end < 0)
					end = n - 1;
				_tokens.add(input.substring(i, end + 1));
				i = end + 1;
			} else if ((c == 'l' || c == 's') && i + 1 < n && input.charAt(i + 1) == 'k') {
				_tokens.add(input.substring(i, i + 2));
				i += 2;
			} else if ((c == 'p' || c == 'm' || c == 'e') && i + 1 < n && input.charAt(i + 1) == '[') {
				_tokens.add(input.substring(i, i + 2));
				i += 2;
			} else if (c == 'd' || c == 'D') {
				_tokens.add("D");
				i++;
			} else if (c == '(') {
				_tokens.add("()");
				i++;
			} else {
				_tokens.add(String.valueOf(c));
				i++;
			}
		}
	}

	public String nextToken()
	{
		if (_index >= _tokens.size())
			return null;
		return _tokens.get(_index++);
	}
}
