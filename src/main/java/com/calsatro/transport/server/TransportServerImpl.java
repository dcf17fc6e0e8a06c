/*
 * Runs the server end of the transport, wiring its accept, set-up, monitor, receive, dispatch and
 * send stages together and passing connection events to registered listeners. The constructor only
 * stores the collaborators; startup builds the stages, each handed the one built before it, and
 * shutdown takes them down in the same order. Between startup and shutdown the monitor is the
 * single source of connected clients, used to look up connections and stubs and to send calls that
 * await a response through the shared bridge table.
 */
package com.calsatro.transport.server;

import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.DispatchObject;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Level;

public class TransportServerImpl implements TransportServer {

   private Acceptor _acceptor;
   private Initializer _initializer;
   private ServerMonitor _monitor;
   private Receiver _receiver;
   private ServerDispatcher _dispatcher;
   private ServerTransmitter _transmitter;
   private BridgeTable _bridgeTable;
   private ClientAuthenticator _authenticator;
   private Object _localBridge;
   private Class _stubClass;
   private LinkedHashSet _connectionListeners;
   
   public TransportServerImpl(ClientAuthenticator authenticator, Object bridgeFromClient, Class stubClass){
      _authenticator = authenticator;
      _localBridge = bridgeFromClient;
      _stubClass = stubClass;
      // Created here rather than in startup so shutdown can always signal it, even if startup
      // never ran.
      _bridgeTable = new BridgeTable();
      _connectionListeners = new LinkedHashSet();
   }

   public final void startup(int port) throws IOException {
      // Construction order matters: each stage takes the one built on the line above, so the
      // transmitter must exist before the dispatcher and the acceptor, which starts taking
      // connections, comes last.
      _transmitter = new ServerTransmitter();
      _dispatcher = new ServerDispatcher(this, _authenticator, _localBridge, _transmitter, _bridgeTable);
      _receiver = new Receiver(_dispatcher);
      _monitor = new ServerMonitor(this, _receiver, _stubClass);
      _initializer = new Initializer(_monitor);
      _acceptor = new Acceptor(port, _initializer);
      
      LoggingManager.info(TransportServerImpl.class, "Server initialized.");
   }

   public final void shutdown(){
      // Stops the acceptor first so no new client arrives while later stages close. Each field is
      // nulled, so a second shutdown skips stages already stopped.
      if(_acceptor != null){
         _acceptor.shutdown();
         _acceptor = null;
      }
      if(_initializer != null){
         _initializer.shutdown();
         _initializer = null;
      }
      if(_monitor != null){
         _monitor.shutdown();
         _monitor = null;
      }
      if(_receiver != null){
         _receiver.shutdown();
         _receiver = null;
      }
      if(_dispatcher != null){
         _dispatcher.shutdown();
         _dispatcher = null;
      }
      if(_transmitter != null){
         _transmitter.shutdown();
         _transmitter = null;
      }
      // Wakes every caller still waiting in invokeClientMethod with no response instead of leaving
      // it blocked.
      _bridgeTable.signalAll();
      
      LoggingManager.info(TransportServerImpl.class, "Server shutdown.");
   }
   
   /**
    * Needs startup to have run; _monitor is null before it and after shutdown.
    */
   public List getClientKeys(){
      return _monitor.getAllClientKeys();
   }
   
   public ConnectionToClient accessConnectionForClient(ConnectionToClient.ClientKey clientKey) throws NotConnectedException {
      ConnectionToClient cCon = _monitor.getClient(clientKey);
      if(cCon != null){
         return cCon;
      }
      throw new NotConnectedException("Specified Client is not connected: "+clientKey.toString());
   }
   
   /**
    * Activity listeners live on the monitor, so they can only be added while it exists; before
    * startup or after shutdown this throws IllegalStateException.
    */
   public void addActivityListener(ActivityListener listener){
      if(_monitor != null){
         _monitor.addActivityListener(listener);
      }else{
         throw new IllegalStateException("TransportServer not started.");
      }
   }
   
   public void removeActivityListener(ActivityListener listener){
      if(_monitor != null){
         _monitor.removeActivityListener(listener);
      }else{
         throw new IllegalStateException("TransportServer not started.");
      }
   }
   
   public void addConnectionListener(ConnectionListener listener){
      // The set is locked here and while listeners are notified, so adding or removing cannot
      // change it mid-iteration. A duplicate listener is kept once.
      synchronized(_connectionListeners){
         _connectionListeners.add(listener);
      }
   }
   
   public void removeConnectionListener(ConnectionListener listener){
      synchronized(_connectionListeners){
         _connectionListeners.remove(listener);
      }
   }
   
