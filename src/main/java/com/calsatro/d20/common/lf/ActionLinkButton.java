/*
 * Styles an action-driven button as an underlined, link-coloured label with a hand cursor.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button that looks like a web link.
 */
public class ActionLinkButton extends JButton {
	private static final Color LINK = new Color(0x1A, 0x5C, 0xB0);

	public ActionLinkButton(Action action) {
		super(action);
		D20LF.Bttn.strip(this);
		setForeground(LINK);
		setCursor(LAF.HAND_CURSOR);
		// Only a named action gets its name wrapped in underline tags; otherwise the text stays as
		// the action left it.
		Object name = action.getValue(Action.NAME);
		if (null != name)
			setText("<html><u>" + name + "</u></html>");
	}

	public ActionLinkButton(String text, Action action) {
		// The given text overrides whatever text the action supplied.
		this(action);
		setText("<html><u>" + text + "</u></html>");
	}
}
