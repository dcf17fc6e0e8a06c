package com.lorbenix.common.exception;

/**
 * Encoding to or decoding from XML failed.
 */
public class XMLException extends Exception
{
	public XMLException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
