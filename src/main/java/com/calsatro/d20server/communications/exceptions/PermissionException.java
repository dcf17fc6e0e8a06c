package com.calsatro.d20server.communications.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The logged-on user may not act on the given company or product.
 */
public class PermissionException extends TransportException {
	private static final long serialVersionUID = 1L;

	public PermissionException(String msg) {
		super(msg);
	}

	public PermissionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
