package com.calsatro.d20.dm.map;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;

/**
 * Top-bar toggle (F5) for the fog of war instrument.
 */
public class ToggleFogOfWarArea extends ToggleMapInstrumentArea<MapInstrument_FogOfWar> {

	public ToggleFogOfWarArea(DM dm) {
		super(dm, "gameToolFoW", "Toggle the Fog of War tool", JudgeHotKeys.QUICK_FOW);
		bind();
	}

	@Override
	protected MapInstrument_FogOfWar resolveInstrument() {
		MapInstrument_FogOfWar instrument = bind();
		if (null != instrument)
			_dm.peekFowConsole();
		return instrument;
	}

	/**
	 * The instrument reports its state to this toggle; the binding is made as soon as the
	 * instrument exists.
	 */
	private MapInstrument_FogOfWar bind() {
		MapInstrument_FogOfWar instrument = _dm.peekFowInstrument();
		if (null != instrument)
			instrument.pokeExternallyBoundToggle(this);
		return instrument;
	}
}
