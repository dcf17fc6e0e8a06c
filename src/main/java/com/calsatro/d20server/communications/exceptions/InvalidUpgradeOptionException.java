package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server refused an upgrade option for a licence.
 */
public class InvalidUpgradeOptionException extends TransportException {
	private static final long serialVersionUID = 1L;

	public InvalidUpgradeOptionException(String msg) {
		super(msg);
	}

	public InvalidUpgradeOptionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
