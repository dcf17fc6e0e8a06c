package com.lorbenix.common.exception;

/**
 * A lookup found nothing under the given name or id.
 */
public class ObjectNotFoundException extends Exception
{
	public ObjectNotFoundException(String msg)
	{
		super(msg);
	}
}
