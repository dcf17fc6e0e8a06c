/*
 * Serializable message carrying a username and an admin flag, both fixed at construction and read
 * through plain getters.
 */
package com.calsatro.userdb.communications.messages;

import java.io.Serializable;

public class CalsatroUserHomeDetails implements Serializable
	{
	private String _username;
	private boolean _isAdmin;

	public CalsatroUserHomeDetails(String username, boolean isAdmin)
		{
		_username = username;
		_isAdmin = isAdmin;
		}

	public String getUsername()
		{
		return _username;
		}

	public boolean isAdmin()
		{
		return _isAdmin;
		}
	}
