/*
 * Types strings one insert at a time at the end of a NumericDocument and checks which inserts each
 * constructor setting keeps.
 */
package com.lorbenix.jadvanced.document;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

class NumericDocumentTest {

	/**
	 * Each string is a separate insert, so a rejected insert is dropped whole while later ones
	 * still apply.
	 */
	private static String typed(NumericDocument doc, String... inserts) throws BadLocationException {
		for (String s : inserts)
			doc.insertString(doc.getLength(), s, null);
		return doc.getText(0, doc.getLength());
	}

	@Test
	void rescaleFactorTakesOneDecimalPointAndNoLetters() throws BadLocationException {
		assertEquals(".5", typed(new NumericDocument(true), ".", "x", "5", "."));
	}

	@Test
	void minusOnlyLeadingAndOnlyWhenAllowed() throws BadLocationException {
		assertEquals("12", typed(new NumericDocument(10, false, false), "-", "1", "2", "."));
		assertEquals("-12", typed(new NumericDocument(10, true, false), "-", "1", "-", "2"));
	}

	@Test
	void maxLengthRejectsWholeInsert() throws BadLocationException {
		// With a length limit of 3, "34" would bring the text to 4 characters, so the whole insert
		// is refused rather than cut to "3".
		assertEquals("12", typed(new NumericDocument(3, false, true), "12", "34"));
	}
}
