package com.calsatro.userdb.communications.interfaces.anon;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * Calls that need no logon, reached through AnonymousTransport.
 */
public interface BasicServerServices
	{
	/**
	 * Sends a request ping to the server.
	 */
	boolean ping()
		throws TransportException;
	}
