package com.calsatro.transport2.common.exceptions;

/**
 * Thrown when there is no live connection to the server.
 */
public class NotConnectedException extends TransportException {
	private static final long serialVersionUID = 1L;

	public NotConnectedException(String msg) {
		super(msg);
	}

	public NotConnectedException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
