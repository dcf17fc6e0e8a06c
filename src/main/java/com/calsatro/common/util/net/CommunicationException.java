package com.calsatro.common.util.net;

/**
 * An HTTP exchange failed. When the server did answer, its response is attached.
 */
public class CommunicationException extends Exception
{
	private HTTPResponse _response;

	public CommunicationException(String msg)
	{
		super(msg);
	}

	public CommunicationException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public void setResponse(HTTPResponse response)
	{
		_response = response;
	}

	public boolean isResponseAvailable()
	{
		return _response != null;
	}

	public HTTPResponse getResponse()
	{
		return _response;
	}
}
