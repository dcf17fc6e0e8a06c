package com.calsatro.d20.common.rest.exceptions;

/**
 * A request this app may not serve: the wrong side (GM or player) or a creature the user does not
 * own.
 */
public class UnsupportedFunctionalityException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedFunctionalityException() {
		super("This operation is not supported here!");
	}

	public UnsupportedFunctionalityException(String message) {
		super(message);
	}
}
