package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.lf.HTMLBuilder;

import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.KeyStroke;

/**
 * Mode that turns the single selected Region about its centre: dragging right turns it
 * clockwise, left counter-clockwise, half a degree per pixel.
 */
final class RotateMode extends ModeBase {
	private static final double DEGREES_PER_PIXEL = 0.5;

	RotateMode(MapInstrument_FogOfWar instrument) {
		super(instrument);
	}

	@Override
	protected String defineAdditionalDetail() {
		return "Drag right to turn the Region clockwise, left to turn it back.";
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder html) {
		html.ulOn();
		html.li().append("<b><font color=#F7FE2E>R</font></b> - Return to Manipulate Mode.");
		html.ulOff();
	}

	@Override
	public String getName() {
		return "Rotate";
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
		int dx = me.getX() - _prevMouseAt.x;
		super.mouseDrag(me);

		Polygon p = getActivePolygon();
		if (null == p || !isLeftPressed() || 0 == dx)
			return;

		// Knots are local to the Region, so the turn is about the local anchor.
		Point2D.Double anchor = p.getAnchorTranslation();
		p.transformPoints(AffineTransform.getRotateInstance(Math.toRadians(dx * DEGREES_PER_PIXEL), anchor.x, anchor.y));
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

		if (key.equals(HotKeys.ksTOGGLE_ROTATION) || key.equals(HotKeys.ksTOGGLE_MODE))
			setMode(_instrument.getManipulateMode());

		return false;
	}

	@Override
	protected ModeBase defineRedundantAssignmentMode() {
		return _instrument.getManipulateMode();
	}
}
