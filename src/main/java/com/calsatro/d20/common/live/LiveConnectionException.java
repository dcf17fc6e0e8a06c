package com.calsatro.d20.common.live;

/**
 * The live server could not be reached or the connection to it failed.
 */
public class LiveConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public LiveConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
