/*
 * Server-side stub for the servertoclient TestInterface, bound at construction to a
 * TransportServer and one client key. TransportServer.main hands this class to TransportServerImpl
 * as the server stub class. Each method wraps its name, parameter types and argument in a
 * RemoteStatement for the inherited invokeClientMethod. Only exceptionMethod treats an
 * InvocationTargetException as expected and rethrows its cause; the other methods log it as
 * severe.
 */
package com.calsatro.transport.test.servertoclient;

import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.transport.server.ServerToClientStub;
import com.calsatro.transport.server.TransportServer;
import com.lorbenix.common.logging.LoggingManager;

import java.lang.reflect.InvocationTargetException;

public class TestServerToClientStub extends ServerToClientStub implements TestInterface {

   public TestServerToClientStub(TransportServer server, ConnectionToClient.ClientKey clientKey){
      super(server, clientKey);
   }

   public void voidMethod(String msg) throws TransportException {
      try{
         invokeClientMethod(new RemoteStatement("voidMethod", new Class[]{String.class}, new Object[]{msg}));
      }catch(InvocationTargetException ite){
         LoggingManager.severe(TestServerToClientStub.class, "voidMethod threw an impossible exception", ite);
      }
   }

   public String responseMethod(String msg) throws TransportException {
      try{
         // A non-String reply fails this cast with ClassCastException.
         return (String)invokeClientMethod(new RemoteStatement("responseMethod", new Class[]{String.class}, new Object[]{msg}));
      }catch(InvocationTargetException ite){
         LoggingManager.severe(TestServerToClientStub.class, "responseMethod threw an impossible exception", ite);
      }
      // This line is reached only after a logged InvocationTargetException.
      return null;
   }

   public void exceptionMethod(String msg) throws TransportException, Exception {
      try{
         invokeClientMethod(new RemoteStatement("exceptionMethod", new Class[]{String.class}, new Object[]{msg}));
      }catch(InvocationTargetException ite){
         Throwable t = ite.getCause();
         // An Exception cause reaches the caller unwrapped. A non-Exception cause is logged and
         // swallowed, and the method returns normally.
         if(t instanceof Exception){
            throw (Exception)t;
         }
         LoggingManager.severe(TestServerToClientStub.class, "exceptionMethod threw an impossible exception", t);
      }
   }
   
}
