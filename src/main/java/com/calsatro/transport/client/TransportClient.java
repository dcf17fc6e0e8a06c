/*
 * Contract for the client side of the transport: connect with an identification and a lobby
 * session, call server methods through a stub or a RemoteStatement, and follow activity and
 * connection status through listeners. Its main method is a runnable demo. It connects a
 * TransportClientImpl to a local test server, drives a test stub through void, response and
 * exception calls, and shuts the client down in a finally block.
 */
package com.calsatro.transport.client;

import com.calsatro.d20.common.live.lobby.GameLobbySession;
import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.ClientIdentification;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.transport.test.clienttoserver.TestClientToServerStub;
import com.calsatro.transport.test.clienttoserver.TestInterface;
import com.calsatro.transport.test.servertoclient.ServerBridge;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Level;

/**
 * Client end of the transport; TransportClientImpl connects over TCP.
 */
public interface TransportClient {
   public String getClientVersion();

   public ClientIdentification getClientID();

   public BridgeTable getBridgeTable();

   public void initiateServerConnection(Serializable clientID, GameLobbySession session, String serverHost, int serverPort, long timeout) throws IOException, AuthenticationException;

   public void initiateServerConnection(Serializable clientID, GameLobbySession session, long timeout) throws IOException, AuthenticationException;

   public void addActivityListener(ActivityListener listener);

   public void removeActivityListener(ActivityListener listener);

   public void addConnectionListener(ConnectionListener listener);

   public void removeConnectionListener(ConnectionListener listener);

   public void updateConnectionStatus(boolean connected);

   public boolean isConnected();

   public void shutdown();

   public ClientToServerStub accessStub();

   public Object invokeServerMethod(RemoteStatement statement) throws TransportException, InvocationTargetException;

   public Object invokeServerMethod(RemoteStatement statement, long timeOut) throws TransportException, InvocationTargetException;

   public Object invokeServerMethod(RemoteStatement statement, long timeOut, boolean zipRequest, boolean zipResponse) throws TransportException, InvocationTargetException;

   public static void main(String[] args) {
      TransportClient client = null;
      try {
         LoggingManager.initSysOutImpl(Level.DEBUG_INT);

         Object bridge = new ServerBridge();
         Class clientStubClass = TestClientToServerStub.class;
         client = new TransportClientImpl("TestVersion", bridge, clientStubClass);
         // Integer.getInteger reads the system property transport.test.port and falls back to 80
         // when the property is unset or not a number. The client ID is a plain string and the
         // lobby session is null.
         client.initiateServerConnection("sample tester Client", null, "127.0.0.1", Integer.getInteger("transport.test.port", 80), 30000);
         runTest(client);
         // sleep is a static method, so this pauses the calling thread for 5 seconds before
         // shutdown runs in finally.
         Thread.currentThread().sleep(5000);
      } catch (Throwable ex) {
         ex.printStackTrace(System.out);
      } finally {
         // client is still null only when the constructor threw, in which case there is nothing to
         // shut down.
         if (client != null)
            client.shutdown();
      }
      System.out.println("Exiting Client.main().");
   }

   /**
    * Makes the demo calls in a fixed order. Any failure other than the expected exception call
    * propagates to main, which prints its stack trace.
    */
   private static void runTest(TransportClient client) throws Throwable {
      LoggingManager.debug(TransportClient.class, "Waiting to connect...");
      // The cast holds only because main passed TestClientToServerStub as the stub class.
      TestInterface stub = (TestInterface) client.accessStub();

      Object obj = null;
      LoggingManager.debug(TransportClient.class, "About to send Void Request...");
      stub.voidMethod("Test Void Method call");

      LoggingManager.debug(TransportClient.class, "About to send response Request...");
      obj = stub.responseMethod("Test response Method call");
      LoggingManager.debug(TransportClient.class, "Received Response: " + obj.toString());

      try {
         LoggingManager.debug(TransportClient.class, "About to send exception Request...");
         // This call is meant to fail on the server side, so catching any Exception here counts as
         // success.
         stub.exceptionMethod("test method that throws call");
      } catch (Exception ex) {
         LoggingManager.debug(TransportClient.class, "Successfully caught remotely thrown exception");
      }

      try {
         // Five-second pause before the final call; an interruption is ignored.
         Thread.currentThread().sleep(5000);
      } catch (Exception e) {
      }

      LoggingManager.debug(TransportClient.class, "About to send exception Request...");
      obj = stub.responseMethod("response method call #2");
      LoggingManager.debug(TransportClient.class, "Received Response: " + obj.toString());
   }
}
