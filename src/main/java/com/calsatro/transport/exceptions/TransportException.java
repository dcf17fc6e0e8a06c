package com.calsatro.transport.exceptions;

/**
 * Base of every failure the transport reports. Unchecked: stubs are looked up inside tasks that
 * cannot declare it (NotConnectedException), while remote calls still declare and catch it.
 */
public class TransportException extends RuntimeException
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
