package com.calsatro.transport.server;

import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.threadedqueue.ThreadedQueue;

import java.net.Socket;

/**
 * This thread is responsible for initializing all new connections.  Creating streams,
 * etc.  Then it hands the connections off to the Monitor queue.  If there is a
 * problem with a connection we do not handle it further.
 *
 */
final class Initializer
	extends ThreadedQueue
{
	private ServerMonitor _monitor;
	
	/**
	 * Constructor.
	 *
	 * @param  monitor  The ServerMonitor.
	 */
	protected Initializer(ServerMonitor monitor)
	{
		super("Server.Initializer",2,1);
		
		_monitor = monitor;
		setWaitTime(Long.MAX_VALUE);
		setTimeOut(3);
	}
	
	
	// Overridden
	protected void handleThreadException(Throwable e)
	{
		LoggingManager.severe(Initializer.class,"Uncaught Throwable in Server.Initializer",e);
	}
	
	
	/**
	 * Kills this thread's main loop.  Once it's killed it cannot be restarted.
	 */
	protected final void shutdown()
	{
		try
		{
			super.terminate();

			LoggingManager.info(Initializer.class,"Server.Initializer shutdown.");
		}
		catch(Exception e)
		{
			LoggingManager.warn(Initializer.class,"Error shutting down Server.Initializer",e);
		}
	}
		
	
	// Overridden
	protected void dispatch(Object obj)
	{
		Socket socket = null;

		try
		{
			socket = (Socket)obj;
			socket.setSoTimeout(200000);
			socket.setTcpNoDelay(true);

			_monitor.addNewConnection(socket);
		}
		catch(Exception e)
		{
			LoggingManager.warn(Initializer.class,"Error in Server.Initializer",e);

			//
			// Clean up anything we do not pass to the next queue on this method.
			//
			if(socket != null)
			{
				try
				{
					socket.close();
				}
				catch(Exception skip) {}
			}
		}
	}
}
