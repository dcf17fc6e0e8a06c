package com.lorbenix.jadvanced.event;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One listener for every kind of "the content changed" event (document edits, actions, state
 * changes); each of them ends in recognizeChange().
 */
public abstract class ContentChangedAdapter implements DocumentListener, ActionListener, ChangeListener {

	protected abstract void recognizeChange();

	@Override
	public void insertUpdate(DocumentEvent e) {
		recognizeChange();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		recognizeChange();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		recognizeChange();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		recognizeChange();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		recognizeChange();
	}
}
