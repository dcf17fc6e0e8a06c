package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The digest of an uploaded file does not match the one the server computed.
 */
public class DigestMismatchException extends TransportException {
	private static final long serialVersionUID = 1L;

	public DigestMismatchException(String msg) {
		super(msg);
	}

	public DigestMismatchException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
