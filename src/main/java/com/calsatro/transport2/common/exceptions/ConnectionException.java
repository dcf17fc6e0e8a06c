package com.calsatro.transport2.common.exceptions;

/**
 * The connection to the server could not be made or kept.
 */
public class ConnectionException extends TransportException {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String msg) {
		super(msg);
	}

	public ConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
