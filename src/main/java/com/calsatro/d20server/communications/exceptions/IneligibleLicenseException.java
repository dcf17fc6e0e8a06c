package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server found an old licence not eligible for an upgrade.
 */
public class IneligibleLicenseException extends TransportException {
	private static final long serialVersionUID = 1L;

	public IneligibleLicenseException(String msg) {
		super(msg);
	}

	public IneligibleLicenseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
