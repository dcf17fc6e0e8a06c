/*
 * Checks the polygons built by HexGrid: a hex has six corners and equal sides of 20, and it shares
 * exactly two corners (one side) with the neighbours tested, but none with a hex that is not
 * adjacent. Borders are set to 0 and the height to √3·20 first, since both are static settings of
 * HexGrid.
 */
package com.calsatro.d20.common.map.grids;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HexGridTest {

	/**
	 * Collects the start point of every segment except SEG_CLOSE, so each corner of a closed hex
	 * is listed once.
	 */
	private static List<Point2D> corners(Path2D path) {
		List<Point2D> pts = new ArrayList<>();
		double[] c = new double[6];
		for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next())
			if (it.currentSegment(c) != PathIterator.SEG_CLOSE)
				pts.add(new Point2D.Double(c[0], c[1]));
		return pts;
	}

	/**
	 * Counts corner pairs closer than 1e-9, which allows for rounding error; two shared corners
	 * mean a shared side.
	 */
	private static int shared(List<Point2D> a, List<Point2D> b) {
		int n = 0;
		for (Point2D p : a)
			for (Point2D q : b)
				if (p.distance(q) < 1e-9)
					n++;
		return n;
	}

	@Test
	void neighbouringHexesShareAWholeSide() {
		HexGrid.setBorders(0);
		HexGrid.setHeight(Math.sqrt(3) * 20);

		List<Point2D> hex = corners(HexGrid.buildHex(2, 3));
		assertEquals(6, hex.size());
		// The hex below, and both neighbours in the odd column to the right (shifted half down).
		assertEquals(2, shared(hex, corners(HexGrid.buildHex(2, 4))));
		assertEquals(2, shared(hex, corners(HexGrid.buildHex(3, 2))));
		assertEquals(2, shared(hex, corners(HexGrid.buildHex(3, 3))));
		// Regular: every side is the side length.
		for (int i = 0; i < 6; i++)
			assertEquals(20, hex.get(i).distance(hex.get((i + 1) % 6)), 1e-9);
		// The hex at (3, 4) is one step further down in the shifted column and touches (2, 3) at
		// no corner.
		assertTrue(shared(hex, corners(HexGrid.buildHex(3, 4))) == 0);
	}
}
