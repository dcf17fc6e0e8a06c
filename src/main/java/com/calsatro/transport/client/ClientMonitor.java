/*
 * Keeps the client connected to the server on its own thread. connect opens a socket, starts this
 * thread and then logs on from the caller's thread, while run reads incoming objects from the
 * socket and queues them on the dispatcher; this is how the logon reply reaches the waiting
 * bridge. After the first logon succeeds, a lost connection is closed, and after a 3 second pause
 * run opens a new socket and logs on again from a helper thread. Connection status changes reach
 * the client on background threads, and a ping is queued whenever nothing has been sent for a
 * heartbeat interval.
 */
package com.calsatro.transport.client;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.transport.socketio.SIOConnection;
import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.ClientIdentification;
import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.DispatchObject;
import com.calsatro.transport.RemoteInvocationBridge;
import com.calsatro.transport.Response;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.activity.ActivityNotifier;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.exceptions.LocalException;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.common.threading.StoppableRunnable;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

public class ClientMonitor extends StoppableRunnable {
   private static final int RECONNECT_PAUSE_INTERVAL_SECS = 3;
   private static final long PAUSE_DELAY_MS = 200L;
   private static final long LOGON_DELAY_MS = 10000L;

   private static final String CONN_STATUS_THREAD_NAME = "ConnectionStatusHandler";
   
   /**
    * True until the first logon succeeds. While it is true, run stops on any failure instead of
    * reconnecting.
    */
   private volatile boolean _initialConnectionGate;

   private ActivityNotifier _activityNotifier;
   private String _serverHost;
   private int _serverPort;
   private TransportClient _client;
   private ClientDispatcher _dispatcher;
   private ClientTransmitter _transmitter;
   private SIOConnection _conn;
   private volatile ConnectionToServer _sCon;
   /**
    * Set only while logon waits, so that monitorConnection can route a read error to it as the
    * logon's response.
    */
   private RemoteInvocationBridge _logonBridge;
   private volatile boolean _connected;
   /**
    * Last logon failure, cleared on success; run stops once this is non-null.
    */
   private volatile Exception _logonErr;
   private volatile boolean _isSocketIO;
   private final Object _statusLock = new Object();
   private final AtomicLong _statusSeq = new AtomicLong();
   
   public ClientMonitor( TransportClient client, String serverHost, int serverPort, 
	   ClientDispatcher dispatcher, ClientTransmitter transmitter )
   {
      super( "Client.Monitor" );
      LoggingManager.warn( ClientMonitor.class, "Created using ServerHost and Port parameters" );
      this._client = client;
      this._serverHost = serverHost;
      this._serverPort = serverPort;
      this._dispatcher = dispatcher;
      this._transmitter = transmitter;
      this._initialConnectionGate = true;
      this._activityNotifier = new ActivityNotifier();
      this._isSocketIO = false;
      // Publishes a disconnected status at once. The constructor taking an SIOConnection does not,
      // and it leaves host and port at null and 0.
      setConnectionStatus(false);
   }

   public ClientMonitor( TransportClient client, SIOConnection conn, 
		   ClientDispatcher dispatcher, ClientTransmitter transmitter )
   {
	   super( "Client.Monitor" );
	   LoggingManager.warn( ClientMonitor.class, "Created using Connection parameters" );
	   this._client = client;
	   this._dispatcher = dispatcher;
	   this._transmitter = transmitter;
	   this._conn = conn;
	   this._activityNotifier = new ActivityNotifier();
	   this._isSocketIO = false;
   }
   
   /**
    * Performs the initial connection, which also starts this monitor's thread.
    */
   protected final void connect( long timeout ) throws IOException, AuthenticationException, NotConnectedException
   {
      connectToServer( timeout, true );
   }

   protected final void shutdown()
   {
      // Signals the activity notifier before stopping, then waits up to 6 s for this thread to
      // end. Errors are only logged.
      if( _activityNotifier != null )
         _activityNotifier.signalDeath();
      try {
         super.shutDownAndJoin( 6000 );
      	LoggingManager.info( ClientMonitor.class, "Client.Monitor shutdown." );
      } catch( Exception ex ) {
			LoggingManager.warn( ClientMonitor.class, "Error shutting down Client.Monitor", ex );
      }
   }
   
