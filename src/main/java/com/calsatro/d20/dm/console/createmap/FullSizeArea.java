/*
 * Base panel that draws an image scaled by a zoom factor, then an overlay supplied by a subclass.
 * Each mouse event is passed to subclass hooks and followed by a repaint. The background is a
 * contrast colour derived from the definition's canvas colour. Subclasses supply the overlay and
 * mouse handling and may call updateBackground after that colour changes.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

abstract class FullSizeArea extends JPanel {
	protected static final Font OVERLAY_FONT = D20LF.F.common(Font.BOLD, 20f);

	private final CreateMapReduxWRP _wrp;

	final Dimension _size;

	private final Image _img;

	final int _imageW, _imageH;

	FullSizeArea(CreateMapReduxWRP wrp, ZoomLevel zoom, Image img) {
		_wrp = wrp;

		_img = img;
		// The image's size must already be known: AWT getWidth and getHeight return -1 while it is
		// unknown.
		_imageW = img.getWidth(this);
		_imageH = img.getHeight(this);
		// Scaled size truncates, for example a 1000x801 image at factor 0.5 gives 500x400.
		_size = new Dimension((int) (_imageW * zoom._factor), (int) (_imageH * zoom._factor));

		setPreferredSize(_size);
		setOpaque(true);
		updateBackground();

		FullSizeMouser mouser = new FullSizeMouser();
		this.addMouseListener(mouser);
		this.addMouseMotionListener(mouser);
	}

	/**
	 * Reads the current canvas colour each time, so calling it again picks up a changed setting.
	 */
	protected final void updateBackground() {
		setBackground(LAF.Colors.contrast(_wrp._def.getColorCanvas()));
	}

	@Override
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		paintImage(g2);
		paintOverlay(g2);
	}

	protected void paintImage(Graphics2D g2) {
		// Scales the whole source image into the zoomed size at the panel origin.
		g2.drawImage(_img, 0, 0, _size.width, _size.height, 0, 0, _imageW, _imageH, this);
	}

	protected abstract void paintOverlay(Graphics2D g2);

	protected abstract void mouseExited(MouseEvent me);

	protected abstract void mousePressed(MouseEvent me);

	protected abstract void mouseReleased(MouseEvent me);

	protected abstract void mouseMoved(MouseEvent me);

	protected abstract void mouseDragged(MouseEvent me);

	/**
	 * Repaints after every hook, so the overlay shows any state a hook changed without the
	 * subclass repainting itself.
	 */
	class FullSizeMouser extends MouseAdapter {

		@Override
		public void mouseExited(MouseEvent e) {
			FullSizeArea.this.mouseExited(e);
			repaint();
		}

		@Override
		public void mousePressed(MouseEvent me) {
			FullSizeArea.this.mousePressed(me);
			repaint();
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			FullSizeArea.this.mouseReleased(me);
			repaint();
		}

		@Override
		public void mouseMoved(MouseEvent me) {
			FullSizeArea.this.mouseMoved(me);
			repaint();
		}

		@Override
		public void mouseDragged(MouseEvent me) {
			FullSizeArea.this.mouseDragged(me);
			repaint();
		}

	}
}
