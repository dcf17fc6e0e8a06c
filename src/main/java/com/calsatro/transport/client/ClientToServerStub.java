/*
 * Gives subclasses three protected overloads that forward a RemoteStatement to the TransportClient
 * fixed at construction and return its result. Every overload times the call and logs the elapsed
 * milliseconds at trace level.
 */
package com.calsatro.transport.client;

import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.exceptions.TransportException;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * The client-to-server inter-receptor.  This would house all statements that
 * initiate calls to the server.
 */
public class ClientToServerStub {

   private static final Logger lg = Logger.getLogger(ClientToServerStub.class);
   private final TransportClient _client;

   public ClientToServerStub(TransportClient client) {
      _client = client;
   }

   /**
    * The client's result or exception passes through unchanged, and the finally block logs the
    * timing even when the call throws.
    */
   protected final Object invokeServerMethod(RemoteStatement statement) throws TransportException, InvocationTargetException {
      final long time = System.currentTimeMillis();
      try {
         return _client.invokeServerMethod(statement);
      } finally {
         // Checking the trace level first skips building the message string when tracing is off.
         if (lg.isTraceEnabled())
            lg.trace("invokeServerMethod: " + statement + " in " + (System.currentTimeMillis() - time) + "ms");
      }
   }

   /**
    * The timeOut value goes straight to the client, so its unit and meaning are whatever the
    * client defines.
    */
   protected final Object invokeServerMethod(RemoteStatement statement, long timeOut) throws TransportException, InvocationTargetException {
      final long time = System.currentTimeMillis();
      try {
         return _client.invokeServerMethod(statement, timeOut);
      } finally {
         if (lg.isTraceEnabled())
            lg.trace("invokeServerMethod: " + statement + " in " + (System.currentTimeMillis() - time) + "ms");
      }
   }

   /**
    * The zipRequest and zipResponse flags also pass to the client untouched.
    */
   protected final Object invokeServerMethod(RemoteStatement statement, long timeOut, boolean zipRequest, boolean zipResponse) throws TransportException, InvocationTargetException {
      final long time = System.currentTimeMillis();
      try {
         return _client.invokeServerMethod(statement, timeOut, zipRequest, zipResponse);
      } finally {
         if (lg.isTraceEnabled())
            lg.trace("invokeServerMethod: " + statement + " in " + (System.currentTimeMillis() - time) + "ms");
      }
   }
}
