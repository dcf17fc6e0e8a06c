/*
 * Listens on a fixed port in its own thread and hands each accepted socket to the Initializer. The
 * constructor binds the socket before starting the thread, so run always has a socket to accept
 * on. Shutdown closes the socket to wake the blocked accept, then joins the thread.
 */
package com.calsatro.transport.server;

import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.StoppableRunnable;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

final class Acceptor extends StoppableRunnable
{
	private ServerSocket _socket;
	private Initializer _initializer;
	private int _port;

	protected Acceptor(int port, Initializer initializer)
		throws IOException
	{
		super("Server.Acceptor");

		_port = port;

		_initializer = initializer;

		constructServerSocket();

		startThread();
	}

	private void constructServerSocket()
		throws IOException
	{
		_socket = new ServerSocket(_port);
		// Zero means accept waits without limit, so only closing the socket wakes it.
		_socket.setSoTimeout(0);

		LoggingManager.debug(Acceptor.class, "Listening on port: "+_port);
	}

	final protected void shutdown()
	{
		try
		{
			// Marked dead before the close, so the accept failure that follows is not logged as an
			// error and the socket is not rebuilt.
			signalDeath();

			try
			{
				if(_socket != null)

				_socket.close();
			}
			catch(Exception ex)
			{;}

			super.shutDownAndJoin(3000);

			LoggingManager.info(Acceptor.class,"Server.Acceptor shutdown.");
		}
		catch(Exception ex)
		{
			LoggingManager.warn(Acceptor.class,"Error shutting down Server.Acceptor",ex);
		}
	}

	public final void run()
	{
		Socket sock = null;

		try
		{
			while(stillAlive())
			{
				try
				{
					sock = _socket.accept();

					_initializer.addForDispatching(sock);
				}
				catch( Exception ex )
				{
					// protect against weird errors on open
					if(stillAlive())
					{
						LoggingManager.warn(Acceptor.class,"Error in Acceptor, reconstructing socket",ex);

						try
						{
							_socket.close();
						}
						catch(Exception cx)
						{;}

						// now restart it
						constructServerSocket();
					}
				}

			}
		}
		catch(Throwable t)
		{
			LoggingManager.fatal(Acceptor.class,"Fatal Throwable in Server.Acceptor!",t);
		}

		LoggingManager.debug(Acceptor.class,"Server.Acceptor thread exiting.");
	}


}