   /**
    * Throws once closeServerConnection has cleared the connection, which is how monitorConnection
    * and keepAlive notice a disconnect.
    */
   protected final synchronized ConnectionToServer getConnection() throws NotConnectedException
   {
      if( _sCon == null )
         throw new NotConnectedException( "[Client Transport Error] Not connected to the Server" );
      return _sCon;
   }
   
   private synchronized void doConnect( boolean initialConnect ) throws IOException
   {
	   _isSocketIO = false;
	   if(_isSocketIO) {
		   try	{
			   _sCon = new ConnectionToServer(_conn, _activityNotifier);
		   } catch(ConnectException ce) {
			   System.out.println("Could not create a socketIO relay connection");
		   }
	   } else {
		   // On a reconnect, an existing connection is closed first, which also publishes a
		   // disconnected status. On the initial connect it is not closed here.
		   if( _sCon != null && (!initialConnect) )
		         closeServerConnection();
		   LoggingManager.debug( ClientMonitor.class,
		         "Opening socket to server (" +_serverHost +":" +_serverPort +")..." );
		   try	{
			   // A refused connection is printed and rethrown to the caller.
			   Socket sock = new Socket( _serverHost, _serverPort );
			   _sCon = new ConnectionToServer( sock, _activityNotifier );
		   } catch(ConnectException ce) {
			   System.out.println("Could not create a socket to " + _serverHost + ":" + _serverPort);
			   throw ce;
		   }
	   }
   }
   
   private void closeServerConnection()
   {
   	// Only the null check and the close are under the lock; the status update runs after it.
   	// Nothing is published when there was no connection.
   	synchronized( this ) {
         if( _sCon == null )
            return;
   		_sCon.close();
         _sCon = null;
   	}
      setConnectionStatus(false);
   }
   
   private void setConnectionStatus(final boolean connected) {
	   // _connected changes at once on the caller's thread, while the client hears of it on a new
	   // thread. Each call takes a new sequence number, and its thread delivers only if no later
	   // call has happened, under _statusLock so deliveries don't overlap. For example, false (seq
	   // 1) then true (seq 2) in quick order can leave only true delivered.
	   _connected = connected;
	   final long seq = _statusSeq.incrementAndGet();
	   SafeThread thread = new SafeThread(CONN_STATUS_THREAD_NAME) {
			@Override
			public void safeRun() {
				synchronized (_statusLock) {
					if (seq == _statusSeq.get())
						_client.updateConnectionStatus(connected);
				}
			}
		};
		thread.start();
   }
   
   protected final boolean isConnected() {
	   return _connected;
   }
   
   private void logon( long timeout ) throws AuthenticationException, NotConnectedException
   {
      LoggingManager.debug( ClientMonitor.class,
      	"Authenticating ID with server (" +_serverHost +":" +_serverPort +")..." );
   
      BridgeTable bridgeTable = _client .getBridgeTable();
      RemoteInvocationBridge bridge = null;
   	try {
   	   // A full table makes getAvailableBridge throw LocalException after its retries, which is
   	   // reported below as a local authentication failure.
   	   bridge = bridgeTable .getAvailableBridge();
      	_logonBridge = bridge;
   		ClientIdentification clientID = _client.getClientID();
   	   // The bridge's slot number travels with the ID, so the reply carrying that number finds
   	   // this bridge.
   	   clientID.setRequestNumber( bridge.getReqNum() );
   	   DispatchObject ID = new DispatchObject( getConnection(), clientID );
   	   _transmitter.addForDispatching( ID );
   	   Response response = bridge.waitForResponse( timeout );
   	   // A second wait matters only after a timeout, because a bridge already woken returns at
   	   // once. The total wait is therefore at most twice the timeout.
   	   if( response == null )
				response = bridge.waitForResponse( timeout );
   	   if( response == null )
   	      throw new AuthenticationException(
         "Log on queue is full or the connection timed out. Please wait a moment and try again." );

      	if( response instanceof Response.ExceptionResponse ) {
				Exception ex = ((Response.ExceptionResponse) response).getExceptionObject();
	      	// Class errors from deserialization are reported as a version mismatch, along with the
	      	// client's version.
	      	if( (ex instanceof InvalidClassException) || (ex instanceof ClassNotFoundException) ) {
	      		throw new AuthenticationException(
               "The server you are connecting to appears to be running a different version of the software."
               + "  Please verify that you are running the same version and try again."
               + "\n\nYour current client version is: "
               +_client.getClientVersion(), ex );
	      	} else if( ex instanceof AuthenticationException ) {
		   		throw (AuthenticationException) ex;
	      	} else {
		         throw new AuthenticationException( ex .getMessage(), ex );
	      	}
   	   } else {
			   LoggingManager.debug( ClientMonitor.class, "Authentication successful." );
   	   	// Reset once authenticated, so the stored ID no longer carries this logon's number.
   	   	clientID.setRequestNumber( (short) -1 );
   	   }
   	} catch( LocalException le ) {
   		throw new AuthenticationException(
   		"Unable to logon. Authentication failed due to local error.", le );
   	} finally {
      	// Frees the slot even on failure, so repeated logons don't exhaust the table.
      	_logonBridge = null;
   		if( (bridge != null) && (bridgeTable != null) )
   			bridgeTable .remove( bridge );
   	}
   }

