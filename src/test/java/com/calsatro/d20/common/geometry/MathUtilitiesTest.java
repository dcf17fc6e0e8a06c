package com.calsatro.d20.common.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

/**
 * The angle between two vectors and where two walls meet, which the shadow caster uses for walls
 * seen from a light.
 */
class MathUtilitiesTest {

	@Test
	void oppositeVectorsAreHalfATurnApart() {
		// Their cosine ratio rounds to just below -1.
		assertEquals(Math.PI, MathUtilities.computeAngle(new Point2D.Double(1.1, 16.1), new Point2D.Double(-1.1, -16.1)), 1e-9);
	}

	@Test
	void collinearOverlappingWallsMeetAtAPointOfBoth() {
		Point2D.Double at = new Point2D.Double();
		assertTrue(MathUtilities.lineLineIntersection(new Line2D.Double(0, 0, 4, 0), new Line2D.Double(6, 0, 2, 0), at));
		assertEquals(new Point2D.Double(4, 0), at);
		assertTrue(MathUtilities.lineLineIntersection(0, 0, 0, 4, 0, 1, 0, 3, at));
		assertEquals(new Point2D.Double(0, 1), at);
	}
}
