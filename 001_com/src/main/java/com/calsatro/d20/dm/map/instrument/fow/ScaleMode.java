package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.lf.HTMLBuilder;

import java.awt.event.MouseEvent;

import javax.swing.KeyStroke;

/**
 * Mode that resizes the single selected Region about its centre: dragging up grows it, dragging
 * down shrinks it, by 1% per pixel.
 */
final class ScaleMode extends ModeBase {
	private static final double PER_PIXEL = 0.01;

	ScaleMode(MapInstrument_FogOfWar instrument) {
		super(instrument);
	}

	@Override
	protected String defineAdditionalDetail() {
		return "Drag up to enlarge the Region, down to shrink it.";
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder html) {
		html.ulOn();
		html.li().append("<b><font color=#F7FE2E>S</font></b> - Return to Manipulate Mode.");
		html.ulOff();
	}

	@Override
	public String getName() {
		return "Scale";
	}

	@Override
	public void enter() {
		super.enter();
		Polygon p = getActivePolygon();
		if (!_instrument.isSinglePolygonSelected() || null == p || p.isTranslationLock()) {
			setMode(_instrument.getManipulateMode());
			return;
		}
		p.calcBounds();
		p.centerAnchor();
	}

	@Override
	public void mouseDrag(MouseEvent me) {
		int dy = me.getY() - _prevMouseAt.y;
		super.mouseDrag(me);

		Polygon p = getActivePolygon();
		if (null == p || !isLeftPressed() || 0 == dy)
			return;

		// Keep a usable size: never scale by less than half a step at once.
		float factor = (float) Math.max(0.5, 1.0 - dy * PER_PIXEL);
		p.scaleBy(factor);
		p.calcBounds();
		p.calcNormals();
		refreshShadows();
	}

	@Override
	public void leftRelease(MouseEvent me) {
		super.leftRelease(me);
		_instrument._console.refreshTable();
	}


	@Override
	public boolean action(KeyStroke key) {
		if (super.action(key))
			return true;

		if (key.equals(HotKeys.ksTOGGLE_SCALE) || key.equals(HotKeys.ksTOGGLE_MODE))
			setMode(_instrument.getManipulateMode());

		return false;
	}

	@Override
	protected ModeBase defineRedundantAssignmentMode() {
		return _instrument.getManipulateMode();
	}
}
