package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;

import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Mode that turns the single selected Region about its centre: dragging right turns it
 * clockwise, left counter-clockwise, half a degree per pixel.
 */
final class RotateMode extends RegionTransformMode {
	private static final double DEGREES_PER_PIXEL = 0.5;

	RotateMode(MapInstrument_FogOfWar instrument) {
		super(instrument, "R", HotKeys.ksTOGGLE_ROTATION);
	}

	@Override
	protected String defineAdditionalDetail() {
		return "Drag right to turn the Region clockwise, left to turn it back.";
	}

	@Override
	public String getName() {
		return "Rotate";
	}

	@Override
	protected int dragDelta(MouseEvent me) {
		return me.getX() - _prevMouseAt.x;
	}

	@Override
	protected void transform(Polygon p, int dx) {
		// Knots are local to the Region, so the turn is about the local anchor.
		Point2D.Double anchor = p.getAnchorTranslation();
		p.transformPoints(AffineTransform.getRotateInstance(Math.toRadians(dx * DEGREES_PER_PIXEL), anchor.x, anchor.y));
	}
}
