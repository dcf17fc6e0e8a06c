/*
 * Carries one end's identifier to the other end as zipped, checksummed data, along with the
 * request number of the bridge waiting for the reply. ClientMonitor.logon stamps the bridge's
 * number before sending and sets it to -1 once authentication succeeds; until set, the number is
 * 0.
 */
package com.calsatro.transport;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.ChecksummedData;

import java.io.IOException;
import java.io.Serializable;

/**
 * A class for transmitting an end's ID to the opposite
 * end of the communication.
 */

public class ClientIdentification implements Serializable
{
	private static final long serialVersionUID = 8364619936625809384L;
	
	private short _reqNum;
	private ChecksummedData _clientIDZipped;

	public ClientIdentification(Serializable clientID)
		throws IOException
	{
		// Any non-IO failure from zipping is rethrown as an IOException naming the ID, so callers
		// handle a single checked type.
		try
		{
			_clientIDZipped = ObjectLibrary.generateZippedObject(clientID);
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		catch (Exception e)
		{
			throw new IOException(
				"Unable to zip clientID: " + clientID.toString() + ", msg: " + e.getMessage());
		}
	}

	public Serializable getClientID() throws Exception
	{
		return ObjectLibrary.decodeZippedObject(_clientIDZipped);
	}
	
	public String toString()
	{
		return "ClientIdentification (req #" + _reqNum + ")";
	}
	
	/* Public methods and member variables for Dispatch mechanism */
	public short getRequestNumber()
	{
		return _reqNum;
	}
	
	public void setRequestNumber(short reqNum)
	{
		_reqNum = reqNum;
	}
}
