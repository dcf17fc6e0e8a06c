/*
 * Task that logs off: it shows a progress message, disconnects only while the transport is valid,
 * then clears the user and shows the welcome panel.
 */
package com.calsatro.d20.common.live;

import com.lorbenix.common.logging.LoggingManager;

/**
 * Drops the live connection and returns to the welcome page.
 */
public class LiveTask_Logout implements LivePanel_Transition.Task {

	@Override
	public LivePanel_Abstract defineFallback(LiveFrameWRP wrp) {
		return wrp.panelWelcome();
	}

	@Override
	public void performTask(LiveFrameWRP wrp) {
		wrp.accessBlockable().updateMessage("Logging off...");
		LiveConnectionProvider live = wrp.accessLive();
		try {
			// A RuntimeException from the check or the disconnect is only logged, so the user is
			// still cleared and the welcome panel still shown.
			if (live.isTransportValid())
				live.disconnect();
		} catch (RuntimeException re) {
			LoggingManager.warn(LiveTask_Logout.class, "Failed to log off cleanly", re);
		}
		live.assignUser(null);
		wrp.assignPanel(wrp.panelWelcome());
	}
}
