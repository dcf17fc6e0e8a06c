/*
 * Runs a quick save of the game state and then of the game log inside a blocker task. Each execute
 * creates a new SaveTask. A shared timestamp drops any request that arrives within 500 ms of the
 * last accepted one, and saves are serialized on the class lock. If the game save fails, an error
 * dialog is shown but the log save is still tried. A log failure is only logged as a warning.
 * runInline starts one save when the autoSaveOnInit preference is set.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.evrenix.jfx.thread.MinPause;
import com.lorbenix.common.logging.LoggingManager;

public class DMSaveGameAndMapsCommand implements CommandTemplate {

	private final DM _dm;

	public DMSaveGameAndMapsCommand(DM dm) {
		this._dm = dm;
	}

	@Override
	public String getName() {
		return "Quick Save";
	}

	@Override
	public void execute(String parameters) {
		new SaveTask();
	}

	/**
	 * Time of the last accepted save, shared by every instance and read and written only under the
	 * class lock. Its start value of 0 lets the first request through.
	 */
	private static long _decay = 0;
	private class SaveTask extends BlockerControl {
		private SaveTask() {
			super("SaveTask", "Saving...", _dm.accessAppBlockerView(), false);
			setBlockDelay(0);
			startThread();
		}

		@Override
		protected void work() {
			long time = System.currentTimeMillis();
			boolean accepted;
			synchronized (DMSaveGameAndMapsCommand.class) {
				// If the last save was accepted at 1000 ms, a request at 1400 gives a gap of 400
				// and is dropped, while a request at 1600 gives 600 and is accepted.
				accepted = (time - _decay) > 500;
				if (accepted)
					_decay = time;
			}
			if (accepted) {

				MinPause paws = MinPause.blink();

				// Locks on the command class, so saves started through any instance
				// are serialized.
				synchronized (DMSaveGameAndMapsCommand.class) {
					LoggingManager.info(DMSaveGameAndMapsCommand.class, "Quick save game...");

					try {
						_dm.accessGameNative().saveGame(_dm.accessCampaignConcrete().getGameState());
						LoggingManager.info(DMSaveGameAndMapsCommand.class, "Completed.  Quick save log...");
					} catch (Exception e) {
						D20LF.Dlg.showError("Failed to apply quick save", 30000, e, DMSaveGameAndMapsCommand.class, _dm);
					}

					try {
						_dm.saveGameLog();
						LoggingManager.info(DMSaveGameAndMapsCommand.class, "Completed.");
					} catch (Exception e) {
						LoggingManager.warn(DMSaveGameAndMapsCommand.class, "Failed to save Game Log");
					}
				}

				paws.conclude();
			} else
				LoggingManager.debug(SaveTask.class, "Dropping spam");
		}
	}

	public static void runInline(final DM dm) {
		boolean autoSaveOnInit = dm.accessPreferences().accessBoolean("autoSaveOnInit");

		if (autoSaveOnInit) {
			DMSaveGameAndMapsCommand command = new DMSaveGameAndMapsCommand(dm);
			// execute ignores its parameter, so null is fine here.
			command.execute(null);
		}
	}
}
