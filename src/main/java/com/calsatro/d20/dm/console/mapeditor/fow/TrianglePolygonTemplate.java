package com.calsatro.d20.dm.console.mapeditor.fow;

/**
 * An equilateral triangle a square wide, point up.
 */
public class TrianglePolygonTemplate extends PolygonCreateBase {
	private static final double HEIGHT = Math.sqrt(3) / 2;

	public TrianglePolygonTemplate() {
		super("Triangle");
	}

	@Override
	protected double[][] defineKnots() {
		return new double[][] { { 0.5, 0 }, { 1, HEIGHT }, { 0, HEIGHT } };
	}
}
