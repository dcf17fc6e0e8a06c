package com.lorbenix.common;

/**
 * Names the logging category of XML handling.
 */
public final class XMLLibrary
{
	private XMLLibrary()
	{
	}
}
