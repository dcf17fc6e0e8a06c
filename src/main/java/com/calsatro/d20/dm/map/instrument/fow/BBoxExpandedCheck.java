package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;

/**
 * A hit is a point within the Region's bounding box grown by a margin on every side, so thin
 * Regions such as walls can still be picked.
 */
final class BBoxExpandedCheck implements ISpatialCheck {
	/**
	 * In map squares.
	 */
	static final double MARGIN = 0.25;

	@Override
	public boolean inPolygon(Polygon polygon, double x, double y) {
		if (polygon.getKnots().isEmpty())
			return false;
		return polygon.isPointInExpandedBounds(x, y, MARGIN);
	}
}
