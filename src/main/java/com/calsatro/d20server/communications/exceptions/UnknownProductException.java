package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server knows no product with the given ID or specifier.
 */
public class UnknownProductException extends TransportException {
	private static final long serialVersionUID = 1L;

	public UnknownProductException(String msg) {
		super(msg);
	}

	public UnknownProductException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
