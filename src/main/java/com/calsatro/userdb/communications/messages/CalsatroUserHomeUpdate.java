/*
 * Serializable message pairing a user's home details with an optional cookie string; the logon and
 * auto-logon operations return it. The no-argument constructor leaves both fields null, and the
 * one-argument constructor leaves only the cookie null.
 */
package com.calsatro.userdb.communications.messages;

import java.io.Serializable;

public class CalsatroUserHomeUpdate implements Serializable
	{
	private CalsatroUserHomeDetails _userDetails;
	private String _cookie;

	public CalsatroUserHomeUpdate()
		{
		}
	
	public CalsatroUserHomeUpdate(CalsatroUserHomeDetails userDetails)
		{
		this(userDetails, null);
		}

	public CalsatroUserHomeUpdate(CalsatroUserHomeDetails userDetails, String cookie)
		{
		_userDetails = userDetails;
		_cookie = cookie;
		}

	public CalsatroUserHomeDetails getUserDetails()
		{
		return _userDetails;
		}

	public String getCookie()
		{
		return _cookie;
		}
	}
