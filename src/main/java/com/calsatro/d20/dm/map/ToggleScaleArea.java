package com.calsatro.d20.dm.map;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.map.instrument.MapInstrument_ImageScaler;

/**
 * Top-bar toggle (F6) for the image scaler, which moves, sizes and rotates map tiles.
 */
public class ToggleScaleArea extends ToggleMapInstrumentArea<MapInstrument_ImageScaler> {

	public ToggleScaleArea(DM dm) {
		super(dm, "drawToolScale", "Toggle the Image Scaler", JudgeHotKeys.QUICK_SCALE);
		bind();
	}

	@Override
	protected MapInstrument_ImageScaler resolveInstrument() {
		MapInstrument_ImageScaler instrument = bind();
		if (null != instrument)
			_dm.peekScaleConsole();
		return instrument;
	}

	/**
	 * The instrument reports its state to this toggle; the binding is made as soon as the
	 * instrument exists.
	 */
	private MapInstrument_ImageScaler bind() {
		MapInstrument_ImageScaler instrument = _dm.peekScaleInstrument();
		if (null != instrument)
			instrument.pokeExternallyBoundToggle(this);
		return instrument;
	}
}
