/*
 * Serializable holder of role flags; a role number is authorized when the bit at that index is
 * set.
 */
package com.calsatro.userdb.communications.messages;

import java.io.Serializable;
import java.util.BitSet;

public class CalsatroUserAuthorizations implements Serializable
	{
	private final BitSet _roleBits;

	public CalsatroUserAuthorizations(BitSet roleBits)
		{
		_roleBits = roleBits;
		}

	public boolean isAuthorizedForRole(int role)
		{
		return _roleBits.get(role);
		}
	}
