package com.lorbenix.jadvanced.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Image helpers: blank and filled images, and text labels centred on a point.
 */
public class JAdvImageFactory {

	private JAdvImageFactory() {}

	/**
	 * A fully transparent image; sizes below 1 are raised to 1.
	 */
	public static BufferedImage newImageARGB(int width, int height) {
		return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
	}

	public static BufferedImage newFilled(int width, int height, Color color) {
		BufferedImage bImg = newImageARGB(width, height);
		Graphics2D g2 = bImg.createGraphics();
		try {
			g2.setComposite(AlphaComposite.Src);
			g2.setColor(color);
			g2.fillRect(0, 0, bImg.getWidth(), bImg.getHeight());
		} finally {
			g2.dispose();
		}
		return bImg;
	}

	/**
	 * Clears every pixel of the image to fully transparent.
	 */
	public static void washImage(BufferedImage bImg) {
		Graphics2D g2 = bImg.createGraphics();
		try {
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, bImg.getWidth(), bImg.getHeight());
		} finally {
			g2.dispose();
		}
	}

	/**
	 * The box the text takes when painted by paintLabel centred on (cX, cY).
	 */
	public static Rectangle getLabelRect(int cX, int cY, String text, Font font) {
		BufferedImage scratch = newImageARGB(1, 1);
		Graphics2D g2 = scratch.createGraphics();
		try {
			FontMetrics fm = g2.getFontMetrics(font);
			int w = fm.stringWidth(text);
			int h = fm.getAscent() + fm.getDescent();
			return new Rectangle(cX - w / 2, cY - h / 2, w, h);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Paints the text centred horizontally and vertically on (cX, cY).
	 */
	public static void paintLabel(Graphics g, int cX, int cY, String text, Font font, Color color) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setFont(font);
			g2.setColor(color);
			FontMetrics fm = g2.getFontMetrics();
			int x = cX - fm.stringWidth(text) / 2;
			int y = cY - (fm.getAscent() + fm.getDescent()) / 2 + fm.getAscent();
			g2.drawString(text, x, y);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * An image just large enough for the text, with the text painted in it.
	 */
	public static BufferedImage newLabelImage(String text, Font font, Color color) {
		Rectangle rect = getLabelRect(0, 0, text, font);
		BufferedImage bImg = newImageARGB(rect.width + 2, rect.height + 2);
		Graphics2D g2 = bImg.createGraphics();
		try {
			paintLabel(g2, bImg.getWidth() / 2, bImg.getHeight() / 2, text, font, color);
		} finally {
			g2.dispose();
		}
		return bImg;
	}
}
