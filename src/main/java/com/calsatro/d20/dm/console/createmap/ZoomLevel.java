package com.calsatro.d20.dm.console.createmap;

/**
 * A zoom factor for the full-size image tools; equal factors are equal levels.
 */
final class ZoomLevel {
	final double _factor;

	ZoomLevel(double factor) {
		_factor = factor;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ZoomLevel && Double.compare(((ZoomLevel) o)._factor, _factor) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(_factor);
	}

	@Override
	public String toString() {
		return Math.round(_factor * 100) + "%";
	}
}
