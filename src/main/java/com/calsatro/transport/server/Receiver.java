/*
 * Worker pool that drains readable client connections and passes each received object to the
 * ServerDispatcher. Each queued item is a ConnectionToClient. The reading flag, set under the
 * connection's lock, keeps one worker per connection, so objects are forwarded in the order they
 * arrive. Any failure closes the connection.
 */
package com.calsatro.transport.server;

import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.DispatchObject;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.threadedqueue.ThreadedQueue;

import java.io.IOException;

final class Receiver extends ThreadedQueue
{
	private ServerDispatcher _dispatcher;

	protected Receiver(ServerDispatcher dispatcher)
	{
		super("Server.Receiver", CommonProperties.getMaxServerReceiverThreads(),
								CommonProperties.getMinServerReceiverThreads());

		_dispatcher = dispatcher;

		setWaitTime(Long.MAX_VALUE);
		setTimeOut(6);
	}

	@Override
	protected void handleThreadException(Throwable t)
	{
		LoggingManager.severe(Receiver.class,"Uncaught Throwable in Server.Receiver",t);
	}

	final protected void shutdown()
	{
		try
		{
			super.terminate();

			LoggingManager.info(Receiver.class,"Server.Receiver shutdown.");
		}
		catch(Exception ex)
		{
			LoggingManager.warn(Receiver.class, "Error shutting down Server.Receiver",ex);
		}
	}

	protected static class LogoffException
		extends RuntimeException
	{
	}

	protected void dispatch(Object obj)
	{
		Object receivedObj;
		ConnectionToClient cCon = null;

		boolean reading = false;

		try
		{
			cCon = (ConnectionToClient)obj;

			synchronized(cCon)
			{
				if(cCon.isReading())
				{
					/* by definition here, we have seen from the monitor
					 * that more data is being read from the socket. Since
					 * queueing on a second worker thread can cause a mixed
					 * order of object receipt, we create a strict one-thread,
					 * in order rule.
					 */
					return;
				}

				cCon.setReading(true);
				reading = true;
			}

			// Reads until nothing is buffered, so one queued item can drain several objects.
			while(cCon.available() > 0)
			{
				// unsafe read code
				receivedObj = cCon.readObject();

				// A null object is a client ping and is not dispatched.
				if(receivedObj != null)
				{
					_dispatcher.addForDispatching(new DispatchObject(cCon,receivedObj));
				}
				else
				{
					LoggingManager.debug(Receiver.class,"Received Ping from client: "+
														cCon.toString());
				}
			}

		}
		catch(Exception e)
		{
			if(cCon != null)
			{
				try
				{
					cCon.close();
				}
				catch(Exception cx)
				{;}
			}

			// Every exception ends the connection; its type only picks the log level, with logoffs
			// and IO errors kept at debug.
			if(e instanceof Receiver.LogoffException)
			{
				LoggingManager.debug(Receiver.class,"Client logged off: "+
											((cCon == null) ? "Unknown Client" : cCon.toString()));
			}
			else if(e instanceof IOException)
			{
				LoggingManager.debug(Receiver.class,"IOException in Server.Receiver",e);
			}
			else
			{
				LoggingManager.warn(Receiver.class,"Error in Server.Receiver",e);
			}
		}
		finally
		{
			// Only the worker that set the flag clears it; a worker that returned early must not
			// release another worker's hold.
			if(reading && cCon != null)
				cCon.setReading(false);
		}
	}

}
