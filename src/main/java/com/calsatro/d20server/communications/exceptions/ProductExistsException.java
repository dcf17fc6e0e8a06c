package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The server already holds content with the given specifier.
 */
public class ProductExistsException extends TransportException {
	private static final long serialVersionUID = 1L;

	public ProductExistsException(String msg) {
		super(msg);
	}

	public ProductExistsException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
