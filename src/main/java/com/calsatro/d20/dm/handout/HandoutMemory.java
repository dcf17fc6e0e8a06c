/*
 * Records which players may see each handout, keyed by handout ID, and saves that record to the
 * campaign's handout memory file as XML. The query and share methods are synchronized on the
 * instance. read() rebuilds the record from the file, and write() stores it.
 */
package com.calsatro.d20.dm.handout;

import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HandoutMemory {

	/**
	 * Handout ID to the players it is shared with; an empty set means shared with all.
	 */
	private Map<Short, Set<String>> _shared = new HashMap<Short, Set<String>>();

	/**
	 * The lookup has three states: no entry means shared with nobody (false), an empty set means
	 * shared with everyone (true), and otherwise only the listed players see the handout.
	 */
	public synchronized boolean isSharedWith(short handoutID, String playerName) {
		Set<String> sharedWith = _shared.get(new Short(handoutID));

		if (null != sharedWith) {
			if (sharedWith.isEmpty())
				return true;

			else
				return sharedWith.contains(playerName);
		}

		return false;
	}

	public synchronized boolean isSharedWithAll(short handoutID) {
		Set<String> sharedWith = _shared.get(new Short(handoutID));

		return null != sharedWith && sharedWith.isEmpty();
	}

	public synchronized void shareWith(short handoutID, Set<String> playerNames) {
		// Copies playerNames, so later changes by the caller have no effect here; passing an empty
		// set has the same effect as shareWithAll.
		_shared.put(new Short(handoutID), new HashSet<String>(playerNames));
	}

	public synchronized void shareWithAll(short handoutID) {
		_shared.put(new Short(handoutID), new HashSet<String>());
	}

	public synchronized void shareWithNone(short handoutID) {
		// Removing the entry is what makes a handout unshared, because storing an empty set would
		// mean shared with all.
		_shared.remove(new Short(handoutID));
	}

	@Deprecated
	public HandoutMemory() {
	}

	@Deprecated
	public Map<Short, Set<String>> getShared() {
		return _shared;
	}

	@Deprecated
	public void setShared(Map<Short, Set<String>> shared) {
		_shared = shared;
	}

	public static HandoutMemory read(DM dm) {
		File file = dm.accessCampaignConcrete().getHandoutMemoryFile();

		if (file.exists()) {
			try {
				HandoutMemory memory = (HandoutMemory) XML.fromXML(file);

				return memory;
			} catch (Exception e) {
				LoggingManager.severe(HandoutMemory.class, "Failed to read memory", e);
			}
		}

		// A missing or unreadable file gives an empty memory in which no handout is shared, and
		// read errors are only logged.
		return new HandoutMemory();
	}

	public void write(DM dm) {
		File file = dm.accessCampaignConcrete().getHandoutMemoryFile();

		try {
			XML.toXML(this, file);
		} catch (Exception e) {
			// Write failures are logged and not passed on to the caller.
			LoggingManager.severe(HandoutMemory.class, "Failed to write memory", e);
		}
	}

}
