package com.calsatro.res;

/**
 * Thrown when a category holds no entity with the given ID or filename key.
 */
public class UnknownEntityException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownEntityException(String msg) {
		super(msg);
	}
}
