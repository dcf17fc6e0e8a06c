package com.calsatro.transport.exceptions;

/**
 * Base of every failure the transport reports; checked, so callers of a remote call handle it.
 */
public class TransportException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TransportException(String msg)
	{
		super(msg);
	}

	public TransportException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
