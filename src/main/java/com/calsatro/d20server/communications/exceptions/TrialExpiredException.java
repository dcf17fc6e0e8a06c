package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The user's trial period has already been used up.
 */
public class TrialExpiredException extends TransportException {
	private static final long serialVersionUID = 1L;

	public TrialExpiredException(String msg) {
		super(msg);
	}

	public TrialExpiredException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
