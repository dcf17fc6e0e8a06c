package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.lf.HTMLBuilder;

import java.awt.event.MouseEvent;

import javax.swing.KeyStroke;

/**
 * Mode that changes the single selected Region about its centre while the left button drags;
 * its toggle key (or the mode key) returns to Manipulate Mode.
 */
abstract class RegionTransformMode extends ModeBase {
	private final String _keyLetter;
	private final KeyStroke _toggleKey;

	RegionTransformMode(MapInstrument_FogOfWar instrument, String keyLetter, KeyStroke toggleKey) {
		super(instrument);
		_keyLetter = keyLetter;
		_toggleKey = toggleKey;
	}

	/** The drag's step in pixels along the mode's axis. */
	protected abstract int dragDelta(MouseEvent me);

	/** Changes the Region's knots by a non-zero step. */
	protected abstract void transform(Polygon p, int delta);

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder html) {
		html.ulOn();
		html.li().append("<b><font color=#F7FE2E>" + _keyLetter + "</font></b> - Return to Manipulate Mode.");
		html.ulOff();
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
		int delta = dragDelta(me);
		super.mouseDrag(me);

		Polygon p = getActivePolygon();
		if (null == p || !isLeftPressed() || 0 == delta)
			return;

		transform(p, delta);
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

		if (key.equals(_toggleKey) || key.equals(HotKeys.ksTOGGLE_MODE))
			setMode(_instrument.getManipulateMode());

		return false;
	}

	@Override
	protected ModeBase defineRedundantAssignmentMode() {
		return _instrument.getManipulateMode();
	}
}
