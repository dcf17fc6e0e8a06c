package com.calsatro.d20.dm.console.mapeditor.fow;

/**
 * A plus sign of arms a third of a square thick, for crossroads.
 */
public class CrossPolygonTemplate extends PolygonCreateBase {
	private static final double A = 1.0 / 3, B = 2.0 / 3;

	public CrossPolygonTemplate() {
		super("Cross");
	}

	@Override
	protected double[][] defineKnots() {
		return new double[][] { { A, 0 }, { B, 0 }, { B, A }, { 1, A }, { 1, B }, { B, B }, { B, 1 }, { A, 1 }, { A, B }, { 0, B }, { 0, A },
				{ A, A } };
	}
}
