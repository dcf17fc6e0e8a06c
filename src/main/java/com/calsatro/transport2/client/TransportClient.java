package com.calsatro.transport2.client;

import com.calsatro.transport2.common.BridgeConfig;
import com.calsatro.transport2.common.BridgeTable;
import com.calsatro.transport2.common.DispatchObject;
import com.calsatro.transport2.common.RemoteStatement;
import com.calsatro.transport2.common.activity.ActivityListener;
import com.calsatro.transport2.common.exceptions.ConnectionException;
import com.calsatro.transport2.common.exceptions.NotConnectedException;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport2.common.handshake.ClientIdentification;
import com.calsatro.transport2.common.handshake.Credentials;

import java.lang.reflect.InvocationTargetException;
import java.security.PublicKey;
import java.util.HashSet;

import javolution.util.FastComparator;
import javolution.util.FastMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Owns the client's connection machinery and the remote calls made over it.
 * initiateServerConnection must run first: it creates the transmitter, dispatcher and monitor and
 * connects, after which logon, invokeServerMethod and the activity-listener methods work through
 * the monitor. Each remote call takes a connection from the monitor and passes the statement, the
 * shared BridgeTable and the current master secret to DispatchObject.invokeMethod.
 * loggoffAndShutdown sends a logoff, then stops and drops the three components and resets the
 * identity to the configured credentials.
 */
public class TransportClient {

   private final static Log logger = LogFactory.getLog(TransportClient.class);

   /**
    * Volatile, so the null written by shutdown is seen by threads that check isConnected or make
    * calls. The other component fields are plain.
    */
   private volatile ClientMonitor _monitor;
   private ClientDispatcher _dispatcher;
   private ClientTransmitter _transmitter;

   /**
    * The map serves as an identity set: every listener maps to this one marker. Adding the same
    * instance twice keeps one entry, while two distinct listeners that are equal are both kept.
    */
   private static final Object MAP_TO_SET_VAL = new Object();
   private FastMap<ConnectionListener, Object> _connectionListeners;

   private BridgeTable _bridgeTable;

   private ClientIdentification _clientID;

   private ClientConfig _config;

   /**
    * Create a client using the given configuration.
    */
   public TransportClient(ClientConfig config) {
      _config = config;

      // Hands the stub a ServerInvoker bound to this client, so calls made on the stub come back
      // into invokeServerMethod, logon and logoff here.
      _config.getServerStub().setInvoker(new ServerInvoker(this));

      /* 4096 should allow for 4096 simultaneous method calls */
      _bridgeTable = new BridgeTable((short) 4096);

      // Shared mode lets the map be read and changed from several threads at once.
      _connectionListeners = new FastMap<ConnectionListener, Object>(16).setShared(true).setKeyComparator(FastComparator.IDENTITY);

      _clientID = new ClientIdentification();

      // Configured credentials are optional. Without them the identity carries none until logon
      // supplies some.
      Credentials creds = null;
      if ((creds = config.getCredentials()) != null) {
         _clientID.setCredentials(creds);
      }
   }

   public String getClientVersion() {
      return _config.getVersion();
   }

   protected ClientIdentification getClientID() {
      return _clientID;
   }

   /**
    * @return Return the public key to be used in encrypting credentials when performing
    * handshakes with the server.
    */
   protected PublicKey getServerPublicKey() {
      return _config.getServerPublicKey();
   }

   protected final BridgeTable getBridgeTable() {
      return _bridgeTable;
   }


   public final void initiateServerConnection() throws TransportException {
      try {
         ServerLocator locator = _config.getServerLocator();
         ServerLocator.ServerLocation serverLoc = locator.locateServer();
         _transmitter = new ClientTransmitter();

         /* Capture callback and login handling now. */
         HashSet<BridgeConfig> bridgeSet = new HashSet<BridgeConfig>();

         // Only one bridge is registered: the configured callback interface and object, under the
         // role ROLE_ANONYMOUS.
         bridgeSet.add(new BridgeConfig("ROLE_ANONYMOUS", _config.getServerCallbackInterface(), _config.getServerCallbackBridge()));

         _dispatcher = new ClientDispatcher(this, bridgeSet, _transmitter, _bridgeTable, _config);

         /* 
          * Create ClientMonitor while passing
          * the host and create connections to
          * server.
          */
         _monitor = new ClientMonitor(this, serverLoc.getHost(), serverLoc.getPort(), _dispatcher, _transmitter);
         /* 
          * Initiate the connection
          */
         _monitor.initialConnect(null);

      } catch (ConnectionException ce) {
         // Only these two exception kinds trigger cleanup before the rethrow. The logoff step
         // swallows its own errors, so the caller still sees the original exception.
         loggoffAndShutdown();
         throw ce;
      } catch (RuntimeException re) {
         loggoffAndShutdown();
         throw re;
      }
   }