   public void clientConnected(ConnectionToClient.ClientKey clientKey){
      // The emptiness check runs outside the lock as a cheap skip. Listeners are told in the order
      // they were added, and a Throwable from one is logged and swallowed so the rest are still
      // told and the caller never sees it.
      if(!_connectionListeners.isEmpty()){
         synchronized(_connectionListeners){
            Iterator iter = _connectionListeners.iterator();
            while(iter.hasNext()){
               ConnectionListener listener = (ConnectionListener)iter.next();
               try{
                  listener.clientConnected(clientKey);
               }catch(Throwable t){
                  LoggingManager.warn(TransportServerImpl.class, "Error propagating ConnectionListener event.", t);
               }
            }
         }
      }
   }
   
   public void clientAuthenticated(ConnectionToClient.ClientKey clientKey){
      // Same locking and failure handling as clientConnected.
      if(!_connectionListeners.isEmpty()){
         synchronized(_connectionListeners){
            Iterator iter = _connectionListeners.iterator();
            while(iter.hasNext()){
               ConnectionListener listener = (ConnectionListener)iter.next();
               try{
                  listener.clientAuthenticated(clientKey);
               }catch(Throwable t){
                  LoggingManager.warn(TransportServerImpl.class, "Error propagating ConnectionListener event.", t);
               }
            }
         }
      }
   }
   
   public void clientFailedAuthentication(ConnectionToClient.ClientKey clientKey, AuthenticationException reason){
      // Same locking and failure handling as clientConnected; the reason is passed to every
      // listener unchanged.
      if(!_connectionListeners.isEmpty()){
         synchronized(_connectionListeners){
            Iterator iter = _connectionListeners.iterator();
            while(iter.hasNext()){
               ConnectionListener listener = (ConnectionListener)iter.next();
               try{
                  listener.clientFailedAuthentication(clientKey, reason);
               }catch(Throwable t){
                  LoggingManager.warn(TransportServerImpl.class, "Error propagating ConnectionListener event.", t);
               }
            }
         }
      }
   }
   
   public void clientDisconnected(ConnectionToClient.ClientKey clientKey){
      // Same locking and failure handling as clientConnected.
      if(!_connectionListeners.isEmpty()){
         synchronized(_connectionListeners){
            Iterator iter = _connectionListeners.iterator();
            while(iter.hasNext()){
               ConnectionListener listener = (ConnectionListener)iter.next();
               try{
                  listener.clientDisconnected(clientKey);
               }catch(Throwable t){
                  LoggingManager.warn(TransportServerImpl.class, "Error propagating ConnectionListener event.", t);
               }
            }
         }
      }
   }

   /**
    * Throws NotConnectedException through accessConnectionForClient when the key has no live
    * connection.
    */
   public ServerToClientStub accessStubForClient(ConnectionToClient.ClientKey clientKey) throws NotConnectedException {
      return accessConnectionForClient(clientKey).accessStub();
   }

   /**
    * Uses a time-out of 20000 (20*1000) and leaves request and response unzipped.
    */
   public final Object invokeClientMethod(ConnectionToClient.ClientKey clientKey, RemoteStatement statement) throws TransportException, InvocationTargetException{
      return invokeClientMethod(clientKey, statement, 20*1000, false, false);
   }
   
   public final Object invokeClientMethod(ConnectionToClient.ClientKey clientKey, RemoteStatement statement, long timeOut) throws TransportException, InvocationTargetException{
      return invokeClientMethod(clientKey, statement, timeOut, false, false);
   }
   
   public final Object invokeClientMethod(ConnectionToClient.ClientKey clientKey, RemoteStatement statement, long timeOut, boolean zipRequest, boolean zipResponse) throws TransportException, InvocationTargetException{
      // The connection is looked up before anything is sent, so an unknown or disconnected key
      // fails fast with NotConnectedException.
      ConnectionToClient cCon = _monitor.getClient(clientKey);
      if(cCon == null){
         throw new NotConnectedException("Specified Client is not connected: "+clientKey.toString());
      }
      
      // The level is checked once so both debug lines agree and their message strings are only
      // built when debug logging is on.
      boolean isDebug = LoggingManager.isLoggingEnabled(TransportServerImpl.class, Level.DEBUG_INT);
      if(isDebug){LoggingManager.debug(TransportServerImpl.class, "###: Invoking client method '"+statement.getMethodName()+"' on client: "+cCon.toString());}
      // Uses the bridge table and transmitter set up in startup; the result is whatever the
      // client's method returned, and a failure in that method surfaces as
      // InvocationTargetException.
      Object obj = DispatchObject.invokeMethod(_bridgeTable, _transmitter, cCon, statement, timeOut, zipRequest, zipResponse);
      if(isDebug){LoggingManager.debug(TransportServerImpl.class, "###: Done invoking client method '"+statement.getMethodName()+"' on client: "+cCon.toString());}
      return obj;
   }
}
