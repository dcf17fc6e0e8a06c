package com.calsatro.transport.server;

import com.calsatro.transport.exceptions.AuthenticationException;

import java.io.Serializable;

/**
 * Decides whether a client's identification is accepted; refusing throws.
 */
public interface ClientAuthenticator
{
	void authenticateClient(String hostAddress, int port, Serializable clientID) throws AuthenticationException;
}
