package com.calsatro.d20.dm.console.mapeditor.fow;

/**
 * Half a square, cut along its diagonal, for diagonal walls.
 */
public class HalfPolygonTemplate extends PolygonCreateBase {
	public HalfPolygonTemplate() {
		super("Half");
	}

	@Override
	protected double[][] defineKnots() {
		return new double[][] { { 0, 0 }, { 1, 1 }, { 0, 1 } };
	}
}
