package com.calsatro.transport2.common.exceptions;

/**
 * The logged-on user lacks the role a call needs.
 */
public class AuthorizationException extends TransportException {
	private static final long serialVersionUID = 1L;

	public AuthorizationException(String msg) {
		super(msg);
	}

	public AuthorizationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
