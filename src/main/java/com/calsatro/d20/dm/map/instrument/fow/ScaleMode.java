package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;

import java.awt.event.MouseEvent;

/**
 * Mode that resizes the single selected Region about its centre: dragging up grows it, dragging
 * down shrinks it, by 1% per pixel.
 */
final class ScaleMode extends RegionTransformMode {
	private static final double PER_PIXEL = 0.01;

	ScaleMode(MapInstrument_FogOfWar instrument) {
		super(instrument, "S", HotKeys.ksTOGGLE_SCALE);
	}

	@Override
	protected String defineAdditionalDetail() {
		return "Drag up to enlarge the Region, down to shrink it.";
	}

	@Override
	public String getName() {
		return "Scale";
	}

	@Override
	protected int dragDelta(MouseEvent me) {
		return me.getY() - _prevMouseAt.y;
	}

	@Override
	protected void transform(Polygon p, int dy) {
		// Keep a usable size: never scale by less than half a step at once.
		float factor = (float) Math.max(0.5, 1.0 - dy * PER_PIXEL);
		p.scaleBy(factor);
	}
}
