package com.calsatro.d20.dm.map;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.instrument.MapInstrument_Default_DM;

/**
 * The judge's map console: it shows the DM map view, whose default instrument moves creatures.
 */
public class DMMapConsoleView extends GenericMapConsoleView {

	public DMMapConsoleView(DM dm) {
		super(dm);
	}

	/**
	 * Runs from the superclass constructor, before any field of this class is set, so it works
	 * from the argument only.
	 */
	@Override
	protected GenericMapView buildContent_MapView(AbstractApp app) {
		return new DMMapView((DM) app, this);
	}

	@Override
	protected MapInstrument_Default buildDefaultMapInstrument() {
		return new MapInstrument_Default_DM((DM) accessApp(), (DMMapView) accessGenericMapView());
	}

	@Override
	protected void recognizeMapState(GenericMapViewState state) {
	}

	@Override
	protected void recognizeMap(GenericMapModel map) {
	}
}
