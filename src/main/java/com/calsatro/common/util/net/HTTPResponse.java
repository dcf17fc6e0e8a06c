package com.calsatro.common.util.net;

import java.nio.charset.StandardCharsets;

import javolution.util.FastTable;

/**
 * Status, headers and body of the answer to an HTTPRequest.
 */
public class HTTPResponse
{
	/** Response header through which a server reports a server side error (URL-encoded). */
	public static final String HTTP_ERROR_KEY = "Server-Error";

	private final int _statusCode;
	private final String _reasonPhrase;
	private final FastTable<HTTPHeader> _requestHeaders;
	private final FastTable<HTTPHeader> _responseHeaders;
	private volatile byte[] _data;

	HTTPResponse(int statusCode, String reasonPhrase, FastTable<HTTPHeader> requestHeaders, FastTable<HTTPHeader> responseHeaders)
	{
		_statusCode = statusCode;
		_reasonPhrase = reasonPhrase;
		_requestHeaders = requestHeaders;
		_responseHeaders = responseHeaders;
	}

	void setRawDataResponse(byte[] data)
	{
		_data = data;
	}

	/** True for a 2xx status. */
	public boolean hasSuccessfulCode()
	{
		return _statusCode >= 200 && _statusCode < 300;
	}

	/** The body as UTF-8 text, or null when the body was not kept in memory. */
	public String convertDataResponseToString()
	{
		final byte[] data = _data;
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder(128);
		buf.append("HTTPResponse[").append(_statusCode).append(' ').append(_reasonPhrase);
		if (_requestHeaders != null)
			buf.append(", request headers: ").append(_requestHeaders);
		if (_responseHeaders != null)
			buf.append(", response headers: ").append(_responseHeaders);
		final String body = convertDataResponseToString();
		if (body != null)
			buf.append(", body: ").append(body.length() > 512 ? body.substring(0, 512) + "..." : body);
		return buf.append(']').toString();
	}
}
