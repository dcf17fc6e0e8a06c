package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server refused a name that is already in use.
 */
public class NameCollisionException extends TransportException {
	private static final long serialVersionUID = 1L;

	public NameCollisionException(String msg) {
		super(msg);
	}

	public NameCollisionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
