package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;

/**
 * Decides whether a world point hits a fog of war Region.
 */
interface ISpatialCheck {
	boolean inPolygon(Polygon polygon, double x, double y);
}
