package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.Shape;

/**
 * A fog of war Region as it stood when built: its name, whether it is revealed, and its outline
 * in map squares.
 */
public final class FogOfWarRegion {
	private final String _name;
	private final boolean _visible;
	private final Shape _shape;

	public FogOfWarRegion(Polygon polygon) {
		_name = polygon.getName();
		_visible = polygon.isVisible();
		_shape = GenericMapView.normalize(polygon);
	}
}
