package com.calsatro.transport.server;

import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.activity.ActivityNotifier;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.threadedqueue.ThreadedQueue;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * This is a low priority thread.  Its job is to periodically read the {@link Queue}
 * and dispatch the client streams that have data on them.  See {@link Initializer}
 * 
 *
 */
final class ServerMonitor extends ThreadedQueue
{
	private static final long
		EMPTY_QUEUE_DELAY_MS = 1000L,
		PAUSE_DELAY_MS = 100L;

	private TransportServer _server;
	private ActivityNotifier _activityNotifier;
	private Receiver _receiver;
	private Queue _queue;
	private Class _stubClass;
	
	/**
	 * Constructor.
	 *
	 * @param  server  The parent server.
	 * @param  receiver  The Receiver object
	 * @param  stubClass  The Class of the Stub object.
	 */
	protected ServerMonitor(TransportServer server,Receiver receiver,Class stubClass)
	{
		super("Server.Monitor",2,2);
		
		_server = server;
		_receiver = receiver;
		_stubClass = stubClass;
		setWaitTime(Long.MAX_VALUE);
		setTimeOut(3);

		_activityNotifier = new ActivityNotifier();		
		_queue = new Queue();

		addForDispatching(null);
		try {Thread.currentThread().sleep(50L);}catch(Exception skip) {}
		addForDispatching(null);
	}
	
	
	// Overridden
	protected void handleThreadException(Throwable e)
	{
		LoggingManager.severe(ServerMonitor.class,"Uncaught Throwable in Server.Monitor",e);
	}
	
	
	/**
	 * Kills this thread's main loop.  Once it's killed it cannot be restarted.
	 */
	protected final void shutdown()
	{
		_activityNotifier.signalDeath();
		
		try
		{
			super.terminate();

			LoggingManager.info(ServerMonitor.class,"Server.Monitor shutdown.");
		}
		catch(Exception e)
		{
			LoggingManager.warn(ServerMonitor.class,"Error shutting down Server.Monitor",e);
		}

		_queue.closeAll();
		_queue.clear();

		LoggingManager.info(ServerMonitor.class,"Server.Monitor - All client sockets closed.");
	}
	
	
	/**
	 * Returns the ConnectionToClient with the given ClientKey.  DO NOT modify the client
	 * object in any way, as it's a live object being managed by the Monitor.  May
	 * return null if the ClientKey is invalid or has already timed-out.
	 * 
	 *
	 * @param  clientKey  The ClientKey
	 *
	 * @return  The {@link ConnectionToClient} or null.
	 */
	ConnectionToClient getClient(ConnectionToClient.ClientKey clientKey)
	{
		return _queue.getClient(clientKey);
	}
	
	
	/**
	 * Returns a List of all {@link ConnectionToClient.ClientKey}s the monitor is currently managing.
	 *
	 * @return  The List.
	 */
	synchronized List getAllClientKeys()
	{
		return _queue.getAllClientKeys();
	}
	
	
	/**
	 * Add the given listener to the chain of {@link ActivityListener}s to notify when
	 * a client's activity changes state.
	 *
	 * @param  listener  The listener
	 */
	public void addActivityListener(ActivityListener listener)
	{
		_activityNotifier.addActivityListener(listener);
	}
	
	
	/**
	 * Remove the given listener from the chain of {@link ActivityListener}s.
	 *
	 * @param  listener  The listener
	 */
	public void removeActivityListener(ActivityListener listener)
	{
		_activityNotifier.removeActivityListener(listener);
	}
	
	
	/**
	 * Used externally by a {@link com.calsatro.transport.server.Initializer}
	 * to give the monitor a new socket connection to process.
	 * 
	 * @param  socket  The new Socket
	 *
	 * @exception  IOException         Thrown if the sockets in and out streams can't
	 *                                 be set to Serializable mode.
	 */
	protected final void addNewConnection(Socket socket)
		throws IOException
	{
		ConnectionToClient cCon = new ConnectionToClientImpl(_server,socket,_stubClass,_activityNotifier);
		_queue.push(cCon);
		wakeUp();
		_server.clientConnected(cCon.getKey());
	}	
	
	
	// Overridden
	protected void dispatch(Object obj)
	{
		ConnectionToClient cCon = null;
		boolean reinsert;
		boolean slept;
		int passed = 0;

		while(stillAlive())
		{
			slept = false;
			reinsert = true;
			cCon = null;

			try
			{
				//
				// Get the next connection.
				//
				cCon = _queue.queuePop();

				//
				// Check to see if the connection is reading or has closed.
				//
				if(cCon == null)
				{
					//
					// Nothing queued; sleep before checking again.
					//
					slept = true;
					try {Thread.currentThread().sleep(EMPTY_QUEUE_DELAY_MS);}catch(Exception skip) {}
				}
				else if(!cCon.isReading())
				{
					if(cCon.isClosed())
					{
						reinsert = false;
					}
					else
					{
						//
						// If the connection has stuff to read then hand it
						// off to the receiver.  If not we check the session
						// time and time out that way.
						//
						int available = cCon.available();
						if(available > 0)
						{
							_receiver.addForDispatching(cCon);
						}
						else
						{
							long diff = System.currentTimeMillis() - cCon.getLastIncomingTimestamp();
							if(diff > CommonProperties.getHeartbeatTimeoutInterval())
							{
								//	don't time anyone out if there's outgoing activity.  aka recursive
								//	block.  e.g. writing a ScreenCapture.. and there's no incomming activity
								if(cCon.isCurrentlyActive())
								{
									//	but reset the timestamp
									cCon.resetIncomingTimestamp();
								}
								else
								{
									LoggingManager.info(ServerMonitor.class,"Closing connection, client no longer active: "+cCon.toString());
									reinsert = false;
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				reinsert = false;
				LoggingManager.warn(ServerMonitor.class,"Error in Server.Monitor",e);
			}
			finally
			{
				//
				// Put the connection back.
				//
				if(cCon != null)
				{
					if(reinsert)
					{
						_queue.queue(cCon);
					}
					else
					{
						_queue.dropFromMap(cCon);

						if(!cCon.isClosed())
						{
							cCon.close();
							_server.clientDisconnected(cCon.getKey());
						}

						if(	LoggingManager.isLoggingEnabled(ServerMonitor.class,Level.DEBUG_INT) )
						{
							LoggingManager.debug(ServerMonitor.class,"Removed closed client: "+cCon.toString());
						}
					}
				}
			}
			
			//
			// If we went all the way through the queue without a connection
			// sleeping, then we need to sleep for a bit for the next connection
			// to build up some data.
			//
			if(!slept && ++passed >= _queue.size())
			{
				passed = 0;
				try {Thread.currentThread().sleep(PAUSE_DELAY_MS);}catch(Exception skip) {}
			}
		}
		
		LoggingManager.debug(ServerMonitor.class,"Server.Monitor thread exiting.");
	}
	
	
	/**
	 * This is a simple linked list queue that works in a passive manner.  That means
	 * that this thing does not take care of itself from a threading perspective.  It
	 * does all methods synchronized to keep it thread-safe, however this code make
	 * the assumption that there will always be only one consumer and one producer.
	 */
	private class Queue
		extends LinkedList
	{
		// Client keys mapped to their connections, kept alongside the list.
		private LinkedHashMap _map = new LinkedHashMap();
		
		// Overridden
		public synchronized void clear()
		{
			_map.clear();
			super.clear();
		}
		
		
		// Overridden
		public synchronized int size()
		{
			return super.size();
		}
		
		
		public boolean containsKey(Object key)
		{
			if(!(key instanceof ConnectionToClient.ClientKey))
			{
				return false;
			}
			
			ConnectionToClient.ClientKey sk = (ConnectionToClient.ClientKey)key;
			
			Set<Object> keys = _map.keySet();
			for(Object k:keys)
			{
				ConnectionToClient.ClientKey ck = (ConnectionToClient.ClientKey)k;
				if(ck.compareTo(sk)==1)
				{
					return true;
				}
			}
			
			return false;
		}
		
		
		/**
		 * Pop the first {@link ConnectionToClient} from the front of the Queue.
		 * This will not block.  If there are no connections then null is returned.
		 *
		 * @return  The oldest {@link ConnectionToClient} in the Queue or null.
		 */
		private synchronized ConnectionToClient queuePop()
		{
			return (super.size() != 0)? (ConnectionToClient)super.removeFirst() : null;
		}
		
		
		/**
		 * Pushes a newly created {@link ConnectionToClient} to the beginning of the queue.
		 *
		 * @param  cCon  The client
		 */
		private synchronized void push(ConnectionToClient cCon)
		{
			ConnectionToClient.ClientKey key = cCon.getKey();
			if(containsKey(key))
			{
				// Handle in the usual way
				_map.remove(key);
				_map.put(key,cCon);
			}
			else
			{
				//
				// Add to the end of the line.
				//
				_map.put(key,cCon);
			}
			
			//
			// Add to the beginning.
			//
			super.addFirst(cCon);
		}
		
		
		/**
		 * Queues the given connection at the end of the queue.
		 *
		 * @param  cCon  The client
		 */
		private synchronized void queue(ConnectionToClient cCon)
		{
			ConnectionToClient.ClientKey key = cCon.getKey();
			if(containsKey(key))
			{
				// Handle in the usual way
				_map.remove(key);
				_map.put(key,cCon);
			}
			else
			{
				//
				// Add to the end of the line.
				//
				_map.put(key,cCon);
			}
			
			//
			// Add to the end
			//
			super.addLast(cCon);
		}
		
		
		/**
		 * Returns the ConnectionToClient with the given ClientKey.  DO NOT modify the client
		 * object in any way, as it's a live object being managed by the Monitor.  May
		 * return null if the ClientKey is invalid or has already timed-out.
		 * 
		 *
		 * @param  clientKey  The ClientKey
		 *
		 * @return  The {@link ConnectionToClient} or null.
		 */
		private synchronized ConnectionToClient getClient(ConnectionToClient.ClientKey clientKey)
		{
			return (ConnectionToClient)_map.get(clientKey);
		}
		
		
		/**
		 * Return an UNMODIFYABLE raw List of all the ConnectionToClient connections
		 * in the monitor.
		 *
		 * @return  The List
		 */
		private synchronized List getAllClientObjects()
		{
			Collection col = _map.values();
			
			ArrayList list = new ArrayList(col.size());
			list.addAll(col);
			
			return Collections.unmodifiableList(list);
		}
		
		
		/**
		 * Return an UNMODIFYABLE raw List of all {@link ConnectionToClient.ClientKey}s.
		 *
		 * @return  The List
		 */
		private synchronized List getAllClientKeys()
		{
			ArrayList<ConnectionToClient.ClientKey> keys = new ArrayList<>();
			Set keySet = _map.keySet();
			
			for(Object o:keySet)
			{
				if(o instanceof ConnectionToClient.ClientKey)
				{
					ConnectionToClient.ClientKey key = (ConnectionToClient.ClientKey)o;
					if(keys.contains(key)==false)
					{
						keys.add(key);
					}
				}
			}
			
			return Collections.unmodifiableList(keys);
		}
		
		
		/**
		 * Used to close all remaining Connections upon Server Termination.
		 * 
		 */
		private synchronized void closeAll()
		{
			int num = super.size();
			for(Iterator iter=super.iterator(); iter.hasNext();)
			{
				ConnectionToClient cCon = (ConnectionToClient)iter.next();
				cCon.close();
			}
			
			LoggingManager.debug(Queue.class,"Closed "+num+" remaining connections");
		}
		
		
		private synchronized void dropFromMap(ConnectionToClient cCon)
		{
			ConnectionToClient.ClientKey key = cCon.getKey();
			_map.remove(key);
		}
	}
}
