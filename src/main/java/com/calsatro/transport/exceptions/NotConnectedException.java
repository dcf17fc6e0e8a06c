package com.calsatro.transport.exceptions;

/**
 * Thrown when there is no live connection to the other end.
 */
public class NotConnectedException extends TransportException
{
	private static final long serialVersionUID = 1L;

	public NotConnectedException(String msg)
	{
		super(msg);
	}

	public NotConnectedException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
