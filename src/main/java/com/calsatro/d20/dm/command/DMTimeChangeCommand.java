package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.logging.LoggingManager;

/**
 * Advances the game time by a fixed period (a round, minute, hour or day, in seconds), once or as
 * many times as the optional count says; a negative count winds the time back.
 */
public class DMTimeChangeCommand implements CommandTemplate {
	private final DM _dm;
	private final String _name;
	private final long _period;

	public DMTimeChangeCommand(DM dm, String name, long periodInSeconds) {
		_dm = dm;
		_name = name;
		_period = periodInSeconds;
	}

	@Override
	public void execute(String parameters) {
		int count = 1;
		if (null != parameters && !parameters.trim().isEmpty()) {
			try {
				count = Integer.parseInt(parameters.trim());
			} catch (NumberFormatException nfe) {
				LoggingManager.warn(DMTimeChangeCommand.class, "Ignoring bad count: " + parameters);
				_dm.displaySystemMessage("Usage: /" + _name + " [count]");
				return;
			}
		}

		if (count != 0)
			_dm.accessTime().addTime(_period, count);
	}

	@Override
	public String getName() {
		return _name;
	}
}
