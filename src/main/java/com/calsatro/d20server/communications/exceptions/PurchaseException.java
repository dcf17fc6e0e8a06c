package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server refused or failed a purchase, gift or download.
 */
public class PurchaseException extends TransportException {
	private static final long serialVersionUID = 1L;

	public PurchaseException(String msg) {
		super(msg);
	}

	public PurchaseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
