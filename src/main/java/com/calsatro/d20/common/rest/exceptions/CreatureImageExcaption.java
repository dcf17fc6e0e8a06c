package com.calsatro.d20.common.rest.exceptions;

/**
 * A creature image that cannot be stored, listed or located.
 */
public class CreatureImageExcaption extends Exception {

	private static final long serialVersionUID = 1L;

	public CreatureImageExcaption(String message) {
		super(message);
	}
}
