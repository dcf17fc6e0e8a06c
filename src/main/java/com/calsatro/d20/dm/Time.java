/*
 * Keeps the campaign's game clock as a count of seconds, persisted as decimal text in the
 * campaign's game-time file and reloaded on construction. Every add, subtract, set and reset call
 * funnels into updateTimeAndPersist. That method clamps the value, advances the model's round
 * counter, optionally runs per-creature on-stay, fast healing and damage over time, and writes the
 * file. When the time changed, it also decays effects, refreshes the view and broadcasts the game.
 * The formatters split a second count into days, hours, minutes and seconds.
 */
package com.calsatro.d20.dm;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GameRoundListener;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class Time implements GameRoundListener {
	private long _time;

	private final File _persistFile;

	/**
	 * Units in seconds: ROUND 6, MINUTE 60, HOUR 3600, DAY 86400.
	 */
	public static final long SECOND = 1;

	public static final long ROUND = 6 *Time.SECOND;

	public static final long MINUTE = 60 *Time.SECOND;

	public static final long HOUR = 60 * Time.MINUTE;

	public static final long DAY = 24 * Time.HOUR;

	// false for day, true for night
	private boolean _night = false;

	// time in seconds of the day/night switch
	private long _nightStartTime = 28800;
	
	private long _nightEndTime = 18000;
	
	private final DM _dm;

	public Time(DM dm) {
		_dm = dm;
		_persistFile = dm.accessCampaignConcrete().getGameTime();

		// loadState returns 0 for a missing, empty or unparsable file; a negative stored value is
		// replaced by 0 and written back.
		final long time = loadState();
		if (time < 0)
			updateTimeAndPersist(0, false);
		else
			_time = time;
	}

	public void addSecond() {
		addSecond(1);
	}

	public void subtractSecond() {
		addSecond(-1);
	}

	/**
	 * Second and round steps default to no fast healing or damage over time, while minute, hour
	 * and day steps always apply them.
	 */
	public void addSecond(int count) {
		addTime(Time.SECOND * count, false);
	}

	public void addRound(boolean updateFastHealAndDOT) {
		addRound(1, updateFastHealAndDOT);
	}

	public void subtractRound() {
		addRound(-1, false);
	}

	public void addRound(int count, boolean updateFastHealAndDOT) {
		addTime(Time.ROUND * count, updateFastHealAndDOT);
	}

	public void addMin() {
		addMin(1);
	}

	public void subtractMin() {
		addMin(-1);
	}

	public void addMin(int count) {
		addTime(Time.MINUTE * count, true);
	}

	public void addHour() {
		addHour(1);
	}

	public void subtractHour() {
		addHour(-1);
	}

	public void addHour(int count) {
		addTime(Time.HOUR * count, true);
	}

	public void addDay() {
		addDay(1);
	}

	public void subtractDay() {
		addDay(-1);
	}

	public void addDay(int count) {
		addTime(Time.DAY * count, true);
	}

	/**
	 * Accepts only the five unit constants; addTime(Time.HOUR, 3) advances 10800 seconds with fast
	 * healing and damage over time applied.
	 */
	public void addTime(long period, int count) {
		if (period != Time.DAY && period != Time.HOUR
				&& period != Time.MINUTE && period != Time.ROUND
				&& period != Time.SECOND)
			throw new IllegalArgumentException("Unsupported period: " + period);
		else
			addTime(period * count, true);
	}

	private void addTime(long increment, boolean updateFastHealAndDOT) {
		updateTimeAndPersist(_time + increment, updateFastHealAndDOT);
	}

	public long getRawTime() {
		return _time;
	}

	public void setRawTime(long time) {
		updateTimeAndPersist(time, false);
	}

	public void reset() {
		updateTimeAndPersist(0, false);
	}
	
	private void updateTimeAndPersist(long time, boolean updateFastHealAndDOT) {
		if (time < 0)
			// Time never goes below zero
			time = 0;

		// delta stays 0 on the wrap, so that case neither adds rounds nor triggers the
		// notifications below.
		long delta = 0;
		if (time > Integer.MAX_VALUE) {
			// Wrap back to zero past the largest int value
			time = 0;
		} else
			delta = time - _time;

		// _time is set before the notifications, so formatTime, called for the view refresh, shows
		// the new value.
		_time = time;

		GameModel model = _dm.accessGameNative();

		// Partial rounds are truncated: adding 1 second gives delta 1 and 0 rounds, yet delta is
		// non-zero, so the view still refreshes. A backward step gives negative rounds, which
		// skips the round counter but is still passed to decayAllEffects.
		int rounds = (int)(delta / Time.ROUND);
		if(rounds  > 0 ) {
			model.increaseRoundCounter(rounds);			
		}
		// On-stay handling runs for each active creature even when rounds is 0 or negative.
		if(updateFastHealAndDOT) {
			boolean dirty = false;
			for(Object o : _dm.accessGame().getActiveCreatures()) {
				if(o instanceof AbstractCreatureInPlay){
					AbstractCreatureInPlay creatureInPlay = (AbstractCreatureInPlay)o;
					_dm.accessAppliedFeatureBehaviorManager().handleOnStay(creatureInPlay);
				}
			}
			dirty |= model.fastHealAllCreatures(rounds, _dm);
			dirty |= model.damageOverTimeAllCreatures(rounds, _dm);
			if(dirty) {
				model.notifyPopulationChanged();
			}
		}
		persist();

		if (delta != 0) {

			model.decayAllEffects(rounds);

			_dm.updateDueToTimeChange();

			_dm.accessMainView().accessGameTime().refresh(formatTime());

			_dm.broadcastGame();

			logDelta(delta);
		}
	}

	private void logDelta(long delta) {
		try {
			_dm.addToGameLog(GameLogTokenFactory.gameTimeUpdate(delta));
		} catch (Exception e) {
			LoggingManager.severe(Time.class,
					"Failed to send time to game log", e);
		}
	}

	/**
	 * Each advanced game round adds six seconds without fast healing or damage over time.
	 */
	public void gameRoundAdvanced() {
		addRound(false);
	}

	private long loadState() {
		BufferedReader br = null;
		try {
			if (!_persistFile.isFile() || _persistFile.length() <= 0)
				return 0;
			br = new BufferedReader(new FileReader(_persistFile));
			String line = br.readLine();
			return Long.parseLong(line);
		} catch (Exception e) {
			return 0;
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (Exception e) {
					// Eat it
				}
		}
	}

	/**
	 * Overwrites the file with the current value after ensuring its path exists; failures are
	 * logged and the in-memory time is kept.
	 */
	private void persist() {
		FileWriter w = null;
		try {
			FileLibrary.ensurePathExists(_persistFile);

			w = new FileWriter(_persistFile);
			w.write(String.valueOf(_time));
		} catch (Exception e) {
			// Failures to persist are logged
			LoggingManager.severe(Time.class,
					"Failed to persist game time", e);
		}
		finally {
			if (w != null) {
				try {
					w.close();
				} catch (Exception e1) {
					LoggingManager.severe(Time.class,
							"Failed to persist game time", e1);
				}
			}
		}
	}

	private static long[] div(long time, long period) {
		long div = time / period;
		long mod = time % period;

		return new long[] { div, mod };
	}

	/**
	 * Negative input is formatted by its magnitude, leftover seconds become whole rounds, and zero
	 * parts are dropped. For example, 90061 gives "1 day, 1 hour, 1 minute", since the last second
	 * is under one round. Zero yields an empty string.
	 */
	public static String formatRawTime(long time) {
		// Precondition
		if (time < 0)
			time = -time;

		StringBuilder msg = new StringBuilder();
		long[] rawTime = parseRawTime(time);
		rawTime[3] /= Time.ROUND;

		String[] labels = new String[] { "day", "hour", "minute", "round" };

		for (int i = 0; i < labels.length; i++)
			if (rawTime[i] > 0) {
				if (msg.length() > 0)
					msg.append(", ");

				msg.append(rawTime[i]).append(' ').append(labels[i]);
				if (rawTime[i] > 1)
					msg.append('s');
			}

		return msg.toString();
	}

	/**
	 * @return day, hour, minute, seconds
	 */
	private static long[] parseRawTime(long rawTime) {
		long[] dayDiv = div(rawTime, Time.DAY);
		long[] hourDiv = div(dayDiv[1], Time.HOUR);
		long[] minDiv = div(hourDiv[1], Time.MINUTE);

		return new long[] { dayDiv[0], hourDiv[0], minDiv[0], minDiv[1] };
	}

	/**
	 * Clock style with days counted from 1: 3725 seconds gives 01:02:05, Day 1.
	 */
	public String formatTime() {
		long[] parsedTime = parseRawTime(_time);
		StringBuffer buf = new StringBuffer(64);
		


		long hour = parsedTime[1];
		if (hour < 10)
			buf.append("0");
		buf.append(hour);

		buf.append(":");

		long minute = parsedTime[2];
		if (minute < 10)
			buf.append("0");
		buf.append(minute);
		
		buf.append(":");

		long second = parsedTime[3];
		if (second < 10)
			buf.append("0");
		buf.append(second);

		buf.append(", Day ").append(parsedTime[0]+1);
		return new String(buf);
	}

	/**
	 * Lists the non-zero parts in words: 3725 gives "1 hour 2 minutes 5 seconds have passed.", and
	 * 0 gives "No time has passed."
	 */
	public String oldFormatTime() {
		long[] parsedTime = parseRawTime(_time);
		StringBuffer buf = new StringBuffer(64);

		if (parsedTime[0] > 0) {
			buf.append(parsedTime[0]).append(" day");
			if (parsedTime[0] > 1)
				buf.append("s ");
			else
				buf.append(" ");
		}

		if (parsedTime[1] > 0) {
			buf.append(parsedTime[1]).append(" hour");
			if (parsedTime[1] > 1)
				buf.append("s ");
			else
				buf.append(" ");
		}

		if (parsedTime[2] > 0) {
			buf.append(parsedTime[2]).append(" minute");
			if (parsedTime[2] > 1)
				buf.append("s ");
			else
				buf.append(" ");
		}

		if (parsedTime[3] > 0) {
			buf.append(parsedTime[3]).append(" second");
			if (parsedTime[3] > 1)
				buf.append("s ");
			else
				buf.append(" ");
		}

		if (buf.length() > 0)
			buf.append("have passed.");
		else
			buf.append("No time has passed.");

		return new String(buf);
	}

	@Override
	public String toString() {
		return formatTime();
	}
}