   Object logon(Credentials creds) throws TransportException {
      return logon(creds, null);
   }

   /**
    * The new credentials are stored before the connection check, so they are kept even when
    * NotConnectedException is thrown.
    */
   Object logon(Credentials creds, Object extraRequestData) throws TransportException {
      _clientID.setCredentials(creds);
      Object retObj = null;

      // There are three cases. If connected, the monitor logs on again over the live link. If a
      // monitor exists but is down, a fresh initialConnect carries extraRequestData. If there is
      // no monitor, initiateServerConnection has not run or shutdown has cleared it.
      if (isConnected()) {
         /*
          * Always try to logon again to test if the server is really there.
          */
         retObj = _monitor.logon(false, extraRequestData);
      } else if (_monitor != null) {
         retObj = _monitor.initialConnect(extraRequestData);
      } else {
         throw new NotConnectedException("Not connected to the Server");
      }
      return retObj;
   }

   Object logon(String cookie) throws TransportException {
      return logon(cookie, null);
   }

   /**
    * Same three-way choice as the credentials overload, with the cookie stored as the credentials.
    */
   Object logon(String cookie, Object extraRequestData) throws TransportException {
      _clientID.setCredentials(cookie);
      Object retObj = null;

      if (isConnected()) {
         retObj = _monitor.logon(false, extraRequestData);
      } else if (_monitor != null) {
         retObj = _monitor.initialConnect(extraRequestData);
      } else {
         throw new NotConnectedException("Not connected to the Server");
      }
      return retObj;
   }

   /**
    * Add an ActivityListener that will be notified about activity on the connection.
    */
   public void addActivityListener(ActivityListener listener) {
      // Activity listeners live on the monitor. They can only be added after
      // initiateServerConnection, and shutdown drops them along with the monitor.
      if (_monitor != null) {
         _monitor.addActivityListener(listener);
      } else {
         throw new IllegalStateException("TransportClient uninitialized");
      }
   }

   public void removeActivityListener(ActivityListener listener) {
      if (_monitor != null) {
         _monitor.removeActivityListener(listener);
      } else {
         throw new IllegalStateException("TransportClient uninitialized");
      }
   }

   /**
    * Add a ConnectionListener that will be notified about changes in the connection status.
    */
   public void addConnectionListener(ConnectionListener listener) {
      // Connection listeners are kept by this class, so they can be added before connecting and
      // stay registered across shutdown.
      _connectionListeners.put(listener, MAP_TO_SET_VAL);
   }

   public void removeConnectionListener(ConnectionListener listener) {
      _connectionListeners.remove(listener);
   }

   protected void updateConnectionStatus(boolean connected) {
      if (!_connectionListeners.isEmpty()) {
         // head and tail are sentinel entries. The walk starts at the entry after head and stops
         // on reaching tail, so each listener is called once.
         FastMap.Entry<ConnectionListener, Object> e = _connectionListeners.head();
         FastMap.Entry<ConnectionListener, Object> end = _connectionListeners.tail();
         while ((e = e.getNext()) != end) {
            final ConnectionListener listener = e.getKey();
            try {
               listener.updateConnectionStatus(connected);
            } catch (Throwable t) {
               logger.warn("Error propagating ConnectionListener event.", t);
            }

         }
      }
   }

