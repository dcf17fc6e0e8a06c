/*
 * Marks a failed licence generation as a TransportException subtype; the two-argument constructor
 * keeps the underlying failure as the cause for stack traces.
 */
package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server failed to generate a licence.
 */
public class LicenseGenerationException extends TransportException {
	private static final long serialVersionUID = 1L;

	public LicenseGenerationException(String msg) {
		super(msg);
	}

	public LicenseGenerationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
