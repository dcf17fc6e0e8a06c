package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server knows no company with the given ID.
 */
public class UnknownCompanyException extends TransportException {
	private static final long serialVersionUID = 1L;

	public UnknownCompanyException(String msg) {
		super(msg);
	}

	public UnknownCompanyException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
