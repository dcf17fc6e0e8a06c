package com.calsatro.d20.common.lf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A see-through panel that paints a tint under its children; no tint paints nothing.
 */
public class D20TintPanel extends JPanel {
	private static final Color SELECTED = new Color(255, 210, 80, 120);

	private Color _tint;
	private Insets _tintInsets = new Insets(0, 0, 0, 0);

	public D20TintPanel() {
		this((Color) null);
	}

	/**
	 * Black at the given alpha, e.g. 191 for three quarters.
	 */
	public D20TintPanel(int alpha) {
		this(new Color(0, 0, 0, alpha));
	}

	public D20TintPanel(Color tint) {
		super(new BorderLayout());
		setOpaque(false);
		_tint = tint;
	}

	public static Color colorSelected() {
		return SELECTED;
	}

	/**
	 * Leaves these margins of the panel untinted.
	 */
	public void pokeTintInsets(Insets insets) {
		_tintInsets = insets;
		repaint();
	}

	public void assignTintColor(Color tint) {
		_tint = tint;
		repaint();
	}

	/**
	 * The colour at the given alpha.
	 */
	public void assignColor(Color color, int alpha) {
		assignTintColor(null == color ? null : new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (null != _tint) {
			g.setColor(_tint);
			g.fillRect(_tintInsets.left, _tintInsets.top, getWidth() - _tintInsets.left - _tintInsets.right,
					getHeight() - _tintInsets.top - _tintInsets.bottom);
		}
	}
}
