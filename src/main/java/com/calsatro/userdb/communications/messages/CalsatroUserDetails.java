/*
 * Serializable message carrying a user's email address, fixed at construction and read through
 * getEmail.
 */
package com.calsatro.userdb.communications.messages;

import java.io.Serializable;

public class CalsatroUserDetails implements Serializable
	{
	private String _email;

	public CalsatroUserDetails(String email)
		{
		_email = email;
		}

	public final String getEmail()
		{
		return _email;
		}
	}
