/*
 * Shows an error popup titled "Error" over a parent popup, with its message in dark red; its
 * commit against the parent is empty, so confirming it changes nothing in the parent.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * Shows an error message over its parent popup until dismissed.
 */
class D20PopupGumpChild_Error extends D20PopupGumpChild {
	private final String _message;

	D20PopupGumpChild_Error(D20PopupGump parent, String message) {
		super(parent);
		_message = message;
	}

	@Override
	protected String declareTitle() {
		return "Error";
	}

	@Override
	protected JComponent buildContent() {
		JComponent label = D20LF.Dlg.label(_message);
		label.setForeground(new Color(150, 0, 0));
		return label;
	}

	@Override
	protected void commit(D20PopupGump parentGump) {
	}
}
