package com.calsatro.userdb.communications.interfaces.anon;

import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.exceptions.RegistrationException;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;

/**
 * Anonymous account creation. registerUser can fail with RegistrationException as well as with
 * transport errors.
 */
public interface RegistrationServices
	{
	/**
	 * Query the server to determine if registration is enabled.
	 */
	boolean isRegistrationEnabled()
		throws TransportException;

	/**
	 * Register a new user to the db.
	 */
	void registerUser(Credentials credentials, CalsatroUserDetails newUserDetails)
		throws TransportException, RegistrationException;
	}
