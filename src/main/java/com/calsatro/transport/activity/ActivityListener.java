package com.calsatro.transport.activity;

/**
 * Told when a connection's activity flags change. The source is the client's key on the server
 * side and "Server" on the client side.
 */
public interface ActivityListener
{
	void inActivityStateChanged(Object source, boolean activity);

	void outActivityStateChanged(Object source, boolean activity);

	void synchronousMethodActivityStateChanged(Object source, boolean activity);

	void observedActivityStateChanged(Object source, boolean activity);
}
