/*
 * Joins the ping, registration query and signup, and logon, auto-logon and logoff operations into
 * one interface with no members of its own.
 */
package com.calsatro.userdb.communications.transport;

import com.calsatro.userdb.communications.interfaces.anon.BasicServerServices;
import com.calsatro.userdb.communications.interfaces.anon.LogonServices;
import com.calsatro.userdb.communications.interfaces.anon.RegistrationServices;

public interface AnonymousTransport extends BasicServerServices, RegistrationServices, LogonServices
	{
	}
