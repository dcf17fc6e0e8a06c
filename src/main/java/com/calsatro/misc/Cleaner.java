package com.calsatro.misc;

/**
 * Frees the native memory behind a direct buffer.
 */
public interface Cleaner
{
	public void clean();
}
