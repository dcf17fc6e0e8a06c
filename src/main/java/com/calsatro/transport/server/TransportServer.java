package com.calsatro.transport.server;

import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.transport.test.servertoclient.TestServerToClientStub;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Server end of the transport: TransportServerImpl serves over TCP, holding the local bridge that
 * client calls are dispatched to and forwarding connection events to ConnectionListeners.
 */
public interface TransportServer {

   public void startup(int port) throws IOException;

   /**
    * Starts serving on the port for the given game session. The session ID would name the game on
    * the socket.io relay, which is not active, so only the TCP server is started.
    */
   public default void startup(int port, String sessionId) throws IOException {
      startup(port);
   }

   public void shutdown();

   public List getClientKeys();

   public ConnectionToClient accessConnectionForClient(ConnectionToClient.ClientKey clientKey) throws NotConnectedException;

   public void addActivityListener(ActivityListener listener);

   public void removeActivityListener(ActivityListener listener);

   public void addConnectionListener(ConnectionListener listener);

   public void removeConnectionListener(ConnectionListener listener);

   public ServerToClientStub accessStubForClient(ConnectionToClient.ClientKey clientKey) throws NotConnectedException;

   public Object invokeClientMethod(ConnectionToClient.ClientKey clientKey, RemoteStatement statement) throws TransportException, InvocationTargetException;

   public Object invokeClientMethod(ConnectionToClient.ClientKey clientKey, RemoteStatement statement, long timeOut) throws TransportException, InvocationTargetException;

   public Object invokeClientMethod(ConnectionToClient.ClientKey clientKey, RemoteStatement statement, long timeOut, boolean zipRequest, boolean zipResponse) throws TransportException, InvocationTargetException;

   public void clientConnected(ConnectionToClient.ClientKey clientKey);

   public void clientAuthenticated(ConnectionToClient.ClientKey clientKey);

   public void clientFailedAuthentication(ConnectionToClient.ClientKey clientKey, AuthenticationException reason);

   public void clientDisconnected(ConnectionToClient.ClientKey clientKey);

   /**
    * Demo run: serves on port 80 (or -Dtransport.test.port) for 60*1000 = 60000 ms, then shuts down. The finally block also
    * shuts down when startup throws.
    */
   public static void main(String[] args){
      TransportServer server = null;
      try{
         LoggingManager.initSysOutImpl(Level.DEBUG_INT);
         
         Object bridge = new com.calsatro.transport.test.clienttoserver.ClientToServerBridge();
         Class serverStubClass = TestServerToClientStub.class;
         ClientAuthenticator auth = new ClientAuthenticator(){

            // A clientID starting with "GLAV" (case-insensitive) is rejected. A non-String
            // clientID fails the cast with ClassCastException.
            public void authenticateClient(String hostAddress, int port, Serializable clientID) throws AuthenticationException {
               String clientIDStr = (String)clientID;
               if(clientIDStr.toUpperCase().startsWith("GLAV")){
                  throw new AuthenticationException("Username GLAV is reserved");
               }
            }
            
         };
         
         server = new TransportServerImpl(auth, bridge, serverStubClass);
         server.startup(Integer.getInteger("transport.test.port", 80));
         
         Thread.currentThread();
         Thread.sleep(60*1000);
      }catch(Exception ex){
         ex.printStackTrace();
      }finally{
         if(server != null){
            server.shutdown();
         }
      }
      
      LoggingManager.info(TransportServer.class, "Exiting Server.main()");
   }
}
