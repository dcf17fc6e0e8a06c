/*
 * Wraps a RemoteStatement with a request number and flags for synchronous calls and zipping. When
 * the request is zipped, the statement is compressed once in the constructor through
 * ObjectLibrary. getStatement then decodes it again on every call; otherwise the same object is
 * stored and returned. _requestZipped decides how _remoteMethod must be cast, so the two always
 * have to agree. The response flag is only recorded here.
 */
package com.calsatro.transport;

import com.calsatro.transport.exceptions.LocalException;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.ChecksummedData;

import java.io.Serializable;

public class Request implements Serializable
{
	private short _reqNum;
	private boolean _synchronous; //Whether or not this call is synchronous
	private boolean _requestZipped; //Whether or not the request is zipped
	private boolean _responseZipped; //Whether or not the expected response is to be zipped
	private Serializable _remoteMethod; //A RemoteStatement object (unzipped) or a ChecksummedData object (zipped)
	
	public Request(
		short reqNum,
		RemoteStatement remoteMethod,
		boolean synchronous,
		boolean requestZipped,
		boolean responseZipped)
		throws LocalException
	{
		_reqNum = reqNum;
		_synchronous = synchronous;
		_requestZipped = requestZipped;
		_responseZipped = responseZipped;

		// The flag fields are assigned above first, so the toString call in the error message sees
		// _requestZipped as true. It then prints "Statement zipped" without reading the
		// still-unset _remoteMethod.
		if (requestZipped)
		{
			try
			{
				_remoteMethod = ObjectLibrary.generateZippedObject(remoteMethod);
			}
			catch (Exception ex)
			{
				throw new LocalException(
					"Error zipping request's statement: " + toString(),
					ex);
			}
		}
		else
		{
			_remoteMethod = remoteMethod;
		}
	}
	
	public short getRequestNumber()
	{
		return _reqNum;
	}
	
	public boolean isSynchronous()
	{
		return _synchronous;
	}
	
	public boolean isResponseZipped()
	{
		return _responseZipped;
	}
	
	/**
	 * Any failure from decoding or from the cast reaches the caller as a plain Exception.
	 */
	public RemoteStatement getStatement()
		throws Exception
	{
		if(_requestZipped)
			return (RemoteStatement)ObjectLibrary.decodeZippedObject((ChecksummedData)_remoteMethod);
		else
			return (RemoteStatement)_remoteMethod;
	}
	
	public String toString()
	{
		String remoteMethodStr;
		
		// A zipped statement is not decoded just for display. An unzipped one gives, for example,
		// "Request (7): put(String)".
		if(_requestZipped)
			remoteMethodStr = "Statement zipped";
		else
			remoteMethodStr = _remoteMethod.toString();
		
		return "Request (" + _reqNum + "): " + remoteMethodStr;
	}
}
