package com.calsatro.userdb.communications.messages;

import java.io.Serializable;

/**
 * The user's linked partner-store account as the server holds it.
 */
public class CalsatroUserPaizoDetails implements Serializable
	{
	private final String _details;

	public CalsatroUserPaizoDetails(String details)
		{
		_details = details;
		}

	public String toString()
		{
		return "CalsatroUserPaizoDetails (" + _details + ")";
		}
	}
