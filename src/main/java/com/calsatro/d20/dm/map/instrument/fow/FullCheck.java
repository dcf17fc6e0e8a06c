package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;

/**
 * A hit is a point inside the Region's outline (even-odd rule). The cheap bounds test goes first.
 */
final class FullCheck implements ISpatialCheck {
	@Override
	public boolean inPolygon(Polygon polygon, double x, double y) {
		if (polygon.getKnots().isEmpty() || !polygon.isPointInBounds(x, y))
			return false;
		return polygon.isPointInPolygon(x, y);
	}
}
