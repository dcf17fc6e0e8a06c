/*
 * Wraps one message bound to or from a Connection and tags it with a type code picked from its
 * payload's runtime class; the Ping and Logoff subclasses carry no payload and get fixed codes.
 * invokeMethod builds a remote-call message from a bridge taken from a BridgeTable and queues it
 * on a transmitter. When a positive timeout is given it also waits on that bridge for the reply,
 * then returns the result or rethrows the remote exception. On every exit it frees the bridge, and
 * on the waiting path it closes the connection's synchronous-call count.
 */
package com.calsatro.transport;

import com.calsatro.transport.activity.ActivityMonitor;
import com.calsatro.transport.exceptions.LocalException;
import com.calsatro.transport.exceptions.TransportException;

import java.lang.reflect.InvocationTargetException;

import org.jdom.Element;

import wox.serial.SimpleReader;

public class DispatchObject {
   /**
    * Codes returned by getObjectType; UNKNOWN covers a null payload and any class not matched
    * below.
    */
   public static final int UNKNOWN    = 0;
   public static final int REQUEST    = 1;
   public static final int RESPONSE   = 2;
   public static final int PING       = 3;
   public static final int CLIENT_ID  = 4;
   public static final int LOGOFF     = 5;

   private Connection _con;
   private Object _obj;
   private int _type;

   /**
    * Used only by Ping: no payload, type PING.
    */
   private DispatchObject(Connection con)
   {
      this._con = con;
      this._obj = null;
      this._type = PING;
   }

   /**
    * Used only by Logoff; the boolean is never read and only sets this signature apart from the
    * Ping constructor.
    */
   private DispatchObject(Connection con, boolean logoff)
   {
      this._con = con;
      this._obj = null;
      this._type = LOGOFF;
   }

   public static class Ping extends DispatchObject {
      public Ping(Connection con)
      {
         super(con);
      }

      /**
       * Any two Ping instances are equal, whatever their connections.
       */
      public boolean equals(Object obj)
      {
         return (obj instanceof Ping);
      }
   }

   public static class Logoff extends DispatchObject {
      public Logoff(Connection con)
      {
         super(con, true);
      }

      /**
       * Any two Logoff instances are equal, whatever their connections.
       */
      public boolean equals(Object obj)
      {
         return (obj instanceof Logoff);
      }
   }

   /**
    * 
    * @param con Connection where this object had originated.
    * @param obj Either a Java object or an XMLTree serialized object.
    */
   public DispatchObject(Connection con, Object obj)
   {
      this._con = con;
      this._obj = obj;
      boolean USE_WOX = false;
      if( USE_WOX )
      {
	      if( obj instanceof Element )
	      {
	         SimpleReader reader = new SimpleReader();
	         Object o = reader.read( (Element) obj );
	         if( o instanceof Request )
	            this._type = REQUEST;
	         else if( o instanceof Response )
	         {
	            this._type = RESPONSE;
	            this._obj = o;
	         }
	         else if( o instanceof ClientIdentification )
	            this._type = CLIENT_ID;
	         else
	            this._type = UNKNOWN;
	      }
	      else
	      {
	         if( this._obj instanceof Request )
	            this._type = REQUEST;
	         else if( this._obj instanceof Response )
	            this._type = RESPONSE;
	         else if( this._obj instanceof ClientIdentification )
	            this._type = CLIENT_ID;
	         else
	            this._type = UNKNOWN;
	      }
      }
      else
      {
    	  // Checked in order Request, Response, ClientIdentification, so an object of more than
    	  // one of these types takes the first match.
    	  if( this._obj instanceof Request )
	            this._type = REQUEST;
	         else if( this._obj instanceof Response )
	            this._type = RESPONSE;
	         else if( this._obj instanceof ClientIdentification )
	            this._type = CLIENT_ID;
	         else
	            this._type = UNKNOWN;
      }
   }

   public Connection getConnection()
   {
      return this._con;
   }

   public Object getObject()
   {
      return this._obj;
   }

   public int getObjectType()
   {
      return this._type;
   }

   /**
    * Sends statement as a Request on con and returns the remote result, or null when timeOut is
    * zero or negative. The other null cases are a timeout on the marked request and a Response of
    * neither subclass below.
    */
   public static Object invokeMethod( BridgeTable bridgeTable, AbstractTransmitter transmitter,
      Connection con, RemoteStatement statement, long timeOut, boolean zipRequest, boolean zipResponse )
   throws TransportException, InvocationTargetException
   {
      ActivityMonitor activityMonitor = con.getActivityMonitor();
	   RemoteInvocationBridge bridge = bridgeTable.getAvailableBridge();
      // A positive timeout selects the blocking path; zero or less makes this a send-only call.
      boolean synchronous = (timeOut > 0);
      try
      {
         Request request = new Request( bridge.getReqNum(), statement, synchronous,
            zipRequest, zipResponse );

         DispatchObject dobj = new DispatchObject( con, request );
         // Queued before any wait starts, so the reply can only come back after dispatch has been
         // requested.
         transmitter.addForDispatching( dobj );

         if( !synchronous ) {
	         return null;
         }

         // Counted only on the blocking path, matching the conditional decrement in the finally
         // block.
         activityMonitor.startSynchronousMethodCall();
         Response response = bridge.waitForResponse(timeOut);
         // A null response means the wait ran out. A request whose text contains the marker string
         // returns null quietly; every other request throws LocalException.
         if( response == null )
         {
            if( !request.toString().contains("fetchCryptPacket"))
               throw new LocalException( "Timed-out waiting on response for request: " +
                  request.toString() );
            return null;
         }

         if( response instanceof Response.ObjectResponse )
         {
            try {
               // Any exception while extracting the result object is wrapped in LocalException
               // with the response text.
               return ((Response.ObjectResponse) response).getResponseObject();
            } catch( Exception ex ) {
               throw new LocalException( "Unable to unzip response object: " +
                  response.toString(), ex );
            }
         }
         else if( response instanceof Response.ExceptionResponse )
         {
            Exception ex = ((Response.ExceptionResponse) response).getExceptionObject();
            // A remote InvocationTargetException with a RuntimeException cause is unwrapped, so
            // the caller sees that unchecked exception directly; other causes keep the wrapper.
            if( ex instanceof InvocationTargetException )
            {
               Throwable cause = ex.getCause();
               if( cause instanceof RuntimeException ) {
                  throw (RuntimeException) cause;
               } 
               throw (InvocationTargetException) ex;
            } 
            else if( ex instanceof TransportException )
            {
               throw (TransportException) ex;
            }
            else
            {
               // Remote exceptions that are neither invocation nor transport failures are wrapped
               // instead of rethrown as is.
               throw new LocalException( "Unhandled Exception type", ex );
            }
         }
         return null;
      }
      finally
      {
         // Runs on every exit, including the early send-only return and thrown exceptions, so each
         // call gives back the bridge it took.
         bridgeTable.remove( bridge );
         if( synchronous )
            activityMonitor.stopSynchronousMethodCall();
      }
   }
}
