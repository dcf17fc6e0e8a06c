/*
 * Sends queued DispatchObjects over their Connection using a ThreadedQueue worker pool;
 * AbstractDispatcher hands it outgoing responses through addForDispatching. dispatch drops any
 * message without a connection, then sends requests and responses through transmitObject, which
 * writes the object to the Connection and closes the connection on any Throwable. Other message
 * types are only logged.
 */
package com.calsatro.transport;

import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.threadedqueue.ThreadedQueue;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.jdom.Element;

import wox.serial.ObjectWriter;
import wox.serial.SimpleWriter;

public abstract class AbstractTransmitter extends ThreadedQueue
{
   private String _name;

   protected AbstractTransmitter(String name, int maxPoolSize, int persistentPoolSize)
   {
      super(name, maxPoolSize, persistentPoolSize);
      _name = name;

      setWaitTime( Long.MAX_VALUE );
      setTimeOut( 6 );
   }

   protected void handleThreadException( Throwable t )
   {
      LoggingManager.warn( AbstractTransmitter.class, "Uncaught Throwable in " + _name, t );
   }

   public final void shutdown()
   {
      try
      {
         super.terminate();
         LoggingManager.info(AbstractTransmitter.class, _name + " shutdown.");
      }
      catch (Exception ex)
      {
         LoggingManager.warn( AbstractTransmitter.class, "Error shutting down "+_name, ex);
      }
   }

   /**
    * USE_WOX is a local set to false, so the message is written directly through writeObject in
    * the else branch below.
    */
   protected void transmitObject( Connection con, Serializable msg)
   {
      boolean USE_WOX = false;
      
      // When USE_WOX is set, ClientIdentification is written as is and every other message is
      // first turned into a JDOM Element by the wox writer, the form that
      // AbstractDispatcher.dispatch reads back.
      if(USE_WOX){
         System.out.println(">>> CON "+con.getClass().toString()+" <<<>>> msg "+msg.getClass().toString());
         SimpleWriter writer = new SimpleWriter( ); 
         try
         {
            if(msg instanceof ClientIdentification)
            { 
               con.writeObject( msg ); 
            } 
            else
             { 
                System.out.println(">>> transmitting with wox. "+msg.getClass().toString());
                try
                { 
                    System.out.println("processing "+msg.toString());
                    Element out = ((ObjectWriter)writer).write(msg);
                    System.out.println("processing "+out.toString());
                    if(out != null)
                       con.writeObject(out);
                }
                catch(Exception e)
                { 
                } 
             }
         } catch ( Throwable t ) 
         {
            LoggingManager.warn( AbstractTransmitter.class, "Error Sending message. Closing Connection.", t );
            con.close(); 
         }
   } else { 
         try
         {
            // Any Throwable from the write, including runtime errors, is logged and the connection
            // is closed.
            con.writeObject( msg );
         } catch ( Throwable t ) 
         {
            LoggingManager.warn( AbstractTransmitter.class, "Error Sending message. Closing Connection.", t );
            con.close(); 
         }
      }
   }

   private void sendRequest(Connection con, Request request)
   {
      if( LoggingManager.isLoggingEnabled( AbstractTransmitter.class, Level.DEBUG_INT ) )
         LoggingManager.debug( AbstractTransmitter.class, "Sending request: " + request.toString() );

         // With a null connection the request is not sent.
         if( con!=null ) {

         transmitObject( con, request );

         } else { 

            System.out.println(Thread.currentThread().getStackTrace());

         }
   }

   private void sendResponse (Connection cCon, Response response )
   {
      if( LoggingManager.isLoggingEnabled( AbstractTransmitter.class, Level.DEBUG_INT ) )
         LoggingManager.debug(AbstractTransmitter.class, "Sending response: " + response.toString());


      transmitObject( cCon, response );
   }

   private void handleUnknown(Object unknown)
   {
      LoggingManager.warn( AbstractTransmitter.class, "Cannot Send Unknown message type: " + unknown.toString() );
   }

   /**
    * The queued object must be a DispatchObject, or the cast throws ClassCastException, which
    * reaches the queue's handleThreadException.
    */
   protected void dispatch(Object obj)
   {
      DispatchObject dObj = (DispatchObject) obj;
      Connection cCon = dObj.getConnection();

      Object transmitObj = dObj.getObject();
      if(cCon==null) {
         // The new Throwable is passed only to record the caller's stack in the warning; the
         // message is then dropped.
         LoggingManager.warn( AbstractTransmitter.class, "Cannot send message without a connection: " + transmitObj, new Throwable() );
         return;
      } 
      int type = dObj.getObjectType();
      switch(type)
      {
         case DispatchObject.REQUEST :
                 sendRequest( cCon, (Request) transmitObj );
                 break;

         case DispatchObject.RESPONSE :
                 sendResponse( cCon, (Response) transmitObj );
                 break;

         // Types other than REQUEST and RESPONSE are logged and never written to the connection.
         default :
                 handleUnknown( transmitObj );
                 break;
      }
   }
}
