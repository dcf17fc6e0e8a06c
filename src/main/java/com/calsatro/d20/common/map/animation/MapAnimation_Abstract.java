/*
 * Base for map animations: initialize stores the app's generic map view and then runs the
 * initializeAdditional hook. The view is transient, so after deserialization it is null until
 * initialize runs again.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.animation.MGAnimation;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.map.GenericMapView;

import java.io.Serializable;

public abstract class MapAnimation_Abstract implements MGAnimation, Serializable {

	private transient GenericMapView _mapView;

	public final void initialize(AbstractApp app){
		_mapView = app.accessMapConsoleView().accessGenericMapView();
		
		initializeAdditional(app);
	}
	
	protected void initializeAdditional(AbstractApp app){
	}
	
	protected final GenericMapView accessMapView() {
		return _mapView;
	}

	@Override
	public void recognizeDecay(int millisToDecay) {
	}
	
}
