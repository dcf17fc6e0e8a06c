package com.lorbenix.common.control.exception;

/**
 * Something could not be set up; the message is shown to the user.
 */
public class InitializationException extends UserVisibleException
{
	public InitializationException(String msg)
	{
		super(msg);
	}

	public InitializationException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
