/*
 * Base for toggle-button rows that paint their own rounded background instead of the
 * look-and-feel's button fill. Subclasses report whether the row is vacant and whether any part of
 * it is selected. paintComponent picks a tint from those answers and the button's own selected
 * state, then lets the superclass draw the content on top.
 */
package com.calsatro.d20.common.actioncard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JToggleButton;

/**
 * A card row that toggles as a whole. Its background shows whether it is selected, partly
 * selected (some of its parts are) or vacant (it holds nothing).
 */
public abstract class CardRow_ToggleButton extends JToggleButton {
	protected static final Color COLOR_SELECT = new Color(255, 204, 102);
	protected static final Color COLOR_SUBSELECT = new Color(255, 230, 170);
	protected static final Color COLOR_VACANT = new Color(0, 0, 0, 24);

	protected CardRow_ToggleButton() {
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
	}

	protected abstract boolean isVacant();

	protected abstract boolean isAnythingSelected();

	@Override
	protected void paintComponent(final Graphics g) {
		// Drawing on a copy keeps the antialiasing hint off the Graphics that super.paintComponent
		// later receives.
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		final Color color;
		// Vacant takes precedence over selected, and selected over partly selected, so a vacant
		// row that is also selected still gets the faint translucent tint.
		if (isVacant())
			color = COLOR_VACANT;
		else if (isSelected())
			color = COLOR_SELECT;
		else if (isAnythingSelected())
			color = COLOR_SUBSELECT;
		else
			color = null;

		if (null != color) {
			final Dimension size = getSize();
			g2.setColor(color);
			g2.fillRoundRect(0, 0, size.width - 1, size.height - 1, 6, 6);
		}
		g2.dispose();
		super.paintComponent(g);
	}
}
