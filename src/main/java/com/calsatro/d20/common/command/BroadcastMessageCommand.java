package com.calsatro.d20.common.command;

import com.calsatro.d20.common.AbstractApp;

/**
 * Sends a chat message to everyone in the game; each application decides how it reaches the
 * others. A blank message is not sent.
 */
public abstract class BroadcastMessageCommand implements CommandTemplate {
	private final AbstractApp _app;

	public BroadcastMessageCommand(AbstractApp app) {
		_app = app;
	}

	protected abstract void broadcast(String message);

	@Override
	public void execute(String parameters) {
		if (null == parameters || parameters.trim().isEmpty())
			return;
		broadcast(parameters);
	}

	@Override
	public String getName() {
		return "all";
	}
}
