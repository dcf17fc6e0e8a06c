/*
 * Callbacks a server-side listener receives over each client's lifetime, keyed by ClientKey; a
 * failed authentication also passes along the exception that refused it.
 */
package com.calsatro.transport.server;

import com.calsatro.transport.exceptions.AuthenticationException;

/**
 * Told about each client's connection, authentication and disconnection.
 */
public interface ConnectionListener
{
	void clientConnected(ConnectionToClient.ClientKey clientKey);

	void clientAuthenticated(ConnectionToClient.ClientKey clientKey);

	void clientFailedAuthentication(ConnectionToClient.ClientKey clientKey, AuthenticationException reason);

	void clientDisconnected(ConnectionToClient.ClientKey clientKey);
}
