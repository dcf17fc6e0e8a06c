/*
 * An abstract Swing panel that shows an image scaled by a zoom factor and shifted by an offset,
 * over a background filled with a contrast of the wizard's canvas color, with a subclass-drawn
 * overlay on top. The panel's preferred size is the image's natural size times the zoom, set by
 * pokeZoom, which also revalidates and repaints the owning wizard. An inner mouse adapter forwards
 * every press, release, move, drag and exit to the abstract handlers and then repaints, so
 * subclasses only update their state. The offset Point is mutable and shared: adjustOffset shifts
 * it, and the reset action zeroes it and then runs a caller's callback.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

abstract class MapTuneArea extends JPanel {
	private static final Logger lg = Logger.getLogger(MapTuneArea.class);

	protected static final Font OVERLAY_FONT = D20LF.F.common(Font.BOLD, 20f);

	private final MapWizardWRP _wrp;
	private Dimension _size;
	private final Image _img;

	/**
	 * Natural image size, read once in the constructor; the image must already be loaded, since
	 * AWT reports -1 for a size it does not yet know.
	 */
	final int _imageW, _imageH;
	protected final Point _offset;

	MapTuneArea(MapWizardWRP wrp, Image img) {

		_wrp = wrp;

		_img = img;

		_imageW = img.getWidth(this);
		_imageH = img.getHeight(this);

		_offset = new Point();

		// Must run after _wrp is assigned, because pokeZoom validates and repaints the wizard.
		pokeZoom(_wrp._def.getDragGridZoom());
		FullSizeMouser mouser = new FullSizeMouser();
		addMouseListener(mouser);
		addMouseMotionListener(mouser);
	}

	final void pokeZoom(double factor) {
		// The cast truncates, e.g. an 800x600 image at factor 0.5 gives 400x300, and 333 * 1.5 =
		// 499.5 becomes 499.
		_size = new Dimension((int) (_imageW * factor),
				(int) (_imageH * factor));
		setPreferredSize(_size);
		invalidate();
		_wrp.validate();
		_wrp.repaint();
	}

	@Override
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Works on a copy so color changes do not leak into the caller's Graphics; the copy is
		// disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();

		Dimension size = getSize();

		g2.setColor(LAF.Colors.contrast(_wrp._def.getColorCanvas()));
		g2.fillRect(0, 0, size.width, size.height);

		paintImage(g2);

		paintOverlay(g2);

		g2.dispose();
	}

	protected void paintImage(Graphics2D g2) {
		int offX = _wrp._def.zoom(_offset.x);
		int offY = _wrp._def.zoom(_offset.y);
		// The whole source image is stretched into the zoomed size, with its top-left corner at
		// the offset after it passes through _def.zoom.
		g2.drawImage(_img, offX, offY, offX + _size.width, offY + _size.height,
				0, 0, _imageW, _imageH, this);
	}

	protected abstract void paintOverlay(Graphics2D g2);

	protected abstract void mouseExited(MouseEvent e);

	protected abstract void mousePressed(MouseEvent e);

	protected abstract void mouseReleased(MouseEvent e);

	protected abstract void mouseMoved(MouseEvent e);

	protected abstract void mouseDragged(MouseEvent e);

	/**
	 * Each callback delegates first and repaints afterwards, so the overlay always reflects the
	 * state the handler just set.
	 */
	class FullSizeMouser extends MouseAdapter {
		@Override
		public void mouseExited(MouseEvent e) {
			MapTuneArea.this.mouseExited(e);
			MapTuneArea.this.repaint();
		}

		@Override
		public void mousePressed(MouseEvent me) {
			MapTuneArea.this.mousePressed(me);
			MapTuneArea.this.repaint();
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			MapTuneArea.this.mouseReleased(me);
			MapTuneArea.this.repaint();
		}

		@Override
		public void mouseMoved(MouseEvent me) {
			MapTuneArea.this.mouseMoved(me);
			MapTuneArea.this.repaint();
		}

		@Override
		public void mouseDragged(MouseEvent me) {
			MapTuneArea.this.mouseDragged(me);
			MapTuneArea.this.repaint();
		}
	}

	public Point adjustOffset(int dX, int dY) {
		_offset.x += dX;
		_offset.y += dY;
		repaint();
		// Returns the live Point rather than a copy, so a caller that changes it moves the image
		// on the next paint.
		return _offset;
	}

	public Action buildResetOffsetAction(Runnable callback) {
		return new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_offset.x = 0;
				_offset.y = 0;
				repaint();
				// The callback runs after the offset is already zeroed and a repaint is requested;
				// a null callback fails only at that point.
				callback.run();
			}
		};
	}
}
