/*
 * Lets one thread block in waitForResponse until another thread calls responseReceived for the
 * same request number, or until the wait times out.
 */
package com.calsatro.transport;

import com.lorbenix.common.logging.LoggingManager;

public class RemoteInvocationBridge {
   private short _reqNum;
   private Response _response;
   private boolean _received;
   
   public RemoteInvocationBridge( short reqNum )
   {
      this._reqNum = reqNum;
      this._response = null;
   }

   public short getReqNum()
   {
      return _reqNum;
   }

   public Response getResponse()
   {
      return _response;
   }

   /**
    * Returns null on timeout, on interrupt (after re-flagging the thread) or when woken with a
    * non-Response. A timeout of 0 waits without limit. Once a response has been received, later
    * calls return at once.
    */
   public synchronized Response waitForResponse( long timeOut )
   {
		LoggingManager.info( this.getClass(), "Waiting for response with timeout " + timeOut );
      long deadline = System.currentTimeMillis() + timeOut;
      while( !_received )
      {
         long remaining = ( timeOut == 0 ) ? 0 : deadline - System.currentTimeMillis();
         if( timeOut != 0 && remaining <= 0 )
            break;
         try{ wait( remaining ); }
         catch( InterruptedException e ){ Thread.currentThread().interrupt(); break; }
      }
      return _response;
   }

   public synchronized void responseReceived( Object response )
   {
      if( response instanceof Response )
         this._response = (Response) response;
      _received = true;
      notifyAll();
   }
}
