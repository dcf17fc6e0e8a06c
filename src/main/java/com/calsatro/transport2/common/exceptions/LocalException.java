package com.calsatro.transport2.common.exceptions;

/**
 * A failure on this side of the connection (encoding, time-out, no free bridge).
 */
public class LocalException extends TransportException {
	private static final long serialVersionUID = 1L;

	public LocalException(String msg) {
		super(msg);
	}

	public LocalException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
