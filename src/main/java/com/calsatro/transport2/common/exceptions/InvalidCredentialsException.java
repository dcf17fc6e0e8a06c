package com.calsatro.transport2.common.exceptions;

/**
 * The server refused the client's username, password or cookie.
 */
public class InvalidCredentialsException extends AuthenticationException {
	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException(String msg) {
		super(msg);
	}

	public InvalidCredentialsException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
