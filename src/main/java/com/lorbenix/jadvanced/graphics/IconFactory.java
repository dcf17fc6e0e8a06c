/*
 * Draws icons into new transparent ARGB images of the requested size: a proportionally scaled,
 * centred copy of an image, or an antialiased filled triangle whose corners sit on the box edges
 * for the chosen direction. Each drawing gets its own Graphics2D, which is disposed in a finally
 * block.
 */
package com.lorbenix.jadvanced.graphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Builds icons: images scaled into a box, and solid triangles pointing to one side.
 */
public class IconFactory {

	private IconFactory() {}

	/**
	 * The image scaled, keeping its proportions, to fit the box and centred in it. A null image, or
	 * one whose size is not known yet, gives a blank icon of the box size.
	 */
	public static ImageIcon newImageIcon(Image img, Dimension size, ImageObserver obs) {
		// newImageARGB raises sizes below 1 to 1, so even a zero-sized box gives a valid image.
		BufferedImage bImg = JAdvImageFactory.newImageARGB(size.width, size.height);
		if (null == img)
			return new ImageIcon(bImg);
		int w = img.getWidth(obs);
		int h = img.getHeight(obs);
		// Image.getWidth and getHeight return -1 while the size is not known yet, and the blank
		// icon is kept then.
		if (w <= 0 || h <= 0)
			return new ImageIcon(bImg);
		// The smaller ratio makes the whole image fit. For example, a 64x32 image in a 32x32 box
		// gives scale 0.5, so it is drawn at 32x16, offset (0, 8).
		double scale = Math.min((double) size.width / w, (double) size.height / h);
		// The floor of 1 stops a very thin image from rounding to nothing. For example, 1000x1
		// into 16x16 gives sh = round(0.016) = 0, which is raised to 1.
		int sw = Math.max(1, (int) Math.round(w * scale));
		int sh = Math.max(1, (int) Math.round(h * scale));
		Graphics2D g2 = bImg.createGraphics();
		try {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(img, (size.width - sw) / 2, (size.height - sh) / 2, sw, sh, obs);
		} finally {
			g2.dispose();
		}
		return new ImageIcon(bImg);
	}

	public static Icon newTriangleIcon_N(Dimension size, Color color) {
		int w = size.width, h = size.height;
		// Apex at top centre, base along the bottom. For 10x8 the corners are (0,8), (5,0) and
		// (10,8).
		return triangle(size, color, new int[] { 0, w / 2, w }, new int[] { h, 0, h });
	}

	public static Icon newTriangleIcon_S(Dimension size, Color color) {
		int w = size.width, h = size.height;
		return triangle(size, color, new int[] { 0, w / 2, w }, new int[] { 0, h, 0 });
	}

	public static Icon newTriangleIcon_E(Dimension size, Color color) {
		int w = size.width, h = size.height;
		// Points right: the left edge is the base and the tip is at mid-height on the right.
		return triangle(size, color, new int[] { 0, w, 0 }, new int[] { 0, h / 2, h });
	}

	public static Icon newTriangleIcon_W(Dimension size, Color color) {
		int w = size.width, h = size.height;
		return triangle(size, color, new int[] { w, 0, w }, new int[] { 0, h / 2, h });
	}

	private static Icon triangle(Dimension size, Color color, int[] xs, int[] ys) {
		BufferedImage bImg = JAdvImageFactory.newImageARGB(size.width, size.height);
		Graphics2D g2 = bImg.createGraphics();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(color);
			g2.fillPolygon(new Polygon(xs, ys, 3));
		} finally {
			g2.dispose();
		}
		return new ImageIcon(bImg);
	}
}
