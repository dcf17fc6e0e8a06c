package com.lorbenix.jadvanced.document;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Empty DocumentListener; subclasses override the events they need.
 */
public class DocumentAdapter implements DocumentListener {

	@Override
	public void insertUpdate(DocumentEvent e) {}

	@Override
	public void removeUpdate(DocumentEvent e) {}

	@Override
	public void changedUpdate(DocumentEvent e) {}
}
