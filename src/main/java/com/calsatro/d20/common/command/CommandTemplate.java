package com.calsatro.d20.common.command;

/**
 * A chat command, typed as "/name parameters" in the game log input.
 */
public interface CommandTemplate {
	/**
	 * Parameters may be null when none were typed.
	 */
	void execute(String parameters);

	/**
	 * The lower-case word the command is typed as.
	 */
	String getName();
}
