package com.lorbenix.common;

/**
 * Settings of the platform the program runs on.
 */
public final class Configuration
{
	public static final String NEW_LINE = System.getProperty("line.separator");

	private Configuration()
	{
	}
}
