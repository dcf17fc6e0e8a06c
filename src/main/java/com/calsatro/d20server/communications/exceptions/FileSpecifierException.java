/*
 * Marks a refused file specifier as a TransportException subtype; the catalog download calls
 * declare it so callers can catch it separately.
 */
package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server refused a product's file specifier.
 */
public class FileSpecifierException extends TransportException {
	private static final long serialVersionUID = 1L;

	public FileSpecifierException(String msg) {
		super(msg);
	}

	public FileSpecifierException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
