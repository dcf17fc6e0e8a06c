package com.lorbenix.common.control.exception;

/**
 * A failure already dealt with (or reported) where it happened; callers stop without showing it
 * again.
 */
public class SilentException extends RuntimeException
{
	public SilentException(String msg)
	{
		super(msg);
	}

	public SilentException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
