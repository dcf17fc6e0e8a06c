package com.calsatro.transport2.client;

/**
 * Strategy for finding the server to connect to.
 */
public interface ServerLocator {
	ServerLocation locateServer();

	interface ServerLocation {
		String getHost();

		int getPort();
	}
}
