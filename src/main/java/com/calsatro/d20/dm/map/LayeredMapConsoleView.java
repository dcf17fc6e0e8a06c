/*
 * Map console view that builds either the GM or the player map view and keeps the created views
 * for the accessors. buildContent_MapView picks by the app's role, while buildDefaultMapInstrument
 * and recognizeMap pick by the stored _role, which starts as the app's role and can be replaced by
 * setRole. Only the pair for the chosen role is set here, so the other pair's accessors return
 * null.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.instrument.MapInstrument_Default_DM;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.map.PCMapConsoleView;
import com.calsatro.d20.pc.map.PCMapView;
import com.calsatro.d20.pc.map.instrument.MapInstrument_Default_PC;

import org.apache.log4j.Logger;

public class LayeredMapConsoleView extends GenericMapConsoleView {

	private String _role;
	private DMMapView _dmMapView;
	private DMMapConsoleView _dmMapConsoleView;
	private PCMapView _pcMapView;
	private PCMapConsoleView _pcMapConsoleView;
	private Console_MapTemplate _consoleMapTemplate;
	
    private static final Logger lg = Logger.getLogger(LayeredMapConsoleView.class);

    public LayeredMapConsoleView(final AbstractApp app) {
		super(app);
		_role = app.accessRole();
	}

	public void setRole(String role) {
		_role = role;
	}
	
	public String accessRole() {
		return _role;
	}

	public DMMapConsoleView accessDMMapConsoleView() {
		return _dmMapConsoleView;
	}
	
	public PCMapConsoleView accessPCMapConsoleView() {
		return _pcMapConsoleView;
	}
	
	public DMMapView accessDMMapView() {
		return _dmMapView;
	}
	
	public PCMapView accessPCMapView() {
		return _pcMapView;
	}
	
	@Override
	protected MapInstrument_Default buildDefaultMapInstrument() {
		// Only the exact string "GM" selects the DM instrument; any other role gets the PC one,
		// and the app cast must match. The map view passed in is the one set by
		// buildContent_MapView, so that must run first or the instrument receives null.
		if (_role.equals("GM")) {
			return new MapInstrument_Default_DM((DM) accessApp(),_dmMapView);
		} else {
			return new MapInstrument_Default_PC((PC)accessApp(), _pcMapView);
		}
	}
	
	@Override
	protected GenericMapView buildContent_MapView(AbstractApp app) {
		lg.debug(app.accessRole());
		// The console view is built first because the map view takes it as a constructor argument,
		// in both branches.
		if (app.accessRole().equals("GM")) {
			_dmMapConsoleView = new DMMapConsoleView((DM)app);
			_dmMapView = new DMMapView((DM)app, _dmMapConsoleView);
			return _dmMapView;
		} else {
			_pcMapConsoleView = new PCMapConsoleView((PC)app);
			_pcMapView = new PCMapView((PC)app, _pcMapConsoleView);
			return _pcMapView;
		}
	}
		
	@Override
	protected void recognizeMapState(GenericMapViewState state) {
	}
		
	@Override
	protected void recognizeMap(GenericMapModel map) {
		if(_consoleMapTemplate!=null){
			if(_role.equals("GM")){
				// Under the GM role the map must be a DMMapModel, or the cast throws.
				_consoleMapTemplate.updateTemplates((DMMapModel)map);
			}
			else{
				_consoleMapTemplate.updateTemplates(map);
			}
		}
	}
}
