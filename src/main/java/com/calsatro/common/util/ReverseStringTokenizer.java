package com.calsatro.common.util;

import java.util.StringTokenizer;

/**
 * ReverseStringTokenizer class functions much in the same way as a StringTokenizer, accept that 
 * it Tokenizes String from Right to Left (Tail to Head)
 */
public class ReverseStringTokenizer {

	private StringTokenizer _tok;

	/**
	 * @param str String to be tokenized 
	 */
	public ReverseStringTokenizer(String str) {
		this(str, " \t\n\r\f", false);
	}

	/**
	 * @param str String to be tokenized
	 * @param delim Single or multi-character delimiter to use as token separator
	 */
	public ReverseStringTokenizer(String str, String delim) {
		this(str, delim, false);
	}

	/**
	 * @param str String to be tokenized 
	 * @param delim Single or multi-character delimiter to use as token separator
	 * @param returnDelims Specifies whether to return delimiters as return Tokens
	 */
	public ReverseStringTokenizer(String str, String delim, boolean returnDelims) {
		StringBuilder buf = new StringBuilder(str);
		_tok = new StringTokenizer(buf.reverse().toString(), delim, returnDelims);
	}

	/**
	 * @return True StringTokenizer has more Tokens to spit out 
	 */
	public boolean hasMoreTokens() {
		return _tok.hasMoreTokens();
	}

	/**
	 * @param delim Delimiter to use as token separator
	 * @return The next token from this ReverseStringTokenizer
	 */
	public String nextToken(String delim) {
		StringBuilder buf = new StringBuilder(_tok.nextToken(delim));
		return buf.reverse().toString();
	}
	
	/**
	 * @return The next token from this ReverseStringTokenizer
	 */
	public String nextToken() {
		StringBuilder buf = new StringBuilder(_tok.nextToken());
		return buf.reverse().toString();
	}

	/**
	 * @return The number of tokens left this in ReverseStringTokenizer
	 */
	public int countTokens() {
		return _tok.countTokens();
	}
}
