package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server found no valid coupon for the given code.
 */
public class NoValidCouponsFoundException extends TransportException {
	private static final long serialVersionUID = 1L;

	public NoValidCouponsFoundException(String msg) {
		super(msg);
	}

	public NoValidCouponsFoundException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