   public void addActivityListener( ActivityListener listener ) {
      _activityNotifier .addActivityListener( listener );
   }

   public void removeActivityListener( ActivityListener listener ) {
      _activityNotifier .removeActivityListener( listener );
   }
   
   /**
    * Records the error. Only after the first successful connection does it also ask the user, on a
    * new thread, whether to reconnect; a refusal or a failed reconnect exits the application
    * through surpriseExit.
    */
   private synchronized void processLogonError( Exception ex )
   {
      _logonErr = ex;
      if ( !_initialConnectionGate ) {
         final String errMsg = "Connection to the host (" + _serverHost + ":" + _serverPort + ") has been lost.\r\n\r\nDo you wish to attempt to reconnection?";
         LoggingManager.info( ClientMonitor.class, errMsg, ex );
         SafeThread thread = new SafeThread( "ReconnectErrorHandler" ) {
            public void safeRun() {
               try {
                  if( D20LF.Dlg.showConfirmation( null, errMsg ) )
                     reconnect();
                  else {
                     final String errMsg = "Could not reconnect\r\n\r\nError reconnecting to server (" +_serverHost +":" +_serverPort +").\r\n\r\nDetails: " + ObjectLibrary.buildCollapsedExceptionMessage( ex );
                     LoggingManager.info( ClientMonitor.class, errMsg, ex );
                     AbstractApp.surpriseExit( errMsg );
                  }
               } catch( IOException e ) {
                  final String errMsg = "Could not reconnect\r\n\r\nError reconnecting to server (" +_serverHost +":" +_serverPort +").\r\n\r\nDetails: " + ObjectLibrary.buildCollapsedExceptionMessage( ex );
                  LoggingManager.info( ClientMonitor.class, errMsg, ex );
                  AbstractApp.surpriseExit( errMsg );
               }
            }
         };
         thread.start();
      }
   }

   private void doLogonConnect( long timeout, boolean initialConnect ) throws AuthenticationException, NotConnectedException
   {
      try
      {
         logon( timeout );
         _logonErr = null; // connected; with no errs
      }
      catch( NotConnectedException ex )
      {
         processLogonError( ex );
         throw ex;
      }
      catch( AuthenticationException ex )
      {
         processLogonError( ex );
         throw ex;
      }
      // Status and the gate change only after a successful logon; a failure is recorded and
      // rethrown before this point.
      setConnectionStatus(true);
      LoggingManager.info( ClientMonitor.class, "Connected to server (" +_serverHost +":" +_serverPort +")." );
      if( initialConnect )
         _initialConnectionGate = false;
   }

   private void connectToServer( long timeout, boolean initialConnect ) throws IOException, AuthenticationException, NotConnectedException
   {
	   // The socket must exist before the thread starts, because run reads from it at once and
	   // would stop on NotConnectedException while the gate is set. The thread must also be
	   // running before logon, because it is what reads the logon reply.
	   doConnect( initialConnect );
	   if( initialConnect )
	   {
		   startThread();
	   }
	   doLogonConnect( timeout, initialConnect );
	}

   private void keepAlive() throws NotConnectedException
   {
      final ConnectionToServer conn = getConnection();
      // Queues a ping only after more than one heartbeat interval (5000 ms by default) with no
      // outgoing traffic.
      long diff = System.currentTimeMillis() - conn.getlastOutgoingTimestamp();
      if( diff > CommonProperties.getHeartbeatInterval() )
      {
         _transmitter.addUniqueForDispatching( new DispatchObject.Ping( conn ) );
      }
   }

