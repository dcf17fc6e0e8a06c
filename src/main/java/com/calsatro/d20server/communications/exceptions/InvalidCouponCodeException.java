package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server knows no coupon or voucher with the given code.
 */
public class InvalidCouponCodeException extends TransportException {
	private static final long serialVersionUID = 1L;

	public InvalidCouponCodeException(String msg) {
		super(msg);
	}

	public InvalidCouponCodeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
