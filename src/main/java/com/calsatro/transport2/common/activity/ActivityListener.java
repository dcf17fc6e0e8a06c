package com.calsatro.transport2.common.activity;

/**
 * Told when a connection's activity flags change; the source is the connection's source.
 */
public interface ActivityListener {
	void inActivityStateChanged(Object source, boolean activity);

	void outActivityStateChanged(Object source, boolean activity);

	void synchronousMethodActivityStateChanged(Object source, boolean activity);

	void observedActivityStateChanged(Object source, boolean activity);
}
