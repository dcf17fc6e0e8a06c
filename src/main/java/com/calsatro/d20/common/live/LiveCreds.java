package com.calsatro.d20.common.live;

import com.lorbenix.common.control.exception.UserCancelledException;

import java.awt.Component;

/**
 * The licence holder's live password, asked for once and kept until a failed connection clears it.
 */
public final class LiveCreds {
	private static final String DEFAULT_PROMPT = "Marketplace password: ";

	private static volatile String _password = null;

	private LiveCreds() {
	}

	public static String obtainPassword(Component anchor) throws UserCancelledException {
		return obtainPassword(DEFAULT_PROMPT, anchor);
	}

	/**
	 * The kept password, or the one the user types now. Cancelling the prompt throws.
	 */
	public static String obtainPassword(String prompt, Component anchor) throws UserCancelledException {
		String password = _password;
		if (null == password) {
			password = new LoginWRP(prompt).extractPassword(anchor);
			_password = password;
		}
		return password;
	}

	public static void clearPassword() {
		_password = null;
	}
}
