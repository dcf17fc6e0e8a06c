package com.calsatro.userdb.communications.exceptions;

/**
 * Checked failure to update a user's details. The two-argument form keeps the cause.
 */
public class UserDetailsException extends Exception
	{
	public UserDetailsException(String msg)
		{
		super(msg);
		}

	public UserDetailsException(String msg, Throwable t)
		{
		super(msg, t);
		}
	}
