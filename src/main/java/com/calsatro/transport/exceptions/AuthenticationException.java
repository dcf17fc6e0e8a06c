package com.calsatro.transport.exceptions;

/**
 * Thrown when the server refuses a client's identification.
 */
public class AuthenticationException extends TransportException
{
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String msg)
	{
		super(msg);
	}

	public AuthenticationException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
