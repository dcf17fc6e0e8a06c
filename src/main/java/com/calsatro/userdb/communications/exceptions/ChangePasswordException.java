/*
 * Checked exception for a failed password change, with a message and an optional cause.
 */
package com.calsatro.userdb.communications.exceptions;

public class ChangePasswordException extends Exception
	{
	public ChangePasswordException(String msg)
		{
		super(msg);
		}

	public ChangePasswordException(String msg, Throwable t)
		{
		super(msg, t);
		}
	}
