package com.calsatro.userdb.communications.interfaces.admin;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * Admin-side server settings, exposed to clients through AdminTransport.
 */
public interface ServerConfigServices
	{
	/**
	 * Mutator to set whether registration is enabled or disabled on the server
	 * @throws TransportException underlying system exception
	 */
	void setRegistrationEnabled(boolean enabled)
		throws TransportException;
	}