   /**
    * Same walk as updateConnectionStatus, calling sessionInvalidated instead.
    */
   protected void notifySessionInvalidated() {
      if (!_connectionListeners.isEmpty()) {
         FastMap.Entry<ConnectionListener, Object> e = _connectionListeners.head();
         FastMap.Entry<ConnectionListener, Object> end = _connectionListeners.tail();
         while ((e = e.getNext()) != end) {
            final ConnectionListener listener = e.getKey();
            try {
               listener.sessionInvalidated();
            } catch (Throwable t) {
               logger.warn("Error propagating ConnectionListener event.", t);
            }

         }
      }
   }

   public boolean isConnected() {
      return ((_monitor != null) && (_monitor.isConnected()));
   }

   public final void loggoffAndShutdown() {
      logoff();
      shutdown();
   }

   final void logoff() {
      try {
         // Any failure in this block, including having no monitor, is caught by the outer catch,
         // so logoff never throws to its caller.
         final ConnectionToServer sCon = _monitor.getConnection(0);
         final DispatchObject.Logoff logoff = new DispatchObject.Logoff(sCon);
         final Object notifier = ClientTransmitter.registerNotifier(logoff);
         // The Logoff object is queued while this thread holds the notifier's lock, so a notify
         // from a thread that must take that lock cannot arrive before wait starts. The wait has
         // no time limit.
         synchronized (notifier) {
            _transmitter.addForDispatching(logoff);

            try {
               notifier.wait();
            } catch (Exception wt) {
            }
         }
         Thread.sleep(150);
      } catch (Throwable t) {
      }
   }

   final void shutdown() {

      // A fresh identity drops whatever logon stored and keeps only the configured credentials, as
      // the constructor does.
      _clientID = new ClientIdentification();

      Credentials creds = null;
      if ((creds = _config.getCredentials()) != null) {
         _clientID.setCredentials(creds);
      }

      // Components stop in the order monitor, dispatcher, transmitter. Each field is nulled, so
      // later calls find the client unconnected and a repeated shutdown skips them.
      if (_monitor != null) {
         _monitor.shutdown();
         _monitor = null;
      }

      if (_dispatcher != null) {
         _dispatcher.shutdown();
         _dispatcher = null;
      }

      if (_transmitter != null) {
         _transmitter.shutdown();
         _transmitter = null;
      }

      _bridgeTable.signalAll();

      logger.info("Client shutdown.");
   }

   public final BaseServerStub accessServerStub() {
      return _config.getServerStub();
   }

   /**
    * Default path: a 20000 ms timeout, the configured default security and no compression in
    * either direction.
    */
   protected final Object invokeServerMethod(RemoteStatement statement) throws TransportException, InvocationTargetException {
      // default statement timeout
      return invokeServerMethod(statement, 20000L, _config.getDefaultMethodSecurity(), false, false);
   }

   protected final Object invokeServerMethod(RemoteStatement statement, boolean secure) throws TransportException, InvocationTargetException {
      // default statement timeout
      return invokeServerMethod(statement, 20000L, secure, false, false);
   }

   protected final Object invokeServerMethod(RemoteStatement statement, long timeOut) throws TransportException, InvocationTargetException {
      return invokeServerMethod(statement, timeOut, _config.getDefaultMethodSecurity(), false, false);
   }

   protected final Object invokeServerMethod(RemoteStatement statement, long timeOut, boolean secure, boolean zipRequest, boolean zipResponse) throws TransportException, InvocationTargetException {

      if (_monitor == null) {
         throw new NotConnectedException("Not connected to the Server");
      }

      long start = System.currentTimeMillis();
      ConnectionToServer sCon = _monitor.getConnection(timeOut);

      // Time spent waiting for a connection comes out of the caller's budget, but the call always
      // keeps at least 2000 ms. With timeOut 20000 and a 500 ms wait, the call gets 19500. With a
      // 19000 ms wait, the remaining 1000 is raised to 2000.
      timeOut -= (System.currentTimeMillis() - start);
      timeOut = Math.max(2000L, timeOut);

      // The secret is read on each call from the current identity object, which shutdown replaces.
      int[] masterSecret = _clientID.getMasterSecret();
      return DispatchObject.invokeMethod(_bridgeTable, _transmitter, sCon, statement, timeOut, secure, masterSecret, zipRequest, zipResponse);
   }
}
