package com.calsatro.storedobject;

import com.lorbenix.common.control.exception.UserVisibleException;

/**
 * No stored object has the requested id.
 */
public class UnknownReferenceException extends UserVisibleException
{
	public UnknownReferenceException(String msg)
	{
		super(msg);
	}
}
