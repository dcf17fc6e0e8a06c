package com.calsatro.d20.dm.game.event;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.laf.BlockerControl;

/**
 * Sends the current map to the players on its own thread, started by the constructor. With center
 * set, the players' views are then brought to the judge's focus.
 */
public class SendMapTask extends BlockerControl {
	private DM _dm;

	private final boolean _center;

	public SendMapTask(DM dm, boolean center) {
		super(SendMapTask.class.getSimpleName(), "Sending Map to PCs...", dm.accessAppBlockerView(), false);
		_dm = dm;
		_center = center;

		startThread();
	}

	@Override
	protected void work() {
		DMMapModel map = _dm.accessMaps().accessCurrentMap();
		// Without an open map there is nothing to send.
		if (null != map) {
			_dm.accessChannels().sendMap(map);
			if (_center)
				_dm.synchronizePlayerMapFocus();
		}

		_dm = null;
	}
}
