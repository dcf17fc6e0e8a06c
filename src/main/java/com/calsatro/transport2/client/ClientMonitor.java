/*
 * Keeps the client's single socket connection to the server alive. initialConnect opens the socket
 * and checks versions, starts the monitor thread, and then logs on. The thread reads incoming
 * objects into the dispatcher and queues pings, while logon waits for its handshake reply through
 * a bridge, which is why the thread must already be running. When the connection breaks after a
 * successful logon, run closes it, pauses, reopens the socket and logs on again on a separate
 * thread; a break before the first successful logon ends the thread. Connection state is shared
 * across threads through the volatile _sCon and _connected.
 */
package com.calsatro.transport2.client;

import com.calsatro.common.threading.SafeThread;
import com.calsatro.common.threading.StoppableRunnable;
import com.calsatro.transport2.common.BridgeTable;
import com.calsatro.transport2.common.CommonProperties;
import com.calsatro.transport2.common.DispatchObject;
import com.calsatro.transport2.common.RemoteInvocationBridge;
import com.calsatro.transport2.common.Response;
import com.calsatro.transport2.common.activity.ActivityListener;
import com.calsatro.transport2.common.activity.ActivityNotifier;
import com.calsatro.transport2.common.exceptions.AuthenticationException;
import com.calsatro.transport2.common.exceptions.ConnectException;
import com.calsatro.transport2.common.exceptions.InvalidCredentialsException;
import com.calsatro.transport2.common.exceptions.NotConnectedException;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport2.common.exceptions.VersionMismatchException;
import com.calsatro.transport2.common.handshake.ClientIdentification;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.Socket;
import java.security.PublicKey;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientMonitor extends StoppableRunnable
{
	private static final Log logger = LogFactory.getLog(ClientMonitor.class);
	
	/**
	 * Seconds to wait before attempting to reconnect to the server.
	 */
	private static final int RECONNECT_PAUSE_INTERVAL_SECS=3;
	
	/**
	 * Used as the duration of the pause to perform (in milliseconds)
	 */
	private static final long PAUSE_DELAY_MS = 2L;
	
	/**
	 * 20000 ms serves as the socket read timeout set in connect, as the wait for a handshake
	 * reply, and as how long run waits for a previous reconnect thread to finish.
	 */
	private static final long DEFAULT_CONNECT_TIMEOUT_MS = 20_000L;
	private static final long MAX_CONNECT_TIMEOUT_MS = 45_000L;

	/**
	 * Stays true until the first logon succeeds. While it is true, a broken connection ends run
	 * instead of starting a reconnect.
	 */
	private volatile boolean _initialConnectionGate;
	private String _serverHost;
	private int _serverPort;
	private TransportClient _client;
	
	private ClientDispatcher _dispatcher;
	private ClientTransmitter _transmitter;
	private ActivityNotifier _activityNotifier;
	
	/**
	 * Replaced by connect and nulled by closeServerConnection. Readers copy it into a local first,
	 * so that each pass works on one connection.
	 */
	private volatile ConnectionToServer _sCon;
    
    /**
     * Set only while a handshake waits for its reply, so that a read failure in monitorConnection
     * can fail that handshake at once.
     */
    private RemoteInvocationBridge _handshakeBridge;
    
    /**
     * Serializes logon, so the initial logon and a ReConnector logon never run their handshakes at
     * the same time.
     */
    private Object _handshakeLock = new Object();
    private volatile AuthenticationException _lastLogonErr;
	
	private volatile boolean _connected;

	public ClientMonitor(TransportClient client, String serverHost, int serverPort, ClientDispatcher dispatcher, ClientTransmitter transmitter)
	{
		super("Client.Monitor");
		_client = client;
		_serverHost = serverHost;
		_serverPort = serverPort;
		_dispatcher = dispatcher;
		_transmitter = transmitter;
		_initialConnectionGate=true;
		_activityNotifier = new ActivityNotifier();
		
		_lastLogonErr = null;
		
		// Reports the disconnected state to the client from the start; this needs _client to be
		// assigned first.
		setConnectionStatus(false);
	}
	
	
	/**
	 * The thread starts before logon because the handshake reply is read by that thread; logging
	 * on first would leave nothing to read the reply.
	 */
	protected final Object initialConnect(Object extraRequestData) throws TransportException
	{
		connect(true);
		startThread();
		return logon(false, extraRequestData);
	}
	/**
	 * Tells activity listeners the monitor is ending, then stops the thread and waits up to 6000
	 * ms for it. Failures here are only logged.
	 */
	protected final void shutdown()
	{
		_activityNotifier.signalDeath();
		
		try
		{
			super.shutDownAndJoin(6000L);
			logger.info("Client.Monitor shutdown.");
		}
		catch (Exception ex)
		{
			logger.warn("Error shutting down Client.Monitor", ex);
		}
	}
	
	/**
	 * Returns at once when a connection is up. Otherwise it registers a temporary
	 * ConnectionListener and waits in steps of at most 1000 ms, waking early when the status
	 * changes and rechecking each time. With timeOut 2500 the waits are 1000, 1000 and 500 ms
	 * before the exception. A timeOut of zero or less checks only once. The listener is removed on
	 * every path.
	 */
	protected final ConnectionToServer getConnection(long timeOut) throws NotConnectedException
	{
		timeOut = Math.max(0L, timeOut);
		long start = System.currentTimeMillis();
		boolean added = false;
		ConnectionListener connLis = null;
		try
		{
			AtomicBoolean flag=null;
			do
			{
				final ConnectionToServer sCon = _sCon;
				if(sCon != null && isConnected())
				{
					return sCon;
				}
				else
				{
					if(!added)
					{
						flag = new AtomicBoolean(false);
						final AtomicBoolean fflag = flag;
						connLis=new ConnectionListener()
						{
							@Override
							public final void updateConnectionStatus(boolean connected)
							{
								synchronized(fflag)
								{
									fflag.set(connected);
									fflag.notifyAll();
								}
							}
							
							@Override
							public final void sessionInvalidated(){}
						};
						_client.addConnectionListener(connLis);
						added=true;
					}
					long remaining = timeOut - (System.currentTimeMillis() - start);
					long sleep = Math.min(1000L, Math.max(0L, remaining));
					
					logger.trace("Waiting to establish a connection. "+remaining+"ms remaining of "+timeOut+"ms timeout.");
					
					if(sleep>0)
					{
						synchronized(flag)
						{
							try
							{
								flag.wait(sleep);
							}
							catch(Exception e1){}
						}
					}
				}
			}while( (System.currentTimeMillis() - start < timeOut) && (timeOut > 0L) );
		}
		finally
		{
			if(connLis!=null)
			{
				_client.removeConnectionListener(connLis);
			}
		}
		
		throw new NotConnectedException("Timed-out waiting for a connection to the Server");


	}
	
	/**
	 * Every status change goes through here, so the client's view stays in step with _connected.
	 */
	private void setConnectionStatus(boolean connected)
	{
		_connected = connected;
		_client.updateConnectionStatus(connected);
	}
	
	protected final boolean isConnected()
	{
		return _connected;
	}
	
	/**
	 * Takes a bridge from the table to get a request number, sends the client identification
	 * through the transmitter, and waits up to 20000 ms for the reply. Class-loading errors in the
	 * reply are reported as a version mismatch. A ClientIdentification reply is decoded into
	 * clientID, and its extra data is returned.
	 */
	private Object authenticateWithServer(boolean reconnect, Object extraRequestData)
		throws AuthenticationException,VersionMismatchException
	{
		logger.debug("Authenticating (reconnect: "+reconnect+") ID with server ("+_serverHost+":"+_serverPort+")...");

		ClientIdentification clientID = _client.getClientID();
		PublicKey serverPubKey = _client.getServerPublicKey();
		
		BridgeTable bridgeTable = _client.getBridgeTable();
		RemoteInvocationBridge bridge = null;
		try
		{
			bridge = bridgeTable.getAvailableBridge();
			_handshakeBridge = bridge;

			clientID.prepareHandshake(bridge.getReqNum(), serverPubKey, extraRequestData, reconnect);
			
			DispatchObject ID = new DispatchObject(_sCon, clientID);
			_transmitter.addForDispatching(ID);

		    Response response = bridge.waitForResponse(DEFAULT_CONNECT_TIMEOUT_MS);
		    if(response == null) 
		    {
		        throw new AuthenticationException("Unable to logon. Timed-out waiting for authentication.");
		    }
		    else if(response instanceof Response.ExceptionResponse)
		    {
		        final Response.ExceptionResponse exPlaceholder = (Response.ExceptionResponse)response;
		        Exception ex = exPlaceholder.getExceptionObject(null);
		        if(ex instanceof InvalidClassException || ex instanceof ClassNotFoundException)
		        {
		            throw new VersionMismatchException("The server you are connecting to appears to be running a different version of the software.  Please verify that you are running the same version and try again.\n\nYour current client version is: "+_client.getClientVersion(),ex);
		        }
		        else if (ex instanceof AuthenticationException) {
					throw (AuthenticationException) ex;
				}
		        else {
		            throw new AuthenticationException("Error in authentication with server", ex);
		        }
		    }
		    else
		    {
		        final Response.ObjectResponse objResponse = (Response.ObjectResponse)response;
		        Object resObj = objResponse.getResponseObject(null);
		        if(resObj instanceof ClientIdentification)
		        {
		            final ClientIdentification fromServerResponseID=(ClientIdentification)resObj;
		            
		            clientID.decodeAndCaptureResponse(fromServerResponseID);
		            
		            logger.debug("Authentication successful.");
		            
		            return fromServerResponseID.getExtraResponseData();
		        }
		        else
		        {
		        	throw new AuthenticationException("Handshake respose was not a ClientIdentification object.  It was a "+resObj.getClass().getName());
		        }
		    }
		}
		catch (Throwable t)
		{
			// Any failure, including those thrown above, marks the identification as failed;
			// anything that is not already an AuthenticationException is wrapped in one.
			clientID.autheticationFailure();
			if (t instanceof AuthenticationException) {
				throw (AuthenticationException) t;
			}
			else {
				throw new AuthenticationException("Unable to logon. Authentication failed due to local error.", t);
			}
		}
		finally
		{
			// Runs on every path: read errors stop being routed to this request, the bridge is
			// removed from the table, and the handshake data is cleared.
			_handshakeBridge = null;
			if(bridge!=null && bridgeTable!=null)
			{
				bridgeTable.remove(bridge);
			}
			
			if(clientID!=null)
			{
				clientID.clearHandshakeData();
			}
		}

}


	public void addActivityListener(ActivityListener listener) {
		_activityNotifier.addActivityListener(listener);
	}
	public void removeActivityListener(ActivityListener listener) {
		_activityNotifier.removeActivityListener(listener);
	}


	/**
	 * On a reconnect, any existing connection is closed first; the initial connect does not close
	 * one.
	 */
	private void connect(boolean initialConnect)
		throws TransportException
	{
		if(_sCon!=null && initialConnect == false)
		{
			closeServerConnection();
		}

		String connStr = _serverHost+":"+_serverPort;
		logger.debug("Opening socket to server ("+connStr+")...");
		

		try
		{
			Socket socket=new Socket(_serverHost,_serverPort);
			socket.setSoTimeout((int)DEFAULT_CONNECT_TIMEOUT_MS);
			socket.setTcpNoDelay(true);
			_sCon= new ConnectionToServer(socket,_activityNotifier);
		}
		catch(Exception ex)
		{
			logger.debug("Failed to connect to server: "+connStr, ex);
			throw new ConnectException("Failed to connect to server: "+connStr, ex);
		}
		
		String clientVersion=_client.getClientVersion();
		
		// The server sends its version string first, and it must equal the client's exactly. Any
		// failure in this step, including an I/O error, closes the socket and is reported as a
		// version mismatch.
		try
		{
			final String serverVersion=_sCon.readDirectUTF();
			
			if(serverVersion==null)
				throw new VersionMismatchException("Unable to understand server's version.");

			if(!serverVersion.equals(clientVersion))
			{
				throw new VersionMismatchException("Client Version ("+clientVersion+") does not match Server Version ("+serverVersion+")");
			}
		}
		catch(Exception ex)
		{
			logger.debug("Version Mismatch error",ex);
			closeServerConnection();
			throw new VersionMismatchException("The server you are connecting to appears to be running a different version of the software.  Please verify that you are running the same version and try again.\n\nYour current client version is: "+clientVersion,ex);
		}
	}
	
	/**
	 * Invalid credentials leave the socket open, while every other failure closes it. Success
	 * marks the client connected and lifts the initial gate, so any later break triggers a
	 * reconnect.
	 */
	Object logon(boolean reconnect, Object extraRequestData) throws AuthenticationException
	{
		Object rtn=null;
		synchronized(_handshakeLock) {
			try {
				rtn = authenticateWithServer(reconnect, extraRequestData);
				_lastLogonErr=null;
			}
			catch (Throwable t) {
				if (t instanceof InvalidCredentialsException == false) {
					closeServerConnection();
				}
				if (t instanceof AuthenticationException) {
					_lastLogonErr = (AuthenticationException) t;
				}
				else {
					_lastLogonErr = new AuthenticationException("Unknown error occurred while logging on.", t);
				}
				throw _lastLogonErr;
			}
			logger.info("Connected to server (" + _serverHost + ":" + _serverPort + ")...");
			setConnectionStatus(true);
			_initialConnectionGate = false;
		}
		
		return rtn;
	}

	private void closeServerConnection()
	{
		// Reports disconnected even when there is no connection to close.
		setConnectionStatus(false);

		if (_sCon == null) {
			return;
		}
		
		_sCon.close();
		_sCon = null;
	}
	
	/**
	 * Queues a ping once nothing has been sent for longer than the heartbeat interval; the
	 * transmitter checks the interval again before it sends.
	 */
	private void keepAlive(ConnectionToServer sCon)
	{
		long diff = System.currentTimeMillis()-sCon.getlastOutgoingTimestamp();
		if(diff>CommonProperties.getHeartbeatInterval())
		{
			_transmitter.addUniqueForDispatching(new DispatchObject.Ping(sCon));
		}
	}

	protected static class SessionClosedException extends RuntimeException {
	}
	
	/**
	 * Polls the socket: it drains whatever is available into the dispatcher, keeps the link alive,
	 * and sleeps PAUSE_DELAY_MS between polls. It returns normally only when the monitor is
	 * stopping; a closed socket or a read error ends it with an exception.
	 */
	private void monitorConnection(ConnectionToServer sCon) throws IOException, Exception
	{
		while(stillAlive())
		{
			if(sCon.isClosed())
				throw new IOException("Connection to server is closed");
			
			int available;
			while((available=sCon.available())>0)
			{
				Object receivedObj=null;
				try
				{
					receivedObj=sCon.readObject();
					
					_dispatcher.addForDispatching(new DispatchObject(sCon, receivedObj));
				}
				catch(Exception ex)
				{
					// A read error during a handshake is delivered as an error response for that
					// request, so logon fails right away instead of waiting out its timeout.
					if(_handshakeBridge!=null)
						_dispatcher.addForDispatching(new DispatchObject(sCon, new Response.ExceptionResponse(_handshakeBridge.getReqNum(), ex)));
					
					throw ex;
				}
				
				keepAlive(sCon);
				
				Thread.yield();
			}
			keepAlive(sCon);
			
			try{Thread.sleep(PAUSE_DELAY_MS);}catch(Exception ex){}
		}
	}
	
	

	/**
	 * The socket and the version check run on the monitor thread. Logon runs on its own thread
	 * because its reply is read by this one. A failed logon closes the connection, and
	 * monitorConnection then finds it closed.
	 */
	private Thread reconnect()
		throws TransportException
	{
		connect(false);

		SafeThread thread = new SafeThread(("ReConnector")) {
			@Override
			public void safeRun()
			{			
				try
				{
					logon(true, null);
				}
				catch (Throwable t)
				{
					logger.warn("Unable to reconnect to the server",t);
					closeServerConnection();
				}
			}
		};
		thread.start();

		return thread;
	}
	
	/**
	 * Each pass monitors the current connection until it breaks. The first pass only monitors the
	 * connection opened by initialConnect; later passes reconnect first, once the gate has been
	 * lifted.
	 */
	public final void run()
	{		
		Thread reconnectThread=null;
		
		boolean startedMonitoring = false;
		boolean performDelayedSutdown=false;
		
		while(stillAlive())
		{
			try
			{
				if(startedMonitoring && _initialConnectionGate==false)
				{
					// A previous ReConnector that is still running gets 20000 ms, is then
					// interrupted and gets 10001 ms more; if it is still alive after that, a new
					// one starts anyway.
					if(reconnectThread!=null && reconnectThread.isAlive())
					{
						reconnectThread.join(DEFAULT_CONNECT_TIMEOUT_MS);
						if(reconnectThread.isAlive()) {
							logger.error("Previous reconnect thread is stuck, interrupting...");
							reconnectThread.interrupt();
							reconnectThread.join(10001L);
							if (reconnectThread.isAlive()) {
								logger.error("Unable to interrupt previous reconnect thread. Ignoring and continuing.");
							}
						}
					}
					
					reconnectThread = reconnect();
				}

				
				final ConnectionToServer sCon=_sCon;
				if(sCon!=null)
				{
					startedMonitoring=true;
					monitorConnection(sCon);
				}
				else
				{
					try{Thread.yield();}catch(Exception ex){}
				}
			}
			catch(ConnectException ce)
			{
				logger.info("Error Connecting to Server", ce);
			}
			catch(IOException ioe)
			{
				logger.info("Connection with Server broken", ioe);
			}
			catch(SessionClosedException sce)
			{
				logger.info("Session was closed on the server, signaling logoff...");

				// Say we want to shutdown by default.
				performDelayedSutdown=true;
				
				// The client logs off and the loop stops; the client's own shutdown happens after
				// the loop.
				_client.logoff();
				signalDeath();
			}
			catch(Throwable t)
			{
				logger.error("Error in Client.Monitor", t);
			}
			
			// Before any successful logon, a break ends the thread instead of retrying.
			if(_initialConnectionGate)
			{
				closeServerConnection();
				return;
			}
			else if(stillAlive())
			{
				closeServerConnection();
				
				logger.info("Not connected to server. Waiting for "+RECONNECT_PAUSE_INTERVAL_SECS+" seconds until reconnect...");
				// 3 * 1000 = 3000 ms between reconnect attempts.
				fluidSleep(RECONNECT_PAUSE_INTERVAL_SECS*1000L);
			}
		}//end while loop
		
		// The connection is closed whenever the loop ends, including after a shutdown.
		closeServerConnection();

		if(performDelayedSutdown)
		{
			//DANGER! The shutdown wants to join on this thread, so we cannot
			//do it with this thread...
			SafeThread delayedShutdown = new SafeThread("ClientMonitor.DelayedShutdown"){				
				@Override
				protected final void safeRun()
				{
					_client.shutdown();
					_client.notifySessionInvalidated();
				}
			};
			delayedShutdown.start();
		}

		logger.info("Exiting Client.Monitor.");
	}

}
