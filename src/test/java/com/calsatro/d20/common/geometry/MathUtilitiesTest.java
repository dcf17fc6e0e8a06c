package com.calsatro.d20.common.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

/**
 * The angle between two vectors, which the shadow caster uses for walls seen from a light.
 */
class MathUtilitiesTest {

	@Test
	void oppositeVectorsAreHalfATurnApart() {
		// Their cosine ratio rounds to just below -1.
		assertEquals(Math.PI, MathUtilities.computeAngle(new Point2D.Double(1.1, 16.1), new Point2D.Double(-1.1, -16.1)), 1e-9);
	}
}
