package com.calsatro.transport.client;

/**
 * Told whenever the client's connection to the server comes up or goes down.
 */
public interface ConnectionListener
{
	void updateConnectionStatus(boolean connected);
}
