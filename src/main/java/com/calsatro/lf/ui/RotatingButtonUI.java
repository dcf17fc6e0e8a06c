/*
 * Paints a button normally or, when made vertical, lays out its icon and text in a coordinate
 * system turned a quarter turn counterclockwise, and reports its sizes with width and height
 * swapped. The UI remembers the last component it was installed on so that switching orientation
 * can revalidate and repaint it.
 */
package com.calsatro.lf.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI that can turn the button's icon and text a quarter turn (reading bottom to top),
 * for headers standing on the side of an area.
 */
public class RotatingButtonUI extends BasicButtonUI {

	private boolean _vertical = false;

	private JComponent _button;

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		_button = c;
	}

	public void makeHorizontal() {
		setVertical(false);
	}

	public void makeVertical() {
		setVertical(true);
	}

	private void setVertical(boolean vertical) {
		if (_vertical == vertical)
			return;
		_vertical = vertical;
		if (null != _button) {
			_button.revalidate();
			_button.repaint();
		}
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		if (!_vertical) {
			super.paint(g, c);
			return;
		}
		AbstractButton b = (AbstractButton) c;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			// Shifting down by the height then rotating by -90 degrees makes the rotated x axis
			// run bottom to top, so text reads upward along the button's height.
			g2.translate(0, c.getHeight());
			g2.rotate(-Math.PI / 2);

			Insets in = c.getInsets();
			// The view rectangle is in rotated coordinates: its width is the button's height and
			// its height the button's width, with the insets swapped to match.
			Rectangle viewR = new Rectangle(in.bottom, in.left, c.getHeight() - in.top - in.bottom, c.getWidth() - in.left - in.right);
			Rectangle iconR = new Rectangle();
			Rectangle textR = new Rectangle();
			g2.setFont(c.getFont());
			FontMetrics fm = g2.getFontMetrics();
			Icon icon = b.isEnabled() ? b.getIcon() : b.getDisabledIcon();
			String text = SwingUtilities.layoutCompoundLabel(c, fm, b.getText(), icon, b.getVerticalAlignment(), b.getHorizontalAlignment(), b.getVerticalTextPosition(), b.getHorizontalTextPosition(), viewR, iconR, textR, null == b.getText() ? 0 : b.getIconTextGap());
			if (null != icon)
				icon.paintIcon(c, g2, iconR.x, iconR.y);
			if (null != text && !text.isEmpty())
				paintText(g2, b, textR, text);
		} finally {
			g2.dispose();
		}
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		return turn(super.getPreferredSize(c));
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		return turn(super.getMinimumSize(c));
	}

	@Override
	public Dimension getMaximumSize(JComponent c) {
		return turn(super.getMaximumSize(c));
	}

	private Dimension turn(Dimension d) {
		if (!_vertical || null == d)
			return d;
		// An 80x20 preferred size becomes 20x80 when vertical.
		return new Dimension(d.height, d.width);
	}
}
