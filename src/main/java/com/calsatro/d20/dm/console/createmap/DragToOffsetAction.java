/*
 * Lets the user drag on the map preview to choose a pixel offset for the source image, then
 * applies it. Once buildCanvasContent registers this as the preview's mouser, press, drag and
 * release events arrive here. The drag distance is scaled to image pixels and added to a pending
 * offset on release. The overlay paints the image shifted by the pending offset plus any drag in
 * progress. Commit moves the image through the configuration, adds the offset to the definition's
 * stored total and resets the pending offset to zero.
 */
package com.calsatro.d20.dm.console.createmap;

import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Shifts the image under the grid: dragging on the preview moves the image, shown see-through
 * over the grid, and applying it moves the image content by that many image pixels.
 */
final class DragToOffsetAction extends AbstractMapToolAction implements PreviewMouser {
	private final JLabel _labelOffset;

	/**
	 * Pending offset in image pixels, accumulated over finished drags and cleared by commit.
	 */
	private final Point _offset = new Point();
	private Point _pressAt;
	private MouserData _pressData;
	private Point _dragDelta = new Point();

	DragToOffsetAction(CreateMapReduxWRP wrp, ConfigureMapVC config) {
		super(wrp, "Drag to Offset", config);
		putValue(SHORT_DESCRIPTION, "Drag the image to line it up with the grid");
		_labelOffset = new JLabel();
		updateLabel();
	}

	private void updateLabel() {
		_labelOffset.setText("Offset: " + _offset.x + "x, " + _offset.y + "y pixels");
	}

	@Override
	protected void addConsoleContent(Box area) {
		area.add(_labelOffset);
	}

	@Override
	protected JComponent buildCanvasContent() {
		MapPreviewVC preview = _wrp.peekCanvas().accessPreview();
		JComponent view = preview.getView();
		preview.pokeMouser(this);
		return view;
	}

	// ********************************         Mouser         ********************************

	@Override
	public void pressed(MouserData data) {
		// A press outside the map starts no drag; later drag and release events are then ignored
		// because _pressAt stays null.
		if (data._within) {
			_pressAt = data._at;
			_pressData = data;
		}
	}

	@Override
	public void dragged(MouserData data) {
		if (null == _pressAt)
			return;
		_dragDelta = _pressData.scaleToImage(data._at.x - _pressAt.x, data._at.y - _pressAt.y, _config.imgW(), _config.imgH());
	}

	@Override
	public void released(MouserData data) {
		if (null == _pressAt)
			return;
		// Recomputes the delta from the release point so the final position counts even when no
		// drag event fired there.
		dragged(data);
		_offset.translate(_dragDelta.x, _dragDelta.y);
		_dragDelta = new Point();
		_pressAt = null;
		_pressData = null;
		updateLabel();
	}

	@Override
	public boolean isGridPainted() {
		return true;
	}

	/**
	 * The image at its pending offset, half see-through so the grid shows under it.
	 */
	@Override
	public void paintOverlay(Graphics2D g2, JComponent canvas) {
		int dx = _offset.x + _dragDelta.x;
		int dy = _offset.y + _dragDelta.y;
		if (dx == 0 && dy == 0)
			return;

		Calcs calcs = new Calcs();
		try {
			// If the size does not resolve, nothing is drawn; resolve may also move focus to the
			// size field.
			calcs.update(canvas.getSize(), _config._vcDim.resolve());
		} catch (VerificationException ve) {
			return;
		}

		int imgW = _config.imgW(), imgH = _config.imgH();
		// Converts image pixels back to screen pixels: dx of 50 on a 400-pixel-wide image drawn
		// 200 pixels wide gives shiftX 25.
		int shiftX = (int) Math.round(dx * (double) calcs._pixelsW / imgW);
		int shiftY = (int) Math.round(dy * (double) calcs._pixelsH / imgH);

		Graphics2D g = (Graphics2D) g2.create();
		try {
			// Clipping keeps the shifted image inside the grid's drawn area.
			g.clipRect(calcs._fromX, calcs._fromY, calcs._pixelsW, calcs._pixelsH);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
			g.drawImage(_config.peekImg(), calcs._fromX + shiftX, calcs._fromY + shiftY, calcs._toX + shiftX, calcs._toY + shiftY, 0, 0, imgW, imgH,
					canvas);
		} finally {
			g.dispose();
		}
	}

	@Override
	public Cursor peekCursor() {
		return new Cursor(Cursor.MOVE_CURSOR);
	}

	// ********************************         Apply         ********************************

	@Override
	protected void verify() throws VerificationException {
		if (_offset.x == 0 && _offset.y == 0)
			throw new VerificationException("Drag the image to offset it first.");
	}

	@Override
	protected void commit() throws UserVisibleException {
		_config.applyImageOffset(new Point(_offset));

		// The definition keeps the running total over every commit, so this offset is added to it
		// rather than replacing it.
		Point total = _wrp._def.getOffset();
		total.translate(_offset.x, _offset.y);
		_wrp._def.setOffset(total);

		// The image content has now moved, so keeping the pending offset would shift it again on
		// the next commit.
		_offset.setLocation(0, 0);
		updateLabel();
		_wrp.repaint();
	}
}
