package com.ralvavia.plugin.api;

/**
 * A creature import that failed as a whole.
 */
public class ImportCreatureException extends Exception {
	private static final long serialVersionUID = 1L;

	public ImportCreatureException(String message) {
		super(message);
	}
}
