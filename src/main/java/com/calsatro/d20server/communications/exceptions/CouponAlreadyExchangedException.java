package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server refused a coupon that was already exchanged for a purchase.
 */
public class CouponAlreadyExchangedException extends TransportException {
	private static final long serialVersionUID = 1L;

	public CouponAlreadyExchangedException(String msg) {
		super(msg);
	}

	public CouponAlreadyExchangedException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
