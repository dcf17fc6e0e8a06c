package com.calsatro.storedobject;

/**
 * The stored objects on disk were written by another version of the application.
 */
public class MismatchedVersionException extends Exception
{
	public MismatchedVersionException(String msg)
	{
		super(msg);
	}
}
