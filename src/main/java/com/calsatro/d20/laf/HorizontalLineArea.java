package com.calsatro.d20.laf;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A horizontal rule of the given thickness, in the foreground colour, as wide as its container
 * makes it.
 */
public class HorizontalLineArea extends JComponent {

	private final int _thickness;

	private HorizontalLineArea(int thickness) {
		_thickness = thickness;
		Dimension size = new Dimension(1, thickness);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(new Dimension(Integer.MAX_VALUE, thickness));
	}

	public static JComponent build(int thickness) {
		return new HorizontalLineArea(thickness);
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getForeground());
		g.fillRect(0, (getHeight() - _thickness) / 2, getWidth(), _thickness);
	}
}
