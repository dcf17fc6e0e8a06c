package com.lorbenix.common.control.exception;

/**
 * The chosen name is already taken.
 */
public class NameCollisionException extends UserVisibleException
{
	public NameCollisionException(String name)
	{
		super("The name '" + name + "' is already in use. Please choose a different one.");
	}
}
