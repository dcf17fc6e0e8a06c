package com.calsatro.d20.common.rest.exceptions;

/**
 * A request body, or a value in it, that cannot be mapped onto a creature.
 */
public class IncorrectJSONException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncorrectJSONException(String message) {
		super(message);
	}
}
