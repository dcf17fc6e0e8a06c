package com.calsatro.userdb.communications.transport;

import com.calsatro.userdb.communications.interfaces.admin.ServerConfigServices;

/**
 * Client stub for accessing the USERDB admin API.
 *
 */
public interface AdminTransport extends ServerConfigServices
	{
	}
