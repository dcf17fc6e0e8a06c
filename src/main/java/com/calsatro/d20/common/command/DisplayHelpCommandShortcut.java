/*
 * Alias command: execute ignores whatever parameters were typed and calls the static
 * DisplayHelpCommand.displayHelp with the app.
 */
package com.calsatro.d20.common.command;

import com.calsatro.d20.common.AbstractApp;

/**
 * "/?" shows the same help as "/help".
 */
public class DisplayHelpCommandShortcut implements CommandTemplate {
	private final AbstractApp _app;

	public DisplayHelpCommandShortcut(AbstractApp app) {
		_app = app;
	}

	@Override
	public void execute(String parameters) {
		// Parameters are dropped, so "/? x" acts exactly like "/?".
		DisplayHelpCommand.displayHelp(_app);
	}

	@Override
	public String getName() {
		return "?";
	}
}
