package com.calsatro.d20.dm.console;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.lorbenix.common.logging.LoggingManager;

/**
 * Sends the common data and the game state (with the current map) to every player, blocking the
 * game view meanwhile. Building the task starts it.
 */
public class BroadcastGameTask extends BlockerControl {
	private final DM _dm;

	public BroadcastGameTask(DM dm) {
		super(BroadcastGameTask.class, "Broadcasting Game...", dm.accessGameBlockerView());
		_dm = dm;
		startThread();
	}

	@Override
	protected void work() {
		try {
			_dm.accessCommonDataSyncManager().send();
			_dm.accessChannels().sendGame(_dm.accessGameNative(), _dm.accessMaps().accessCurrentMap());
		} catch (Exception e) {
			LoggingManager.warn(BroadcastGameTask.class, "Failed to broadcast the game", e);
		}
	}
}