   public void monitorConnection() throws IOException, Exception
   {
      while ( stillAlive() )
      {
         // The loop ends only by exception or shutdown. A closed or cleared connection throws,
         // which sends run into its reconnect logic.
         final ConnectionToServer conn = getConnection();
         if( conn.isClosed() )
            throw new IOException( "Connection to server is closed" );
   
         // Polls available() instead of blocking in readObject, so the loop can check stillAlive
         // and send heartbeats. It sleeps 10 ms between buffered objects and 200 ms when nothing
         // is waiting.
         int available = conn.available();
         while( available > 0 )
         {
            try
            {
               Object receivedObj = conn.readObject();
               _dispatcher.addForDispatching( new DispatchObject( conn, receivedObj ) );
            }
            catch( Exception e )
            {
               // hand the read error to a pending logon as its response
               if( _logonBridge != null )
                  _dispatcher.addForDispatching(
                     new DispatchObject( conn,
                        new Response.ExceptionResponse( _logonBridge.getReqNum(), e )
                     )
                  );
               throw e; // rethrow
            }
   
            keepAlive();
            try {
               Thread.currentThread().sleep( 10 );
            } catch( Exception ex ) { }
            available = conn.available();
         }
         keepAlive();
         try {
            Thread.currentThread().sleep( PAUSE_DELAY_MS );
         } catch( Exception ex ) { }
      }
   }

   private Thread reconnect() throws IOException
   {
      // The socket opens on the calling monitor thread, but logon runs on a helper thread because
      // the monitor thread has to return to monitorConnection to read the logon reply. If logon
      // fails, the connection is closed so that the read loop exits.
      doConnect( false );
      SafeThread thread = new SafeThread( "Reconnector" ) {
         public void safeRun() {
            try {
               doLogonConnect( LOGON_DELAY_MS /* 10 seconds */, false );
            } catch( Throwable t ) {
               LoggingManager.warn( ClientMonitor.class, "Unable to reconnect to the server", t );
               closeServerConnection();
            }
         }
      };
      thread.start();
      return thread;
   }

   public final void run()
   {
		Thread reconnectThread = null;
		try {
		   while ( stillAlive() )
		   {
		      try
		      {
		         if( !_initialConnectionGate ) {
		            // Waits up to 10 s for an earlier reconnect, then interrupts it and waits 5 s
		            // more, and proceeds even if it is still alive.
		            if( reconnectThread != null && reconnectThread.isAlive() ) {
		               reconnectThread.join( 10000 );
		               if( reconnectThread.isAlive() ) {
		                  LoggingManager.severe( ClientMonitor.class, "Previous reconnect thread is stuck, interrupting..." );
		                  reconnectThread.interrupt();
		                  reconnectThread.join( 5000 );
		                  if( reconnectThread.isAlive() )
		                     LoggingManager.severe( ClientMonitor.class, "Unable to interrupt previous reconnect thread. Ignoring and continuing." );
		               } 
		            }
		            reconnectThread = reconnect();		            
		         }
		         monitorConnection();
		      }
		      catch( AuthenticationException ae )
		      {
		         LoggingManager.warn( ClientMonitor.class, "Authentication Error with Server", ae );
		      }
		      catch (IOException ioe )
		      {
		         LoggingManager.info( ClientMonitor.class, "Error Communicating with Server", ioe );
		      } 
		      catch (Throwable t )
		      {
		         LoggingManager.severe( ClientMonitor.class, "Error in Client.Monitor", t );
		      }
		   
		      // Before the first logon succeeds, or after a logon error, the thread closes the
		      // connection and ends rather than retrying.
		      if( _initialConnectionGate || (_logonErr != null)) {
		         closeServerConnection();
		         return;
		      }
		      
		      if( stillAlive() )
		      {
						// Otherwise the connection is dropped and, after a 3 s pause, the next
						// iteration reconnects because the gate is now clear.
						closeServerConnection();
		         LoggingManager.warn( ClientMonitor.class, "Connection closed or not connected." );
		         LoggingManager.info( ClientMonitor.class,
		         	"Not connected to server. Waiting for "
		         	+RECONNECT_PAUSE_INTERVAL_SECS
		         	+" seconds until reconnect..." );
		         fluidSleep( RECONNECT_PAUSE_INTERVAL_SECS * 1000 );
		      }
		   }
		   
		   closeServerConnection();
		} finally {
			LoggingManager.info( ClientMonitor.class, "Exiting Client.Monitor." );
		}
   }
}
