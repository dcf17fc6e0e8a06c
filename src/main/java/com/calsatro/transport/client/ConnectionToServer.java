/*
 * Client end of one server socket. Ordinary writes send code byte 1 and then a serialized object,
 * while ping and logoff send their code byte alone. Every write path updates the shared time of
 * the last outgoing byte, and reads run between the activity monitor's start and stop calls.
 */
package com.calsatro.transport.client;

import com.calsatro.d20.common.transport.socketio.SIOConnection;
import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.ConnectionImpl;
import com.calsatro.transport.activity.ActivityNotifier;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;

public final class ConnectionToServer extends ConnectionImpl {
   /**
    * Millisecond time of the last write; volatile so getlastOutgoingTimestamp sees the newest
    * value without taking a lock.
    */
   private volatile long _lastOutgoingTimestamp;

   protected ConnectionToServer(Socket sock, ActivityNotifier activityNotifier) throws IOException {
      super(sock, activityNotifier);
   }

   protected ConnectionToServer(SIOConnection conn, ActivityNotifier activityNotifier) throws IOException {
      super(conn, activityNotifier);
   }

   @Override
   protected void init() throws IOException {
      // A read that waits 20000 ms (20 seconds) fails with a timeout instead of blocking forever.
      _socket.setSoTimeout(20000);
      _socket.setTcpNoDelay(true);
      _lastOutgoingTimestamp = System.currentTimeMillis();
   }

   protected long getlastOutgoingTimestamp() {
      return _lastOutgoingTimestamp;
   }

   @Override
   protected Object doReadObject() throws IOException, ClassNotFoundException {
	   try{
	      _activityMonitor.startIncomingActivity();
	      // The leading code byte is read and dropped, and an object is read right after it.
	      _in.readByte();
	      Object obj = _in.readObject(); 
   	   _numberOfReads++;
	      return obj;
	   }finally{
      	_activityMonitor.stopIncomingActivity();
	   }
   }

   @Override
   protected void doWriteObject(Serializable obj) throws IOException {
      _out.writeByte(1); // serialized object follows
      _out.writeObject(obj);
      _out.flush();
      _numberOfWrites++;
      _lastOutgoingTimestamp = System.currentTimeMillis();
   }

   /**
    * Synchronized, like ping, so two single-byte control frames on this object never interleave.
    */
   protected synchronized void logoff() throws IOException {
      _out.writeByte(CommonProperties.LOGOFF_CODE);
      _out.flush();
      _numberOfWrites++;
      _lastOutgoingTimestamp = System.currentTimeMillis();
   }

   protected synchronized void ping() throws IOException {
      _out.writeByte(CommonProperties.PING_CODE);
      _out.flush();
      _numberOfWrites++;
      _lastOutgoingTimestamp = System.currentTimeMillis();
   }
}
