/*
 * Runs as a blocking background task that sends the DM's current map focus, zoom and map UIN to
 * players. Both constructors start the worker thread at once, so no further call is needed to run
 * work(). When no box array is given, the refocus call without a box list is used; otherwise only
 * the given boxes get the refocus.
 */
package com.calsatro.d20.dm.menu.map;

import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.transport.channel.ChannelBox;
import com.calsatro.d20.laf.BlockerControl;
import com.lorbenix.common.logging.LoggingManager;

public class SynchronizePlayerMapFocusTask extends BlockerControl {
	private final DM _dm;
	/**
	 * Null when built with the one-argument constructor; work() uses that null to choose which
	 * refocusMap overload to call.
	 */
	private final ChannelBox[] _boxen;

	public SynchronizePlayerMapFocusTask(DM dm) {
		super("RecenterPlayersTask", "Synchronizing...", dm.accessAppBlockerView(), false);
		_dm = dm;
		_boxen = null;
		startThread();
	}

	public SynchronizePlayerMapFocusTask(ChannelBox[] boxen, DM dm) {
		super("RecenterPlayersTask", "Synchronizing...", dm.accessAppBlockerView(), false);
		_dm = dm;
		_boxen = boxen;
		startThread();
	}

	protected void work() {
		GenericMapView mapView = this._dm.accessMapView();
		// With no open map there is no focus or UIN to send, so nothing goes out and only a
		// warning is logged.
		if (mapView.hasMap()) {
			GenericMapViewState state = mapView.accessState();

			if (_boxen == null) {
				this._dm.accessChannels().refocusMap(state.getFocus(), state.getZoom(), mapView.accessMap().getUIN().longValue());
			}
			else {
				this._dm.accessChannels().refocusMap(_boxen, state.getFocus(), state.getZoom(), mapView.accessMap().getUIN().longValue());
			}
		}
		else
			LoggingManager.warn(SynchronizePlayerMapFocusTask.class, "Map unexpectedly not open");
	}
}
