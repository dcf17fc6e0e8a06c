package com.lorbenix.jadvanced.panel;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A panel whose background is an image repeated over its whole area. When fitWidth (fitHeight)
 * is set, one tile is stretched to the panel's width (height) and repeated only along the other
 * axis.
 */
public class TiledImagePanel extends JPanel {

	private final Image _image;

	private final boolean _fitWidth;

	private final boolean _fitHeight;

	public TiledImagePanel(ImageIcon icon, boolean fitWidth, boolean fitHeight) {
		super(new BorderLayout());
		_image = null == icon ? null : icon.getImage();
		_fitWidth = fitWidth;
		_fitHeight = fitHeight;
		setOpaque(true);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (null == _image)
			return;
		int iw = _image.getWidth(this);
		int ih = _image.getHeight(this);
		if (iw <= 0 || ih <= 0)
			return;
		int w = getWidth();
		int h = getHeight();
		int tw = _fitWidth ? w : iw;
		int th = _fitHeight ? h : ih;
		if (tw <= 0 || th <= 0)
			return;
		for (int y = 0; y < h; y += th)
			for (int x = 0; x < w; x += tw)
				g.drawImage(_image, x, y, tw, th, this);
	}
}
