/*
 * Parses the /time text and does one of three things: it reports the game time to the game log,
 * resets it and reports, or adds count times a unit period and reports. Any text that fails to
 * parse shows the usage line instead.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.Time;

import java.util.Locale;

/**
 * "/time" shows the game time; "/time 3 rounds", "/time -2 hours", "/time 1 day" change it by that
 * amount; "/time reset" sets it back to the start.
 */
public class DMTimeCommand implements CommandTemplate {
	private final DM _dm;

	public DMTimeCommand(DM dm) {
		_dm = dm;
	}

	@Override
	public void execute(String parameters) {
		Time time = _dm.accessTime();
		// Null becomes empty and the text is lowercased, so "RESET" and "3 Hours" are both
		// accepted.
		String text = null != parameters ? parameters.trim().toLowerCase(Locale.ENGLISH) : "";

		if (text.isEmpty()) {
			report(time);
			return;
		}

		if ("reset".equals(text)) {
			time.reset();
			report(time);
			return;
		}

		String[] parts = text.split("\\s+");
		try {
			int count = Integer.parseInt(parts[0]);
			// With no unit the count is in rounds, so "/time 3" adds three rounds.
			long period = parts.length > 1 ? parsePeriod(parts[1]) : Time.ROUND;
			// An unknown unit (-1 from parsePeriod) or a third word is sent to the usage message
			// through the same catch.
			if (period < 0 || parts.length > 2)
				throw new NumberFormatException(text);
			if (count != 0)
				time.addTime(period, count);
			report(time);
		} catch (NumberFormatException nfe) {
			_dm.displaySystemMessage("Usage: /time [reset | count (seconds|rounds|minutes|hours|days)]");
		}
	}

	/**
	 * Matches by prefix, so "hr", "hrs" and "hours" all give HOUR. No match returns -1.
	 */
	private static long parsePeriod(String unit) {
		if (unit.startsWith("sec"))
			return Time.SECOND;
		if (unit.startsWith("round") || unit.startsWith("rnd"))
			return Time.ROUND;
		if (unit.startsWith("min"))
			return Time.MINUTE;
		if (unit.startsWith("hour") || unit.startsWith("hr"))
			return Time.HOUR;
		if (unit.startsWith("day"))
			return Time.DAY;
		return -1;
	}

	private void report(Time time) {
		_dm.addToGameLog(GameLogTokenFactory.buildInfoMessage("Game time: " + time.formatTime()));
	}

	@Override
	public String getName() {
		return "time";
	}
}
