package com.calsatro.d20.laf.wizard;

import javax.swing.JComponent;

import com.lorbenix.common.control.exception.UserVisibleException;

/**
 * One page of a WizardWRP.
 */
public interface WizardPage {

	JComponent peekContent();

	/**
	 * Called each time the page becomes the current one, after its content is shown.
	 */
	void showPage();

	/**
	 * The page to go to next; this page itself when the wizard should commit, null to stay.
	 */
	WizardPage processNext() throws UserVisibleException;

	/**
	 * True when the page handled Back/Cancel itself and must stay current.
	 */
	boolean processCancel();

	boolean isFinisher();
}
