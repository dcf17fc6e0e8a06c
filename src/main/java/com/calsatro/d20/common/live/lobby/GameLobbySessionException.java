package com.calsatro.d20.common.live.lobby;

import com.lorbenix.common.control.exception.UserVisibleException;

/**
 * A lobby session could not be created, read, changed or deleted.
 */
public class GameLobbySessionException extends UserVisibleException {
	private static final long serialVersionUID = 1L;

	public GameLobbySessionException(String msg) {
		super(msg);
	}

	public GameLobbySessionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
