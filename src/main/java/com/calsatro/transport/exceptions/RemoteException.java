package com.calsatro.transport.exceptions;

/**
 * A failure on the far side while decoding or invoking a remote statement.
 */
public class RemoteException extends TransportException
{
	private static final long serialVersionUID = 1L;

	public RemoteException(String msg)
	{
		super(msg);
	}

	public RemoteException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
