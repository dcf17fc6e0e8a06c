package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The user's gold balance does not cover a purchase.
 */
public class InsufficientGoldException extends TransportException {
	private static final long serialVersionUID = 1L;

	public InsufficientGoldException(String msg) {
		super(msg);
	}

	public InsufficientGoldException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
