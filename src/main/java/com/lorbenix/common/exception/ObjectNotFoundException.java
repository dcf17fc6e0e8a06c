package com.lorbenix.common.exception;

/**
 * A lookup found nothing under the given name or id. Unchecked: callers may guard lookups that
 * do not declare it.
 */
public class ObjectNotFoundException extends RuntimeException
{
	public ObjectNotFoundException(String msg)
	{
		super(msg);
	}
}
