/*
 * Client-side stub for the clienttoserver TestInterface. Each method packs its own name, a
 * parameter type array and the argument into a RemoteStatement and passes it to the inherited
 * invokeServerMethod. An InvocationTargetException wraps a failure from the server's method. Only
 * exceptionMethod expects one and rethrows its cause, while the other two methods just log it as
 * severe.
 */
package com.calsatro.transport.test.clienttoserver;

import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.client.ClientToServerStub;
import com.calsatro.transport.client.TransportClient;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.lang.reflect.InvocationTargetException;

public class TestClientToServerStub extends ClientToServerStub implements TestInterface {

   public TestClientToServerStub(TransportClient client){
      super(client);
   }

   public void voidMethod(String msg) throws TransportException {
      try{
         invokeServerMethod(new RemoteStatement("voidMethod", new Class[]{String.class}, new Object[]{msg}));
      }catch(InvocationTargetException ite){
         LoggingManager.severe(TestClientToServerStub.class, "voidMethod threw an impossible exception", ite);
      }
   }

   public String responseMethod(String msg) throws TransportException {
      try{
         // The reply is cast to String, so a non-String result fails with ClassCastException.
         return (String)invokeServerMethod(new RemoteStatement("responseMethod", new Class[]{String.class}, new Object[]{msg}));
      }catch(InvocationTargetException ite){
         LoggingManager.severe(TestClientToServerStub.class, "responseMethod threw an impossible exception", ite);
      }
      // This line is reached only after a logged InvocationTargetException, so the caller gets
      // null instead of a reply.
      return null;
   }

   public void exceptionMethod(String msg) throws TransportException, Exception {
      try{
         invokeServerMethod(new RemoteStatement("exceptionMethod", new Class[]{String.class}, new Object[]{msg}));
      }catch(InvocationTargetException ite){
         Throwable t = ite.getCause();
         // An Exception cause is rethrown unwrapped. Any other Throwable, such as an Error, is
         // only logged, and the call returns normally.
         if(t instanceof Exception){
            throw (Exception)t;
         }
         LoggingManager.severe(TestClientToServerStub.class, "exceptionMethod threw an impossible exception", t);
      }
   }
   
}
