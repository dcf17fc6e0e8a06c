/*
 * Lets the user drag a rectangle over the map image and reads it as a grid size in cells. The
 * inner canvas class keeps three mouse points. Hovering paints the cell coordinate under the
 * cursor. Pressing and then dragging paints a rectangle snapped to the drag-grid zoom, labelled
 * with its width and height in cells. Releasing passes that snapped rectangle to apply. The
 * console side shows only zoom controls, and verify reads the map dimension from the
 * configuration.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class DragToDefineGridAction extends AbstractMapToolAction {
	private static final Logger lg = Logger.getLogger(DragToDefineGridAction.class);

	DragToDefineGridAction(CreateMapReduxWRP wrp, ConfigureMapVC config) {
		super(wrp, "Drag to Define Grid", config);
		setEnabled(true);
	}

	@Override
	protected void addConsoleContent(Box area) {
		area.add(buildContentZooms());
	}

	private Dimension _mapDim;

	@Override
	protected void verify() throws VerificationException {
		// Clearing the field first means a resolve that throws VerificationException leaves no
		// dimension behind from an earlier verification.
		_mapDim = null;
		_mapDim = _config._vcDim.resolve();
	}

	@Override
	protected void commit() throws UserVisibleException {
	}

	@Override
	protected JComponent buildCanvasContent() {
		return LAF.Area.sPane(new DragToDefineArea(new ZoomLevel(_wrp._def.getDragGridZoom())));
	}

	/**
	 * Snaps both corners down to multiples of the drag-grid zoom in either drag direction. With
	 * zoom 10, a=(37,12) and b=(5,48) give from (0,10) and to (30,40), so Rectangle(0,10,30,30). A
	 * zoom below 1 truncates to 0, and the division then throws ArithmeticException.
	 */
	private Rectangle resolveArea(Point a, Point b) {
		int zoomFactor = (int) _wrp._def.getDragGridZoom();

		int fromX = Math.min(a.x, b.x) / zoomFactor * zoomFactor;
		int fromY = Math.min(a.y, b.y) / zoomFactor * zoomFactor;

		int toX = Math.max(a.x, b.x) / zoomFactor * zoomFactor;
		int toY = Math.max(a.y, b.y) / zoomFactor * zoomFactor;

		return new Rectangle(fromX, fromY, toX - fromX, toY - fromY);
	}

	private class DragToDefineArea extends FullSizeArea {
		DragToDefineArea(ZoomLevel zoom) {
			super(_wrp, zoom, _config.peekImg());
			setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		}

		/**
		 * Holds the hover point, set only by mouse moves; pressing clears it so that the drag
		 * overlay can be painted.
		 */
		private Point _moveAt;

		private Point _pressAt;
		private Point _dragAt;

		private void paintMove(Graphics2D g2, Color colorGrid) {
			int zoomFactor = (int) _wrp._def.getDragGridZoom();

			StringBuilder msg = new StringBuilder();
			// Pixel position divided by the zoom gives the cell index, so x 57 at zoom 10 reads 5.
			// The label sits 20 pixels above the cursor.
			msg.append(_moveAt.x / zoomFactor).append(", ").append(_moveAt.y / zoomFactor);

			int atX = _moveAt.x;
			int atY = _moveAt.y - 20;
			JAdvImageFactory.paintLabel(g2, atX, atY, msg.toString(), OVERLAY_FONT, colorGrid);
		}

		private void paintDrag(Graphics2D g2, Color colorGrid) {
			Rectangle area = resolveArea(_pressAt, _dragAt);

			g2.draw(area);

			int zoomFactor = (int) _wrp._def.getDragGridZoom();

			StringBuilder msg = new StringBuilder();
			// The snapped extent divided by the zoom is the size in cells, so a 30 by 30 pixel
			// area at zoom 10 reads "3 x 3".
			msg.append(area.width / zoomFactor).append(" x ").append(area.height / zoomFactor);

			int atX = area.x + area.width / 2;
			// The label goes 10 pixels below the drag point when dragging downward and 10 above it
			// otherwise, so it sits beyond the edge being dragged.
			int atY = (_pressAt.y < _dragAt.y) ? (_dragAt.y + 10) : (_dragAt.y - 10);
			JAdvImageFactory.paintLabel(g2, atX, atY, msg.toString(), OVERLAY_FONT, colorGrid);
		}

		@Override
		protected void paintOverlay(Graphics2D g2) {
			Color colorGrid = D20LF.C.withoutAlpha(_wrp._def.getColorGrid());
			g2.setColor(colorGrid);

			// The hover label takes precedence over the drag overlay. During a drag Swing sends
			// drag events instead of move events, and the press has already cleared _moveAt.
			if (null != _moveAt)
				paintMove(g2, colorGrid);
			else if (null != _pressAt && null != _dragAt)
				paintDrag(g2, colorGrid);
		}

		@Override
		protected void mouseExited(MouseEvent me) {
			_moveAt = null;
		}

		@Override
		protected void mousePressed(MouseEvent me) {
			_moveAt = null;
			_pressAt = me.getPoint();
		}

		@Override
		protected void mouseReleased(MouseEvent me) {
			// a plain click without a drag defines no area
			if (null != _pressAt && null != _dragAt)
				apply(resolveArea(_pressAt, _dragAt));

			// Clearing both points means a later click without a drag applies nothing, instead of
			// reusing the last drag point.
			_pressAt = null;
			_dragAt = null;
		}

		@Override
		protected void mouseMoved(MouseEvent me) {
			_moveAt = me.getPoint();
		}

		@Override
		protected void mouseDragged(MouseEvent me) {
			_dragAt = me.getPoint();
		}
	}

	private void apply(Rectangle area) {
		int zoomFactor = (int) _wrp._def.getDragGridZoom();

		int w = area.width / zoomFactor;
		int h = area.height / zoomFactor;
	}

	private JCheckBox _checkKeepSquare;
}
