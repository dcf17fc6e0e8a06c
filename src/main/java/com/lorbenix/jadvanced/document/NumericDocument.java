package com.lorbenix.jadvanced.document;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that only takes a number: digits, plus a leading minus sign when negatives are
 * allowed and one decimal point when decimals are allowed, up to an optional maximum length.
 */
public class NumericDocument extends PlainDocument {

	private final int _maxLength;

	private final boolean _allowNegative;

	private final boolean _allowDecimal;

	public NumericDocument(boolean allowDecimal) {
		this(-1, false, allowDecimal);
	}

	/**
	 * maxLength is the most characters the text may hold; 0 or less for no limit.
	 */
	public NumericDocument(int maxLength, boolean allowNegative, boolean allowDecimal) {
		_maxLength = maxLength;
		_allowNegative = allowNegative;
		_allowDecimal = allowDecimal;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (null == str || str.isEmpty())
			return;
		String current = getText(0, getLength());
		String proposed = current.substring(0, offs) + str + current.substring(offs);
		if (!isAcceptable(proposed))
			return;
		super.insertString(offs, str, a);
	}

	private boolean isAcceptable(String text) {
		if (_maxLength > 0 && text.length() > _maxLength)
			return false;
		boolean seenPoint = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isDigit(c))
				continue;
			if (c == '-' && i == 0 && _allowNegative)
				continue;
			if (c == '.' && _allowDecimal && !seenPoint) {
				seenPoint = true;
				continue;
			}
			return false;
		}
		return true;
	}
}
