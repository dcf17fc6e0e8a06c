package com.calsatro.common.exception;

/**
 * Thrown when an object is asked to do something its current state does not allow.
 */
public class InvalidStateException extends RuntimeException
{
	public InvalidStateException(String msg)
	{
		super(msg);
	}

	public InvalidStateException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
