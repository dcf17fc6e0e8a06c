package com.calsatro.d20.common.util;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon helpers.
 */
public final class Icons {

	private Icons() {
	}

	/**
	 * Paints another icon at a given opacity, from 0 (invisible) to 1 (opaque).
	 */
	public static class AlphaImageIcon implements Icon {
		private final Icon _icon;
		private final float _alpha;

		public AlphaImageIcon(Icon icon, float alpha) {
			_icon = icon;
			_alpha = Math.max(0f, Math.min(1f, alpha));
		}

		public Icon getIcon() {
			return _icon;
		}

		/**
		 * The wrapped image, or a copy of the icon's painting for other icons; null when the icon
		 * has no size.
		 */
		public Image getImage() {
			if (_icon instanceof ImageIcon)
				return ((ImageIcon) _icon).getImage();

			int w = _icon.getIconWidth();
			int h = _icon.getIconHeight();
			if (w <= 0 || h <= 0)
				return null;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = img.createGraphics();
			_icon.paintIcon(null, g2, 0, 0);
			g2.dispose();
			return img;
		}

		@Override
		public int getIconWidth() {
			return _icon.getIconWidth();
		}

		@Override
		public int getIconHeight() {
			return _icon.getIconHeight();
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, _alpha));
			_icon.paintIcon(c, g2, x, y);
			g2.dispose();
		}
	}
}
