package com.calsatro.common.util.net;

import com.calsatro.common.threading.StoppableRunnable;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens on one server socket and hands every accepted connection to the session handler.
 * Subclasses build the socket (plain or secure).
 */
abstract class BaseSocketHandler extends StoppableRunnable
{
	private static final Log logger = LogFactory.getLog(BaseSocketHandler.class);

	private final String _protocol;
	private final int _port;
	private final int _socketBacklog;
	private final HTTPSessionHandler _sessionHandler;
	private volatile ServerSocket _serverSocket;

	protected BaseSocketHandler(final String threadName, final String protocol, final int port, final int socketBacklog, final HTTPSessionHandler sessionHandler)
	{
		super(threadName);
		getThread().setDaemon(true);
		_protocol = protocol;
		_port = port;
		_socketBacklog = socketBacklog;
		_sessionHandler = sessionHandler;
	}

	protected abstract ServerSocket constructServerSocket(int port, int socketBacklog) throws IOException;

	/** Binds the port, so a port in use fails here, then starts accepting. */
	final void initAndStart() throws IOException
	{
		_serverSocket = constructServerSocket(_port, _socketBacklog);
		startThread();
	}

	/** Stops accepting; sessions already queued are left to the session handler. */
	final void shutdown()
	{
		signalDeath();
		final ServerSocket serverSocket = _serverSocket;
		if (serverSocket != null)
		{
			try
			{
				serverSocket.close();
			}
			catch (IOException ioe)
			{
				logger.warn("Error closing the " + _protocol + " server socket on port: " + _port, ioe);
			}
		}
		try
		{
			shutDownAndJoin(5000L);
		}
		catch (Exception ex)
		{
			logger.warn("Error shutting down the " + _protocol + " socket handler on port: " + _port, ex);
		}
	}

	public final void run()
	{
		final ServerSocket serverSocket = _serverSocket;
		while (stillAlive())
		{
			try
			{
				final Socket socket = serverSocket.accept();
				_sessionHandler.addForDispatching(socket);
			}
			catch (IOException ioe)
			{
				if (stillAlive())
					logger.warn("Error accepting " + _protocol + " connection on port: " + _port, ioe);
			}
		}
	}
}
