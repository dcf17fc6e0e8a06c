package com.calsatro.transport2.common.exceptions;

/**
 * The socket to the server could not be opened.
 */
public class ConnectException extends ConnectionException {
	private static final long serialVersionUID = 1L;

	public ConnectException(String msg) {
		super(msg);
	}

	public ConnectException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
