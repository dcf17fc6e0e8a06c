package com.calsatro.d20.common.rest.util;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers when each creature last changed, so that the web pages can ask whether to reload. A
 * creature never logged counts as unchanged since the epoch.
 */
public final class CreatureChangesStorage {

	private static final CreatureChangesStorage INSTANCE = new CreatureChangesStorage();

	private final Map<Long, Timestamp> _modifications = new ConcurrentHashMap<Long, Timestamp>();

	private CreatureChangesStorage() {
	}

	public static CreatureChangesStorage getInstance() {
		return INSTANCE;
	}

	public void logModification(long UIN) {
		_modifications.put(UIN, new Timestamp(System.currentTimeMillis()));
	}

	public Timestamp getLastModificationTime(long UIN) {
		Timestamp time = _modifications.get(UIN);
		return time != null ? time : new Timestamp(0L);
	}
}
