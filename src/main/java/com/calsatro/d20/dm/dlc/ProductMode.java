/*
 * Each mode pairs a display label, returned by toString, with flags for whether downloaded and
 * not-downloaded products pass. ALL accepts both, LOCAL only downloaded, REMOTE only
 * not-downloaded.
 */
package com.calsatro.d20.dm.dlc;

/**
 * Which of the owned products the content table lists.
 */
public enum ProductMode {
	ALL("All", true, true),
	LOCAL("Downloaded", true, false),
	REMOTE("Not Downloaded", false, true);

	private final String _display;
	private final boolean _local;
	private final boolean _remote;

	ProductMode(String display, boolean local, boolean remote) {
		_display = display;
		_local = local;
		_remote = remote;
	}

	public boolean acceptLocal() {
		return _local;
	}

	public boolean acceptRemote() {
		return _remote;
	}

	@Override
	public String toString() {
		return _display;
	}
}
