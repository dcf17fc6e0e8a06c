package com.lorbenix.common.control.exception;

/**
 * The user cancelled; callers stop quietly, showing nothing.
 */
public class UserCancelledException extends Exception
{
	public UserCancelledException(String msg)
	{
		super(msg);
	}
}
