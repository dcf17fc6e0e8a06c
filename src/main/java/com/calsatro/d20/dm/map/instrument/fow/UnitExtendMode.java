/*
 * Edit mode for growing a region one grid cell at a time: only segments of at most one unit can be
 * picked, and a release moves the picked segment onto the nearer edge of the grid cell under the
 * cursor. enter forces grid snapping on and saves the previous setting, which exit restores, and
 * it falls back to manipulate mode when no polygon is active. Dragging the whole polygon snaps its
 * bounds to a grid corner on release. The instrument's p1 and p2 and the shadow caster's _p3 are
 * shared scratch points, so these methods overwrite whatever they held before.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.Segment;
import com.calsatro.d20.dm.map.DMMapView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.KeyStroke;

final class UnitExtendMode extends EditMode {
	/**
	 * Snapping setting saved by enter and restored by exit.
	 */
	private boolean _originalSnapping;
	private final GeneralPath _extendingEdgeVisual = new GeneralPath();
	private final Segment _extendingSegment = new Segment();

	UnitExtendMode(final MapInstrument_FogOfWar instrument) {
		super(instrument);
	}

	/**
	 * Prepare the polygon for Unit Extend mode
	 */
	public void enter() {
		this._originalSnapping = this._instrument.peekGridSnapping();
		this._instrument.pokeGridSnapping(true);
		this._normalLockTranslation = true;

		if (getActivePolygon() == null) {
			setMode(_instrument.getManipulateMode());
		} else {
			// Snap the polygon's bounds to a grid corner before editing starts.
			snapToCorner();
			getActivePolygon().enterEditMode();
			repaintMapView();
		}
	}

	/**
	 * When exiting Unit Extend
	 */
	public void exit() {
		// Snapping is restored before the null check, so it is restored even when no polygon is
		// active.
		this._instrument.pokeGridSnapping(_originalSnapping);
		if (getActivePolygon() == null)
			return;
		getActivePolygon().exitEditMode();
		repaintMapView();
	}

	/**
	 * Left mouse button is pressed
	 */
	public void leftPress(MouseEvent me) {
		super.leftPress(me);
		// Only segments of at most one unit can be extended
		if (_segment != null) {
			// A picked segment longer than one unit is dropped, so leftRelease and draw leave it
			// alone.
			if (_segment.computeLength() > 1.0f) {
				_segment = null;
			}
		}
	}

	/**
	 * When the left mouse button is released
	 */
	public void leftRelease(MouseEvent me) {
		// A whole-polygon drag only re-snaps the polygon; otherwise the picked segment is moved.
		if (_polygonDragged) {
			System.out.println("Snapping on release");
			snapToCorner();
		} else {
			System.out.println("segment snapping");
			Point2D.Double wp = accessMapView().mapFromViewToWorld(_mouseAt, true);
			// cp is taken as the top-left of a one-unit cell, as the +1.0 offsets in the handlers
			// show.
			Point2D.Double cp = getUpperLeftCornerInWorld(wp);
			System.out.println("segment snapping cp " + cp);
			if (_segment != null) {
				if (_segment.computeLength() <= 1.0f) {
					Point2D.Double ps = _segment.getSegStart().getPoint();
					Point2D.Double pe = _segment.getSegEnd().getPoint();
					Polygon ap = getActivePolygon();
					Point2D.Double wps = ap.localToWorldSpace(ps.x, ps.y);
					Point2D.Double wpe = ap.localToWorldSpace(pe.x, pe.y);
					Point2D.Double lcp = ap.worldToLocalSpace(cp.x, cp.y);
					System.out.println("segment snapping lcp " + lcp);
					// The segment's world-space midpoint goes into the shared _p3, and the
					// handlers use it to choose which cell edge to use.
					MathUtilities.findMidPointOfSegment(wps, wpe, accessMapView().peekShadows()._p3);

					// Equal x at both ends means a vertical segment; any other segment, a diagonal
					// included, goes to the horizontal handler.
					if (MathUtilities.areEqual(ps.x, pe.x)) {
						handleVerticalSegment(cp, lcp, ps, pe, accessMapView().peekShadows()._p3);
					} else {
						handleHorizontalSegment(cp, lcp, ps, pe, accessMapView().peekShadows()._p3);
					}
					// The handlers have set the segment's end coordinates, so normals, bounds and
					// anchor are recomputed for the new shape.
					getActivePolygon().calcNormals();
					getActivePolygon().calcBounds();
					getActivePolygon().centerAnchor();
				} else {
					System.out.println("Error segment length");
				}
			}
		}
		super.leftRelease(me);
	}

	public void mouseMove(MouseEvent me) {
		super.mouseMove(me);

		DMMapView mapView = accessMapView();
		Point2D.Double wp = mapView.mapFromViewToWorld(this._mouseAt, true);

		this._knot = null;
		if (_segment != null && _segment.isSegmentActive()) {
			Point2D.Double cp = getUpperLeftCornerInWorld(wp);
			Point2D.Double ps = _segment.getSegStart().getPoint();
			Point2D.Double pe = _segment.getSegEnd().getPoint();
			if (MathUtilities.areEqual(ps.x, pe.x)) {
				System.out.println("mousemove vert seg");
			} else {
				System.out.println("mousemove hort seg");
				// For a horizontal segment, p1 and p2 become the two ends of a horizontal cell
				// edge through the corner that findFirstCorner reports; for example, corner 1 puts
				// p1 at (cp.x, cp.y+1) and p2 at (cp.x+1, cp.y+1).
				int corner = findFirstCorner(cp, _instrument.p1());
				if (corner == 1) {
					_instrument.p2().setLocation(cp.x + 1.0d, cp.y + 1.0d);
				} else if (corner == 2) {
					_instrument.p2().setLocation(cp.x, cp.y + 1.0d);
				} else if (corner == 3) {
					_instrument.p2().setLocation(cp.x, cp.y);
				} else if (corner == 0) {
					_instrument.p2().setLocation(cp.x + 1.0d, cp.y);
				}
				System.out.println("p1,p2 " + _instrument.p1() + "," + _instrument.p2());
			}
		}
		repaintInstrument();
	}

	/**
	 * Tests the cell corners in the order top-left, bottom-left, bottom-right with
	 * getSegmentUnderCursor at the current pixels per cell, and returns 0, 1 or 2 for the first
	 * corner over a segment, leaving p there; if none hits, it returns 3 with p at the top-right
	 * corner, which is not tested.
	 */
	private int findFirstCorner(Point2D.Double cp, Point2D.Double p) {
		double ppc = this.accessMapView().accessState().getPixelsPerCell();
		int corner = 0;
		p.setLocation(cp.x, cp.y);
		Segment segment = getActivePolygon().getSegmentUnderCursor(p, ppc);
		if (segment == null) {
			corner = 1;
			p.setLocation(cp.x, cp.y + 1.0d);
			segment = getActivePolygon().getSegmentUnderCursor(p, ppc);
			if (segment == null) {
				corner = 2;
				p.setLocation(cp.x + 1.0d, cp.y + 1.0d);
				segment = getActivePolygon().getSegmentUnderCursor(p, ppc);
				if (segment == null) {
					corner = 3;
					p.setLocation(cp.x + 1.0d, cp.y);
				}
			}
		}
		return corner;
	}

	public void mouseDrag(MouseEvent me) {
		super.mouseDrag(me);
	}

	public void draw(Graphics2D g2) {
		// Save the Graphics state
		AffineTransform at = g2.getTransform();
		Stroke s = g2.getStroke();
		Color c = g2.getColor();

		// Draw the actual polygon
		Polygon polygon = getActivePolygon();
		// Assumes an active polygon, since its translation is read without a null check.
		drawPolygon(g2, this._translucent, Color.BLACK, polygon);

		Point2D.Double t = getActivePolygon().getTranslation();
		Point2D.Double wt = accessMapView().mapFromWorldToPixel(t.getX(), t.getY());
		// Segment endpoints are in the polygon's local space; translating g2 to the polygon's
		// pixel position lets them be mapped and drawn as they are.
		g2.translate(wt.getX(), wt.getY());

		this._line.reset();
		if (_segment != null && _segment.isSegmentActive()) {
			g2.setStroke(this._segmentStrokeActive);
			// At most one unit uses the active highlight colour; a longer segment uses the invalid
			// colour.
			if (_segment.computeLength() <= 1.0f) {
				g2.setColor(this._activeSegmentHighlightColor);
			} else {
				g2.setColor(this._invalidSegmentHighlightColor);
			}

			Point2D.Double ps = _segment.getSegStart().getPoint();
			Point2D.Double pe = _segment.getSegEnd().getPoint();
			this._mp1.setLocation(ps.x, ps.y);
			Point2D.Double ls = accessMapView().mapFromWorldToView(_mp1);
			this._mp2.setLocation(pe.x, pe.y);
			Point2D.Double le = accessMapView().mapFromWorldToView(_mp2);

			this._line.moveTo(ls.x, ls.y);
			this._line.lineTo(le.x, le.y);
			g2.draw(_line);
		}

		// Restore the state
		g2.setTransform(at);
		g2.setStroke(s);
		g2.setColor(c);
	}

	public boolean action(KeyStroke key) {
		if (super.action(key))
			return true;

		if (key.equals(HotKeys.ksTOGGLE_UNIT_EXTEND)) {
			setMode(_instrument.getManipulateMode());
			return true;
		}

		return false;
	}

	/**
	 * Takes the top-left of the transformed bounds, lets updateCornerInWorld write the matching
	 * grid corner into _corner, and moves the polygon so its bounds start there.
	 */
	private void snapToCorner() {
		Rectangle2D bounds = getActivePolygon().getBoundsTransformed();
		_instrument.p1().setLocation(bounds.getMinX(), bounds.getMinY());
		updateCornerInWorld(_instrument.p1(), _corner);
		getActivePolygon().translateRelativeToBounds(_corner.x, _corner.y);
	}

	/**
	 * Compares the midpoint's distance to the cell's top edge (y = cp.y) and bottom edge (y =
	 * cp.y+1), with ties going to the top. The segment is then placed on that edge in local space,
	 * spanning x 0 to 1 and keeping its direction. For example, with lcp.y = 2, a midpoint nearer
	 * the bottom and ps left of pe, the segment becomes (0,3) to (1,3).
	 */
	private void handleHorizontalSegment(Point2D.Double cp, Point2D.Double lcp, Point2D.Double ps, Point2D.Double pe,
			Point2D.Double mid) {
		double distanceT;
		double distanceB;
		_instrument.p1().setLocation(cp.x, cp.y);
		_instrument.p2().setLocation(cp.x + 1.0d, cp.y);
		distanceT = MathUtilities.distanceToSegment(_instrument.p1(), _instrument.p2(), mid);
		System.out.println("distanceT " + distanceT);
		_instrument.p1().setLocation(cp.x, cp.y + 1.0d);
		_instrument.p2().setLocation(cp.x + 1.0d, cp.y + 1.0d);
		distanceB = MathUtilities.distanceToSegment(_instrument.p1(), _instrument.p2(), mid);
		System.out.println("distanceB " + distanceB);
		if (distanceT <= distanceB) {
			// Top segment
			if (ps.x > pe.x) {
				System.out.println("ps is to the right of pe");
				ps.setLocation(1.0d, lcp.y);
				pe.setLocation(0.0d, lcp.y);
			} else {
				System.out.println("ps is to the left of pe");
				ps.setLocation(0.0d, lcp.y);
				pe.setLocation(1.0d, lcp.y);
			}
		} else {
			// Bottom Segment
			if (ps.x > pe.x) {
				System.out.println("ps is to the right of pe");
				ps.setLocation(1.0d, lcp.y + 1.0d);
				pe.setLocation(0.0d, lcp.y + 1.0d);
			} else {
				System.out.println("ps is to the left of pe");
				ps.setLocation(0.0d, lcp.y + 1.0d);
				pe.setLocation(1.0d, lcp.y + 1.0d);
			}
		}
	}

	/**
	 * Mirrors the horizontal case using the left edge (x = cp.x) and right edge (x = cp.x+1), with
	 * ties going left; the segment moves to x = lcp.x or lcp.x+1, spans local y 0 to 1, and keeps
	 * whichever end was lower.
	 */
	private void handleVerticalSegment(Point2D.Double cp, Point2D.Double lcp, Point2D.Double ps, Point2D.Double pe,
			Point2D.Double mid) {
		double distanceL;
		double distanceR;
		_instrument.p1().setLocation(cp.x, cp.y);
		_instrument.p2().setLocation(cp.x, cp.y + 1.0d);
		distanceL = MathUtilities.distanceToSegment(_instrument.p1(), _instrument.p2(), mid);
		_instrument.p1().setLocation(cp.x + 1.0d, cp.y);
		_instrument.p2().setLocation(cp.x + 1.0d, cp.y + 1.0d);
		distanceR = MathUtilities.distanceToSegment(_instrument.p1(), _instrument.p2(), mid);
		if (distanceL <= distanceR) {
			// left Segment
			if (ps.y > pe.y) {
				System.out.println("ps is below of pe");
				ps.setLocation(lcp.x, 1.0d);
				pe.setLocation(lcp.x, 0.0d);
			} else {
				System.out.println("ps is above of pe");
				ps.setLocation(lcp.x, 0.0d);
				pe.setLocation(lcp.x, 1.0d);
			}
		} else {
			// Right Segment
			if (ps.y > pe.y) {
				System.out.println("ps is below of pe");
				ps.setLocation(lcp.x + 1.0d, 1.0d);
				pe.setLocation(lcp.x + 1.0d, 0.0d);
			} else {
				System.out.println("ps is above of pe");
				ps.setLocation(lcp.x + 1.0d, 0.0d);
				pe.setLocation(lcp.x + 1.0d, 1.0d);
			}
		}
	}

}
