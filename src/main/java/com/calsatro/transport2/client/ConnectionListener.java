package com.calsatro.transport2.client;

/**
 * Told when the connection to the server comes up or goes down, and when the server closed the
 * session.
 */
public interface ConnectionListener {
	void updateConnectionStatus(boolean connected);

	void sessionInvalidated();
}
