/*
 * Binds a long-running task and then a quick one to one BlockerRegion, waits for the quick one to
 * finish, fires the region's button on the FX thread, and checks that the long task was cancelled.
 */
package com.evrenix.jfx.thread;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * When a later task ends while an earlier one still runs, Cancel stops the one still running.
 */
class BlockerRegionTest {

	@Test
	@Timeout(60)
	void cancelTargetsTaskStillRunning() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// another test started the toolkit
		}
		BlockerRegion region = new BlockerRegion();
		BlockerTask running = new BlockerTask(true) {
			@Override
			protected void performTask() {
				while (peekStopper().isAlive())
					JFXThread.providePause(10);
			}
		};
		BlockerTask quick = new BlockerTask() {
			@Override
			protected void performTask() {
			}
		};
		region.bindTo(running);
		region.bindTo(quick);
		quick.get(30, TimeUnit.SECONDS);

		CompletableFuture<Boolean> cancelled = new CompletableFuture<>();
		Platform.runLater(() -> {
			((Button) region.lookup(".button")).fire();
			cancelled.complete(running.isCancelled());
		});
		boolean stopped = cancelled.get(30, TimeUnit.SECONDS);
		// Cancels the long task whatever the check found, so its loop does not outlive the test.
		running.cancel(false);
		assertTrue(stopped);
	}
}
