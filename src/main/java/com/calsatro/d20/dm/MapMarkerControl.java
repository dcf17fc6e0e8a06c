package com.calsatro.d20.dm;

import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.dm.map.DMMapModel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

/**
 * Applies a change to a map marker of the map shown: no key creates the marker, no marker deletes
 * the keyed one, both replace the keyed marker. Runs on the event thread.
 */
final class MapMarkerControl {

	private MapMarkerControl() {
	}

	static void modifyMapMarker(DM dm, MapMarker.MarkerKey key, MapMarker marker) throws UserVisibleException {
		GenericMapView mapView = dm.accessMapView();
		if (!mapView.hasMap())
			throw new UserVisibleException("A Map is not currently open");

		DMMapModel map = (DMMapModel) mapView.accessMap();

		if (null == key) {
			if (null == marker)
				return;
			if (!map.addMarker(marker, false))
				throw new UserVisibleException("A Marker named " + marker.getName() + " already exists on this Map");
			LoggingManager.info(MapMarkerControl.class, "Added marker: " + marker.getName());
		} else if (null == marker) {
			if (!map.deleteMarker(key))
				throw new UserVisibleException("The Marker " + key + " no longer exists on this Map");
			LoggingManager.info(MapMarkerControl.class, "Deleted marker: " + key);
		} else {
			if (!map.replaceMarker(key, marker))
				throw new UserVisibleException("The Marker " + key + " no longer exists on this Map");
			LoggingManager.info(MapMarkerControl.class, "Replaced marker: " + key);
		}

		mapView.makeBufferDirty();
		mapView.repaint();
		Console_MapMarker_Abstract.updateIfActiveConsole(dm);
	}
}
