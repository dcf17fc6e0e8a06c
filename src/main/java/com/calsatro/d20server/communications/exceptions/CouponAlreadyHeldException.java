package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server refused a coupon or voucher code the user already holds.
 */
public class CouponAlreadyHeldException extends TransportException {
	private static final long serialVersionUID = 1L;

	public CouponAlreadyHeldException(String msg) {
		super(msg);
	}

	public CouponAlreadyHeldException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
