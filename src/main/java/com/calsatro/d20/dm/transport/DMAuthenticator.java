/*
 * Checks each client that tries to join the judge's game. The logon object must be a LogonID with
 * the judge's exact version, and it must match the session password hash when one is set. It must
 * also pass the connection listener's license check and must not use a reserved or judge-held
 * alias. The listener is attached once through bridgeMCP, and until then every LogonID is
 * rejected.
 */
package com.calsatro.d20.dm.transport;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.server.ClientAuthenticator;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

public class DMAuthenticator implements ClientAuthenticator {

	/**
	 * Set once by bridgeMCP; a second call throws AssertionError.
	 */
	private MasterConnectionListener _mcp = null;

	/**
	 * Guards the username write-backs in authorizeID.
	 */
	private ReentrantLock _lock = new ReentrantLock();
	private String _sessionPasswordHash = null;

	public DMAuthenticator() {
	}

	public synchronized void bridgeMCP(MasterConnectionListener mcp) {
		if (_mcp == null) {
			_mcp = mcp;
			// bridged() reads the licensed extra slots and may throw, after the listener is
			// already stored.
			mcp.bridged();
		} else
			throw new AssertionError("Overriding the MCP is not allowed!!");
	}

	public void setSessionPassword(String sessionPassword) {
		// Null or empty clears the hash, which turns the password check off; otherwise the MD5
		// digest of the password's platform-default bytes is kept.
		if (sessionPassword == null || sessionPassword.length() == 0)
			_sessionPasswordHash = null;
		else
			_sessionPasswordHash = ObjectLibrary.md5Data(sessionPassword.getBytes());
	}

	@Override
	public void authenticateClient(String hostAddress, int port, Serializable clientID)
			throws AuthenticationException {
		if (clientID instanceof LogonID) {
			LogonID id = (LogonID) clientID;

			String clientVersion = id.getClientVersion();
			// Versions must match as exact strings.
			if (!clientVersion.equals(D20.VERSION))
				throw new AuthenticationException("Invalid version. Your software is version " + clientVersion
						+ " and the GM is running version " + D20.VERSION
						+ ".  You must both be running the same version of d20Pro in order to connect.");

			authenticateID(id);

			if (_mcp != null) {
				_mcp.authorizeLicenseName(hostAddress, id);
				authorizeID(id);
			} else
				throw new AuthenticationException("Error Authenticating PC. Internal Server Error.");
		} else {
			throw new AuthenticationException(
					"Error Authenticating PC. Invalid logon object. Check to make sure you are running the same version of d20Pro as the GM.");
		}
	}

	private void authenticateID(LogonID logonID) throws AuthenticationException {
		// Skip check if no session password is designated by DM
		if (_sessionPasswordHash == null)
			return;

		// The client's password hash is compared as a string with the stored digest.
		if (!_sessionPasswordHash.equals(logonID.getPasswordHash()))
			throw new AuthenticationException("Invalid session password. Contact the Judge for a valid password.");

	}

	private void authorizeID(LogonID logonID) throws AuthenticationException {
		// Reserved judge aliases and the judge's own name are refused, ignoring case. A name held
		// by a known connection is accepted as a reconnection, with a warning logged when that
		// name is still connected.
		String username = logonID.getUsername();

		// Simplistic reservation of the Judge aliases
		for (String reserved : PlayerMessenger.JUDGE_ALIASES)
			if (username.equalsIgnoreCase(reserved))
				throw new AuthenticationException(
						"Choose a different alias because '" + username + "' is reserved.");

		// Check existing alias for conflicts
		if (_mcp.isUsernameUsedByJudge(username))
			throw new AuthenticationException(
					"Choose a different alias because '" + username + "' is taken by the Judge");
		else if (!_mcp.isUsernameKnown(username)) {
			_lock.lock();

			logonID.setUsername(username);

			_lock.unlock();
		} else {
			_lock.lock();
			try {
				if (_mcp.isUsernameKnown(username)) {
					LoggingManager.warn(DMAuthenticator.class, "Username is known; Attempting reconnection for " + username);
					if (_mcp.isUsernameConnected(username)) {
						LoggingManager.warn(DMAuthenticator.class, "Alias is already in use " + username);
						logonID.setUsername(username);
					} else {
						// Not connected; reclaim this name
						logonID.setUsername(username);
					}
				}
			} finally {
				_lock.unlock();
			}
		}

		LoggingManager.info(DMAuthenticator.class, "Authorized " + logonID);
	}

}
