package com.calsatro.transport2.common.exceptions;

/**
 * The server runs another version than this client.
 */
public class VersionMismatchException extends ConnectionException {
	private static final long serialVersionUID = 1L;

	public VersionMismatchException(String msg) {
		super(msg);
	}

	public VersionMismatchException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
