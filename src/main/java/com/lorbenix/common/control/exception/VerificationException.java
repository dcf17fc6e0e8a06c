package com.lorbenix.common.control.exception;

/**
 * Input failed verification; the message tells the user what to fix.
 */
public class VerificationException extends UserVisibleException
{
	public VerificationException(String msg)
	{
		super(msg);
	}

	public VerificationException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
