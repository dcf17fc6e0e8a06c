package com.calsatro.userdb.communications.interfaces.anon;

import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.messages.CalsatroUserHomeUpdate;

public interface LogonServices
	{
	/**
	 * Logon to the userdb.
	 */
	CalsatroUserHomeUpdate logon(Credentials credentials, boolean remember)
		throws TransportException;

	/**
	 * Takes only a username, with no credentials, and returns the same update type as logon.
	 */
	CalsatroUserHomeUpdate autoLogon(String username)
		throws TransportException;
	/**
	 * Terminate the user session and log off of the userdb.
	 */
	void logoff();
	}
