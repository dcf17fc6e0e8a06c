/*
 * Serializable bundle of logon details: license name, username, password hash and client version.
 * The constructor sets all four, and only the username can be replaced afterwards.
 */
package com.calsatro.d20.common.transport;

import java.io.Serializable;

public class LogonID implements Serializable {

	private static final long serialVersionUID = 5251531123250070707L;

	private String _clientVersion = null;

	private String _username = null;

	private String _passwordHash = null;

	private String _licenseName = null;

	/**
	 * The parameter order differs from the field order: license name comes first and the version
	 * comes last.
	 */
	public LogonID(String licenseName, String username, String passwordHash,
			String version) {
		this._clientVersion = version;
		this._licenseName = licenseName;
		this._username = username;
		this._passwordHash = passwordHash;
	}

	public String getClientVersion() {
		return this._clientVersion;
	}

	public String getLicenseName() {
		return _licenseName;
	}

	public String getUsername() {
		return this._username;
	}

	/**
	 * The GM sets the alias it authorized the player under.
	 */
	public void setUsername(String username) {
		this._username = username;
	}

	public String getPasswordHash() {
		return this._passwordHash;
	}

	/**
	 * Returns the username alone, which is null if none was given.
	 */
	public String toString() {
		return this._username;
	}
}
