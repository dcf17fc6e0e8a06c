package com.calsatro.transport;

import com.lorbenix.common.logging.LoggingManager;

public class RemoteInvocationBridge {
   private short _reqNum;
   private Response _response;
   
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

   public synchronized Response waitForResponse( long timeOut )
   {
		LoggingManager.info( this.getClass(), "Waiting for response with timeout " + timeOut );
      try{ wait( timeOut ); } catch( Exception ignored ){ }
      return _response;
   }

   public synchronized void responseReceived( Object response )
   {
      if( response instanceof Response )
         this._response = (Response) response;
      notifyAll();
   }
}
