/*
 * Builds a polygon with three knots and checks that a point two units right of the segment from
 * (100,0) to (100,100) makes that segment active.
 */
package com.calsatro.d20.common.geometry;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

/**
 * Finding the segment of a Region under the cursor.
 */
class PolygonTest {

	@Test
	void clickNearASegmentMakesItsKnotsTheActiveSegment() {
		Polygon polygon = Polygon.instance();
		polygon.addKnot(0, 0, 1);
		Knot start = polygon.addKnot(100, 0, 2);
		Knot end = polygon.addKnot(100, 100, 3);

		// The point (102, 50) lies beside the middle of the second segment.
		assertTrue(polygon.determineSegment(new Point2D.Double(102, 50)));
		assertSame(start, polygon.getActiveSegment().getSegStart());
		assertSame(end, polygon.getActiveSegment().getSegEnd());
		assertTrue(polygon.getActiveSegment().isSegmentActive());
	}
}
