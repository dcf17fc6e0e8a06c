package com.calsatro.d20.dm.transport.channel;

import com.calsatro.transport.server.ConnectionToClient;

/**
 * Thrown when a client has no channel box, e.g. before it authenticated or after it left.
 */
public class ChannelBoxUnavailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public ChannelBoxUnavailableException(ConnectionToClient.ClientKey clientKey) {
		super("No channel box for client: " + clientKey);
	}
}
