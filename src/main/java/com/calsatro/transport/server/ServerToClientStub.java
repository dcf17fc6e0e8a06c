/*
 * Binds a TransportServer to one client key, so callers can invoke methods on that client without
 * passing the key each time. Each overload forwards the statement to the matching server call,
 * plus an optional timeout and request and response compression flags.
 */
package com.calsatro.transport.server;

import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.exceptions.TransportException;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class ServerToClientStub
{
	private static final Logger lg = Logger.getLogger(ServerToClientStub.class);

	private final TransportServer _server;
	private final ConnectionToClient.ClientKey _clientKey;

	public ServerToClientStub( TransportServer server, ConnectionToClient.ClientKey clientKey )
	{
		_server = server;

		_clientKey = clientKey;
	}


	protected final Object invokeClientMethod(RemoteStatement statement)
		throws TransportException, InvocationTargetException
	{
		long time = System.currentTimeMillis();
		try
		{
			return _server.invokeClientMethod(_clientKey,statement);
		}
		finally
		{
			// Runs in finally, so the elapsed time is traced even when the call throws. The level
			// check skips building the message when tracing is off.
			if(lg.isTraceEnabled())
			{
				lg.trace("invokeClientMethod: "+statement+" in "+(System.currentTimeMillis()-time)+"ms");
			}
		}
	}

	protected final Object invokeClientMethod(RemoteStatement statement, long timeOut)
		throws TransportException, InvocationTargetException
	{
		long time = System.currentTimeMillis();
		try
		{
			return _server.invokeClientMethod(_clientKey,statement,timeOut);
		}
		finally
		{
			if(lg.isTraceEnabled())
			{
				lg.trace("invokeClientMethod: "+statement+" in "+(System.currentTimeMillis()-time)+"ms");
			}
		}
	}

	/**
	 * Adds the compression flags to the timed call; the result or exception comes straight from
	 * the server.
	 */
	protected final Object invokeClientMethod(RemoteStatement statement, long timeOut,
											boolean zipRequest, boolean zipResponse)
		throws TransportException, InvocationTargetException
	{
		long time = System.currentTimeMillis();
		try
		{
			return _server.invokeClientMethod(_clientKey,statement,timeOut,zipRequest,zipResponse);
		}
		finally
		{
			if(lg.isTraceEnabled())
			{
				lg.trace("invokeClientMethod: "+statement+" in "+(System.currentTimeMillis()-time)+"ms");
			}
		}
	}
}
