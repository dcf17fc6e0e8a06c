/*
 * Marker interface with no methods of its own.
 */
package com.calsatro.userdb.communications.interfaces;

public interface UpdateHandler
	{
	}
