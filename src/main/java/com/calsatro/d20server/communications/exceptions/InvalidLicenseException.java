/*
 * Marks an unreadable old-format licence as a TransportException subtype; both constructors hand
 * the message, and the cause when given, to the superclass.
 */
package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server could not read an old-format licence.
 */
public class InvalidLicenseException extends TransportException {
	private static final long serialVersionUID = 1L;

	public InvalidLicenseException(String msg) {
		super(msg);
	}

	public InvalidLicenseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
