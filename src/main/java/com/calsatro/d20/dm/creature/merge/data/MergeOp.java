package com.calsatro.d20.dm.creature.merge.data;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * How one datum of the incoming creature meets the existing one. Overwrite takes the incoming
 * value, Ignore keeps the existing one, Merge combines both. Equals only marks a side that is
 * copied as is.
 */
public enum MergeOp {
	Overwrite,
	Ignore,
	Merge,
	Equals;

	private static final int SIZE = 16;

	private transient Icon _icon;

	/**
	 * A small glyph drawn once: an arrow for Overwrite and Ignore, a plus for Merge and an equals
	 * sign for Equals.
	 */
	public synchronized Icon peekIcon() {
		if (null == _icon)
			_icon = new ImageIcon(drawGlyph());
		return _icon;
	}

	private BufferedImage drawGlyph() {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setColor(this == Merge ? new Color(0, 120, 200) : new Color(40, 40, 40));
		int m = SIZE / 2;
		switch (this) {
		case Overwrite:
			g2.drawLine(3, m, SIZE - 3, m);
			g2.drawLine(SIZE - 7, m - 4, SIZE - 3, m);
			g2.drawLine(SIZE - 7, m + 4, SIZE - 3, m);
			break;
		case Ignore:
			g2.drawLine(3, m, SIZE - 3, m);
			g2.drawLine(7, m - 4, 3, m);
			g2.drawLine(7, m + 4, 3, m);
			break;
		case Merge:
			g2.drawLine(3, m, SIZE - 3, m);
			g2.drawLine(m, 3, m, SIZE - 3);
			break;
		default:
			g2.drawLine(3, m - 3, SIZE - 3, m - 3);
			g2.drawLine(3, m + 3, SIZE - 3, m + 3);
			break;
		}
		g2.dispose();
		return img;
	}
}
