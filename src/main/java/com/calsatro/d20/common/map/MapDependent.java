package com.calsatro.d20.common.map;

/**
 * A gump or console whose content follows the map shown in the map view.
 */
public interface MapDependent
{
	void recognizeMapChanged( GenericMapView mapView );
}
