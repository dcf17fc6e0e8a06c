/*
 * Polls every few seconds for a common data update, sending the GM hash and username through the
 * PC stub while allowing one request at a time. The scheduler is static, so building a new manager
 * stops the previous one's polling.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.common.sync;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.pc.PC;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CommonDataSyncManager_PC extends AbstractCommonDataSyncManager {

	private static final long delay = 5L, initialDelay = 30L;

	private static ScheduledExecutorService es;

	private volatile boolean dataRequestInProgress = false;

	public CommonDataSyncManager_PC(AbstractApp abstractApp) {
		super(abstractApp);

		runPeriodicalCheck();
	}

	private void runPeriodicalCheck() {
		if (es != null) {
			es.shutdown();
		}
		es = Executors.newSingleThreadScheduledExecutor();
		// First check runs 30 seconds after construction, then every 5 seconds.
		es.scheduleAtFixedRate(this::update, initialDelay, delay, TimeUnit.SECONDS);
	}

	public void setDataRequestInProgress(boolean status) {
		dataRequestInProgress = status;
	}

	@Override
	public synchronized void update() {
		// Both methods lock this instance, so a scheduled tick and a manual call can't send at
		// once.
		forceUpdate();
	}

	public synchronized void forceUpdate() {
		try {
			// If the app is not a PC, the cast throws and the catch below logs it.
			PC pc = (PC) abstractApp;
			// Sends only while no request is pending. The flag is cleared only through
			// setDataRequestInProgress.
			if (!dataRequestInProgress) {
				lg.info("Starting common data sync from PC side.");
				pc.accessStub().requestForCommonDataUpdate(featureLibraryCommonData.getGmHash(), pc.accessUsername());
				// Set only after the call returns, so a failed send leaves the flag false and the
				// next tick retries.
				dataRequestInProgress = true;
			}
		} catch (Exception e) {
			lg.error(getClass().getName() + " " + e.getMessage());
		}
	}
}
