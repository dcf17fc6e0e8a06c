/*
 * Places a straight line template in two clicks and previews it while the mouse moves. Mouse moves
 * update the anchor cell, then only the cursor cell, and each repaint calls draw. draw projects a
 * fixed-length end point, rasterises cells into the shared MapTemplate with floodArea, paints it
 * and overlays an arrow. The first release fixes the anchor and the second targets creatures
 * beneath the template, submits it and cancels the instrument. The template is cleared and
 * refilled on every repaint, so its cells always match the last drawn preview.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

public class TemplateMode_Line extends TemplateMode_Abstract
{

	private MapTemplate _template;
	private Point _at;
	private Point _anchorAt;
	private Point _endPoint = new Point();
	/**
	 * Reused scratch objects: _nDirection holds the unit direction from anchor to cursor, and
	 * _reference is the fixed x-axis vector (1,0) that angles are measured from.
	 */
	private Point2D _direction = new Point2D.Float();
	private Point2D _nDirection = new Point2D.Float();
	private Point2D _reference = new Point2D.Float();
	private Point _arrowTip = new Point();
	private Point _arrowArmUp = new Point();
	private Point _arrowArmDown = new Point();
	private Point _transformedPoint1 = new Point();
	private Point _transformedPoint2 = new Point();
	private Point _transformedPoint3 = new Point();

	public static class CreateStates {

		public static final int NONE = 0;
		public static final int FIRST_POINT = 1;
		public static final int SECOND_POINT = 2;
	}

	private int _previousState = CreateStates.NONE;
	/**
	 * Goes from FIRST_POINT to SECOND_POINT to NONE, advancing only in released. NONE means the
	 * template has been submitted.
	 */
	private int _currentState = CreateStates.FIRST_POINT;

	public TemplateMode_Line(MapInstrument_Template instrument, MapTemplate template) {
		super(instrument);

		_template = template;
		_reference.setLocation(1, 0);
	}

	@Override
	public String formatDropBarMessage() {
		return "Place Line base";
	}

	@Override
	public void pressed(MouseEvent me) {
	}

	/**
	 * Line reach in cells, taken as one less than the template vector's x. For example, a vector x
	 * of 7 gives 6, because the anchor cell is counted apart from the cells beyond it.
	 */
	private int resolveLength() {
		return (_template.getVector().x - 1);
	}

	@Override
	public void released(MouseEvent me) {
		// A release before any mouse move leaves the state unchanged, because _anchorAt is still
		// null.
		if (_anchorAt != null && _currentState == CreateStates.FIRST_POINT) {
			_previousState = _currentState;
			_currentState = CreateStates.SECOND_POINT;
		} else if (_at != null && _currentState == CreateStates.SECOND_POINT) {
			_previousState = _currentState;
			_currentState = CreateStates.NONE;

			MapInstrument_Template instrument = accessInstrument();

			targetCreaturesBeneath(_template);

			instrument.accessCommands().createTemplate(_template);
			instrument.cancel();
		}
	}

	@Override
	public void moved(MouseEvent me) {
		if (_currentState == CreateStates.FIRST_POINT) {
			// Until the first release, anchor and cursor follow the same vertex, so the preview is
			// the anchor cell alone.
			_anchorAt = accessInstrument().resolveLocation_Vertex(me, false);

			_at = accessInstrument().resolveLocation_Vertex(me, false);
		} else if (_currentState == CreateStates.SECOND_POINT) {
			_at = accessInstrument().resolveLocation_Vertex(me, false);
		}
		accessMapView().repaint_Instrument();
	}

	@Override
	public void dragged(MouseEvent me) {
		moved(me);
	}

	@Override
	public void draw(Graphics2D g2, GenericMapView mapView) {
		if (_anchorAt == null || _at == null) return;

		// With no separate cursor point yet, the end is the cursor itself. This also avoids
		// dividing by a zero length below.
		if (_currentState == CreateStates.FIRST_POINT || (_at.x == _anchorAt.x && _at.y == _anchorAt.y)) {
			_endPoint.setLocation(_at.x, _at.y);
		} else {
			float dx = _at.x - _anchorAt.x;
			float dy = _at.y - _anchorAt.y;
			_direction.setLocation(_at.x, _at.y);
			// Example: anchor (0,0), cursor (3,4) gives a length of 5 and a unit direction of
			// (0.6,0.8). With a reach of 6 the end is (3.6,4.8), which Point.setLocation rounds to
			// (4,5).
			float length = (float) _direction.distance(_anchorAt);
			_nDirection.setLocation(dx / length, dy / length);
			_endPoint.setLocation((_nDirection.getX() * resolveLength()) + _anchorAt.x, (_nDirection.getY() * resolveLength()) + _anchorAt.y);
		}
		floodArea(mapView, _anchorAt, _endPoint);
		_template.paintImmediate(g2, mapView);
		drawOverlayAsArrow(g2, mapView, _reference, _nDirection);
	}

	private void drawOverlayAsArrow(Graphics2D g2, GenericMapView mapView, Point2D reference, Point2D nDirection) {
		D20ImageEffects.drawTarget(g2, mapView, _anchorAt, false);
		// The arrow is drawn only after the anchor is fixed and the cursor is on another cell.
		// Otherwise _nDirection may be stale.
		if (!(_currentState == CreateStates.SECOND_POINT && (_at.x != _anchorAt.x || _at.y != _anchorAt.y))) return;

		double angleRadians = computeAngle(_reference, _nDirection);

		// acos alone gives only 0 to π. Mirroring when the direction points up (negative y) covers
		// the full circle. For example, (0,-1) gives π/2 from acos and becomes 3π/2.
		if (_nDirection.getY() < _reference.getY())
			angleRadians = (2 * Math.PI) - angleRadians;

		Graphics2D copy = (Graphics2D)g2.create();
		AffineTransform transform = copy.getTransform();

		transform.setToIdentity();

		Rectangle anchorBounds = mapView.getCellBounds(_anchorAt);
		// In the rotated frame the origin is the anchor cell's centre and +x points along the
		// line, so the arrow is built on the x-axis.
		transform.translate(anchorBounds.x + anchorBounds.width / 2, anchorBounds.y + anchorBounds.height / 2);
		transform.rotate(angleRadians);

		float cellLength = mapView.resolveMapLengthInCellsToPixelLength(1);
		_arrowTip.setLocation(mapView.resolveMapLengthInCellsToPixelLength(resolveLength()), 0);
		// Each arm starts half a cell back from the tip and sits half a cell to one side, forming
		// a 90-degree head.
		_arrowArmUp.setLocation(_arrowTip.getX() - (cellLength / 2), _arrowTip.getY() - (cellLength / 2));
		_arrowArmDown.setLocation(_arrowTip.getX() - (cellLength / 2), _arrowTip.getY() + (cellLength / 2));

		transform.transform(_arrowTip, _transformedPoint1);
		transform.transform(_arrowArmUp, _transformedPoint2);
		transform.transform(_arrowArmDown, _transformedPoint3);

		Point anchorVertex = mapView.getVertex(_anchorAt.x, _anchorAt.y);

		// Zero-size rectangles are passed so that drawClippedLine draws from point to point.
		_from.setBounds(anchorVertex.x + anchorBounds.width / 2, anchorVertex.y + anchorBounds.height / 2, 0, 0);
		_to.setBounds(_transformedPoint1.x, _transformedPoint1.y, 0, 0);

		copy.setColor(Color.ORANGE);

		D20ImageEffects.drawClippedLine(copy, _from, _to);
		D20ImageEffects.drawUnClippedLine(copy, _transformedPoint1, _transformedPoint2);
		D20ImageEffects.drawUnClippedLine(copy, _transformedPoint1, _transformedPoint3);
		copy.dispose();
	}

	private double computeAngleWithPoints(Point2D origin, Point2D first, Point2D second) {
		Point2D v0 = new Point2D.Double(first.getX() - origin.getX(), first.getY() - origin.getY());
		Point2D v1 = new Point2D.Double(second.getX() - origin.getX(), second.getY() - origin.getY());
		return computeAngle(v0, v1);
	}

	private double computeAngle(Point2D v0, Point2D v1) {
		double dotProduct = computeDotProduct(v0, v1);
		double length1 = computelength(v0);
		double length2 = computelength(v1);
		double denominator = length1 * length2;
		// A zero-length vector gives a cosine of 0, which is an angle of π/2, instead of NaN.
		double product = denominator != 0 ? dotProduct / denominator : 0.0d;
		// Rounding can push the ratio just past ±1, so it is clamped to keep acos defined.
		product = Math.max(-1, Math.min(1, product));
		double angle = Math.acos(product);
		return angle;
	}

	private double computeDotProduct(Point2D v0, Point2D v1) {
		return (v0.getX() * v1.getX()) + (v0.getY() * v1.getY());
	}

	/**
	 * @return length of this vector
	 */
	public double computelength(Point2D v0) {
		return Math.sqrt((v0.getX() * v0.getX()) + (v0.getY() * v0.getY()));
	}

	private Rectangle _from = new Rectangle();
	private Rectangle _to = new Rectangle();

	/**
	 * Alternative preview: the same end-point projection as draw, but it marks the last plotted
	 * cell with a circular reticle instead of an arrow.
	 */
	public void draw1(Graphics2D g2, GenericMapView mapView) {
		if (_anchorAt == null || _at == null) return;

		if (_currentState == CreateStates.FIRST_POINT || (_at.x == _anchorAt.x && _at.y == _anchorAt.y)) {
			_endPoint.setLocation(_at.x, _at.y);
		} else {
			float dx = _at.x - _anchorAt.x;
			float dy = _at.y - _anchorAt.y;
			_direction.setLocation(_at.x, _at.y);
			float length = (float) _direction.distance(_anchorAt);
			_direction.setLocation(dx / length, dy / length);
			_endPoint.setLocation((_direction.getX() * resolveLength()) + _anchorAt.x, (_direction.getY() * resolveLength()) + _anchorAt.y);
		}
		Point plotPoint = floodArea(mapView, _anchorAt, _endPoint);
		_template.paintImmediate(g2, mapView);
		drawOverlayAsCircle(g2, mapView, _anchorAt, plotPoint);
	}

	private void drawOverlayAsCircle(Graphics2D g2, GenericMapView mapView, Point anchorAt, Point plotPoint) {
		D20ImageEffects.drawTarget(g2, mapView, _anchorAt, false);

		Rectangle anchorBounds = mapView.getCellBounds(_anchorAt);

		Point anchorVertex = mapView.getVertex(_anchorAt.x, _anchorAt.y);
		Point plotVertex = mapView.getVertex(plotPoint.x, plotPoint.y);

		_from.setBounds(anchorVertex.x + anchorBounds.width / 2, anchorVertex.y + anchorBounds.height / 2, 0, 0);
		_to.setBounds(plotVertex.x + anchorBounds.width / 2, plotVertex.y + anchorBounds.height / 2, 0, 0);

		g2.setColor(Color.ORANGE);

		D20ImageEffects.drawClippedLine(g2, _from, _to);

		Rectangle plotBounds = mapView.getCellBounds(plotPoint);
		Rectangle targetBounds = mapView.getCellBounds(plotPoint);

		float thickness = 8;
		// Example: 40 pixels per cell gives a scale of 5, a 10-pixel inset and a 20-pixel ellipse.
		// This centres a half-cell reticle in the cell, with a 5-pixel outline.
		float pixelScale = mapView.accessState().getPixelsPerCell() / thickness;

		float ex = plotBounds.x + targetBounds.width / 2 - (pixelScale * thickness / 4);
		float ey = plotBounds.y + targetBounds.height / 2 - (pixelScale * thickness / 4);

		Ellipse2D.Float reticle = new Ellipse2D.Float(ex, ey, targetBounds.width / 2, targetBounds.height / 2);

		Graphics2D copy = (Graphics2D) g2.create();
		copy.setColor(D20LF.C.withAlpha(Color.WHITE, 250));
		copy.fill(reticle);
		copy.setColor(D20LF.C.withAlpha(Color.BLUE, 100));
		copy.setStroke(new BasicStroke(Math.max(1, pixelScale)));
		copy.draw(reticle);
		copy.dispose();
	}

	/**
	 * Bresenham walk from anchor to target that toggles each on-map cell while the counted
	 * distance is within the reach. It returns the last cell toggled, or the anchor if none was.
	 */
	protected Point floodArea(GenericMapView mapView, Point anchor, Point target) {
		_template.clear();

		int x0 = anchor.x;
		int y0 = anchor.y;
		int x1 = target.x;
		int y1 = target.y;

		int dy = (y1 - y0);
		int dx = (x1 - x0);

		int stepy, stepx;

		if (dy < 0) {
			dy = -dy;
			stepy = -1;
		} else {
			stepy = 1;
		}

		if (dx < 0) {
			dx = -dx;
			stepx = -1;
		} else {
			stepx = 1;
		}

		// Doubling both deltas keeps the midpoint decision variable an integer.
		dy <<= 1;
		dx <<= 1;

		Point plotPoint = null;
		Point prevPlotPoint = new Point();
		// The anchor cell is plotted only when it is on the map, but it is the fallback result
		// either way.
		if (mapView.isCellOnMap(x0, y0)) {
			plotPoint = new Point(x0, y0);
			_template.toggleCell(plotPoint);
		}
		prevPlotPoint.setLocation(x0, y0);
		int length = resolveLength();

		boolean isShortStep = true;
		int distance = 0;
		boolean otherAxisStepped = false;
		if (dx > dy) {
			// The decision variable starts at half a step, so the minor axis advances when the
			// true line passes a cell midpoint.
			int fraction = dy - (dx >> 1);

			while (x0 != x1) {
				if (fraction >= 0) {
					y0 += stepy;
					fraction -= dx;
					otherAxisStepped = true;
				}

				x0 += stepx;

				if (otherAxisStepped) {
					// Diagonal steps cost alternately 1 and 2 and straight steps cost 1. For
					// example, four diagonal steps count as 1, 3, 4 and 6.
					distance += isShortStep ? 1 : 2;
					isShortStep = !isShortStep;
					otherAxisStepped = false;
				} else {
					distance++;
				}

				fraction += dy;

				// Off-map cells are skipped without ending the walk, but the distance still counts
				// them.
				if (mapView.isCellOnMap(x0, y0)) {
					plotPoint = new Point(x0, y0);
					if (distance <= length) {
						_template.toggleCell(plotPoint);
						prevPlotPoint.setLocation(plotPoint.x, plotPoint.y);
					} else {
						// The first cell beyond the reach ends the walk, so cells past the
						// template length are never toggled.
						return prevPlotPoint;
					}
				}
			}
		} else {
			// Same walk with y as the major axis, used when the line is at least as steep as it is
			// wide.
			int fraction = dx - (dy >> 1);

			while (y0 != y1) {
				if (fraction >= 0) {
					x0 += stepx;
					fraction -= dy;
					otherAxisStepped = true;
				}

				y0 += stepy;

				if (otherAxisStepped) {
					distance += isShortStep ? 1 : 2;
					isShortStep = !isShortStep;
					otherAxisStepped = false;
				} else {
					distance++;
				}

				fraction += dx;

				if (mapView.isCellOnMap(x0, y0)) {
					plotPoint = new Point(x0, y0);
					if (distance <= length) {
						_template.toggleCell(plotPoint);
						prevPlotPoint.setLocation(plotPoint.x, plotPoint.y);
					} else {
						return prevPlotPoint;
					}
				}
			}
		}

		return prevPlotPoint;
	}
}
