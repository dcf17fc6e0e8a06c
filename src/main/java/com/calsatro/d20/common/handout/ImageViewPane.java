package com.calsatro.d20.common.handout;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Paints an image as large as the pane allows, keeping its proportions, centred.
 */
@SuppressWarnings("serial")
public class ImageViewPane extends JComponent {

	private final Image _image;

	public ImageViewPane(ImageIcon icon) {
		_image = icon.getImage();
		// The preferred size is the icon's own size, floored at 1, so an icon that reports a size
		// of zero or less still gives a positive size.
		setPreferredSize(new Dimension(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight())));
	}

	@Override
	protected void paintComponent(Graphics g) {
		int iw = _image.getWidth(this);
		int ih = _image.getHeight(this);
		// While the image is still loading its size reads as unknown, so painting is skipped;
		// passing this as the observer lets the component repaint once the image arrives.
		if (iw <= 0 || ih <= 0)
			return;

		// The smaller ratio wins, so the whole image fits: a 400x200 image in a 300x300 pane
		// scales by 0.75 to 300x150 and is drawn at y 75.
		double scale = Math.min(getWidth() / (double) iw, getHeight() / (double) ih);
		int w = (int) Math.round(iw * scale);
		int h = (int) Math.round(ih * scale);

		// The hint is set on a copy of the graphics, so it does not carry over to the caller's
		// context after dispose.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(_image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, this);
		g2.dispose();
	}
}
