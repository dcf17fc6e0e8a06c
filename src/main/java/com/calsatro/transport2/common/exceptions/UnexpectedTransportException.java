package com.calsatro.transport2.common.exceptions;

/**
 * A remote call failed in a way its caller does not declare; the original failure is the cause.
 */
public class UnexpectedTransportException extends TransportException {
	private static final long serialVersionUID = 1L;

	public UnexpectedTransportException(String msg) {
		super(msg);
	}

	public UnexpectedTransportException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
