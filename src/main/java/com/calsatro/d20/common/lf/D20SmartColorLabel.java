/*
 * Shows word-wrapped, read-only text as a label, and picks its text colour when it is added to a
 * container.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JTextArea;

/**
 * A wrapped, read-only message whose text colour contrasts with whatever it is shown on.
 */
public class D20SmartColorLabel extends JTextArea {
	public D20SmartColorLabel(String message, Dimension size) {
		super(message);
		setEditable(false);
		setFocusable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setFont(D20LF.F.common(14f));
		setPreferredSize(size);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		Container parent = getParent();
		// Transparent ancestors show what is behind them, so the walk skips them; with no opaque
		// ancestor, or a null background, the default foreground stays.
		while (null != parent && !parent.isOpaque())
			parent = parent.getParent();
		Color bg = null == parent ? null : parent.getBackground();
		if (null != bg)
			setForeground(D20LF.C.getContrastingColor(bg));
	}
}
