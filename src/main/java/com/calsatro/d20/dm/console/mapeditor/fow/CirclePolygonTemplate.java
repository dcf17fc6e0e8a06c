package com.calsatro.d20.dm.console.mapeditor.fow;

/**
 * A circle filling the square, as a 24-sided polygon.
 */
public class CirclePolygonTemplate extends PolygonCreateBase {
	private static final int SIDES = 24;

	public CirclePolygonTemplate() {
		super("Circle");
	}

	@Override
	protected double[][] defineKnots() {
		double[][] knots = new double[SIDES][];
		for (int i = 0; i < SIDES; i++) {
			// Starts at the top and goes clockwise on screen, where y grows downward.
			double angle = -Math.PI / 2 + 2 * Math.PI * i / SIDES;
			knots[i] = new double[] { 0.5 + 0.5 * Math.cos(angle), 0.5 + 0.5 * Math.sin(angle) };
		}
		return knots;
	}
}
