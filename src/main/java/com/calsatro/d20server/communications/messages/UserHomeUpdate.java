package com.calsatro.d20server.communications.messages;

import com.calsatro.userdb.communications.messages.CalsatroUserHomeDetails;
import com.calsatro.userdb.communications.messages.CalsatroUserHomeUpdate;

/**
 * The logged-on user's home as the live server sends it on refresh.
 */
public class UserHomeUpdate extends CalsatroUserHomeUpdate {
	private static final long serialVersionUID = 1L;

	public UserHomeUpdate(CalsatroUserHomeDetails userDetails, String cookie) {
		super(userDetails, cookie);
	}
}
