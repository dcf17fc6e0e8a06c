/*
 * Unchecked transport failure for a refused logon. The handshake also throws it when it cannot
 * prepare the logon data, and then keeps the underlying cause.
 */
package com.calsatro.transport2.common.exceptions;

/**
 * The server refused the client's logon.
 */
public class AuthenticationException extends TransportException {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String msg) {
		super(msg);
	}

	public AuthenticationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
