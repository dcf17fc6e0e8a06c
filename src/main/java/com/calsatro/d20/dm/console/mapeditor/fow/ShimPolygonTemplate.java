package com.calsatro.d20.dm.console.mapeditor.fow;

import javafx.geometry.Orientation;

/**
 * A thin strip a square long and a quarter square thick, lying horizontally or standing
 * vertically, for narrow gaps such as doorways.
 */
public class ShimPolygonTemplate extends PolygonCreateBase {
	private static final double THICKNESS = 0.25;

	private final Orientation _orientation;

	public ShimPolygonTemplate(Orientation orientation) {
		super(Orientation.HORIZONTAL == orientation ? "Shim H" : "Shim V");
		_orientation = orientation;
	}

	@Override
	protected double[][] defineKnots() {
		if (Orientation.HORIZONTAL == _orientation)
			return new double[][] { { 0, 0 }, { 1, 0 }, { 1, THICKNESS }, { 0, THICKNESS } };
		return new double[][] { { 0, 0 }, { THICKNESS, 0 }, { THICKNESS, 1 }, { 0, 1 } };
	}
}
