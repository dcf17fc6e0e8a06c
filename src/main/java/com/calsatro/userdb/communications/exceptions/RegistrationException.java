package com.calsatro.userdb.communications.exceptions;

/**
 * Checked failure of a registration. The two-argument form keeps the cause.
 */
public class RegistrationException extends Exception
	{
	public RegistrationException(String msg)
		{
		super(msg);
		}

	public RegistrationException(String msg, Throwable t)
		{
		super(msg, t);
		}
	}
