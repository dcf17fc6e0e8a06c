/*
 * Marks an already-running trial as a TransportException subtype, distinct from
 * TrialExpiredException so callers can tell the two trial states apart.
 */
package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The user's trial period is already running.
 */
public class TrialAlreadyActiveException extends TransportException {
	private static final long serialVersionUID = 1L;

	public TrialAlreadyActiveException(String msg) {
		super(msg);
	}

	public TrialAlreadyActiveException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
