package com.calsatro.d20.common.rest.exceptions;

/**
 * No creature in play has the requested UIN.
 */
public class CreatureNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public CreatureNotFoundException(String message) {
		super(message);
	}
}
