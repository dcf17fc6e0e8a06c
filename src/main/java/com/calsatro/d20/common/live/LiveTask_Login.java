/*
 * Task run by the live panel transition that logs on with the given username and password, assigns
 * the user, saves the username to preferences, keeps the session alive and opens the user home
 * panel; it names the welcome panel as its fallback.
 */
package com.calsatro.d20.common.live;

import com.lorbenix.common.control.exception.UserVisibleException;

/**
 * Logs on to the live server, remembers the username and opens the user home.
 */
public class LiveTask_Login implements LivePanel_Transition.Task {
	private final String _username;
	private final String _password;

	public LiveTask_Login(String username, String password) {
		_username = username;
		_password = password;
	}

	@Override
	public LivePanel_Abstract defineFallback(LiveFrameWRP wrp) {
		return wrp.panelWelcome();
	}

	@Override
	public void performTask(LiveFrameWRP wrp) throws UserVisibleException, LiveConnectionException {
		LiveConnectionProvider live = wrp.accessLive();
		// Logon comes before any state change, so if it throws, no user is assigned and no
		// preference is written.
		live.logon(_username, _password, wrp.accessBlockable());
		live.assignUser(_username);

		wrp.prefRead().setUsername(_username);
		wrp.prefWrite();

		wrp.keepAlive();
		wrp.assignPanel(wrp.panelUserHome());
	}

	@Override
	public int defineMinTime() {
		return 1000;
	}
}
