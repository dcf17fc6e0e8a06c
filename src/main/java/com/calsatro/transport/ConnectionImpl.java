/*
 * Sends and receives serialized objects over either a plain java.net.Socket, using Java object
 * streams, or a socket.io connection; which one depends on the constructor used, and the other
 * transport's fields stay null. Subclasses supply init, doReadObject and doWriteObject. The public
 * readObject and writeObject wrap those hooks with locking, and writeObject also marks outgoing
 * activity on the ActivityMonitor. Reads take a private lock, while writes and close synchronize
 * on the instance, so a blocked read does not hold up a write. close tears down whichever
 * transport is present.
 */
package com.calsatro.transport;

import com.calsatro.d20.common.transport.socketio.SIOConnection;
import com.calsatro.transport.activity.ActivityMonitor;
import com.calsatro.transport.activity.ActivityNotifier;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

public abstract class ConnectionImpl implements Connection {
   
   public static final boolean READING = true, IDLE = false;

   protected Socket _socket;
   protected SIOConnection _socketIOConnection;
   
   protected ActivityMonitor _activityMonitor;
   
   protected ObjectInputStream _in;
   protected ObjectOutputStream _out;
   
   protected int  _numberOfReads;
   protected int _numberOfWrites;

   private final Object _readLock = new Object();

   protected ConnectionImpl(Socket sock, ActivityNotifier activityNotifier)
      throws IOException {
	   // The ActivityMonitor receives this object before init() has run, so it sees a partly built
	   // connection.
	   _socket = sock;
	   // Initialize the ActivityMonitor.
	   _activityMonitor = new ActivityMonitor(this, activityNotifier);

	   _socketIOConnection = null;
	   
	   // The output stream is created before the input stream because the ObjectInputStream
	   // constructor blocks until it reads the peer's stream header; if both ends created their
	   // input stream first, each would wait on the other forever.
	   _out = new ObjectOutputStream(_socket.getOutputStream());
	   _in = new ObjectInputStream(_socket.getInputStream());

	   try {
	      _numberOfReads = 0;
	      _numberOfWrites = 0;
	   } catch (Exception e) {
	      LoggingManager.warn(getClass(), "An error occurred in the networking layer which is likely recoverable. "+e.getMessage());
	   }
	   
      // init() runs from this superclass constructor, so subclass fields that have initializers
      // are not yet assigned while it runs.
      init();
	}
   
   /**
    * On the socket.io path, _socket, _in and _out stay null and all traffic goes through
    * _socketIOConnection; isClosed and close choose their branch by which field is non-null.
    */
   protected ConnectionImpl(SIOConnection socketIOConnection, ActivityNotifier activityNotifier) throws IOException {
      _socketIOConnection = socketIOConnection;
      
      // Initialize the ActivityMonitor.
      _activityMonitor = new ActivityMonitor(this, activityNotifier);
      
      _socket = null;

      _out = null;
      _in  = null;
      
      try {
         _numberOfReads = 0;
         _numberOfWrites = 0;
      } catch(Exception e) {
         LoggingManager.warn(getClass(), "An error occurred in the networking layer which is likely recoverable. "+e.getMessage());
      }
      
      // Called last, so the socket.io connection and monitor are already set when init() runs.
      init();
   }
	
	protected abstract void init() throws IOException;
	
	public ActivityMonitor getActivityMonitor() {
	   return _activityMonitor;
   }
	
	public boolean isCurrentlyActive() {
	   return _activityMonitor.isCurrentlyActive();
	}
	
	public int getNumReads() {
	   return _numberOfReads;
	}

	public int getNumWrites() {
	   return _numberOfWrites;
	}
	
	protected Socket getSocket() {
	   return _socket;
	}
   
	public int available()
      throws IOException {
	   return _in.available();
	}

	/**
	 * Uses a separate lock rather than the instance monitor, so a read that is waiting for data
	 * never blocks writeObject or close.
	 */
	public Object readObject()
      throws IOException, ClassNotFoundException {
	   synchronized(_readLock) {
	      return doReadObject();
	   }
	}

	protected abstract Object doReadObject() throws IOException, ClassNotFoundException;

	
	/**
	 * The finally block stops the outgoing-activity mark even when doWriteObject throws.
	 */
	public synchronized void writeObject(Serializable obj) throws IOException {
		try {
			_activityMonitor.startOutgoingActivity();
			doWriteObject( obj );
			// Exceptions from reset are swallowed, and on the socket.io path, where _out is null,
			// the failed call is absorbed here too.
			try { _out.reset(); } catch (Exception e) { } // this is to ensure that the ObjectOutputStream does not 
														  // cache objects.  Failure to do so results in memory leaks
		}finally{
			_activityMonitor.stopOutgoingActivity();
		}
	}
	
	protected abstract void doWriteObject( Serializable obj ) throws IOException;
        
	/**
	 * For socket.io, the connection counts as closed once its underlying socket reports it is not
	 * connected.
	 */
	public boolean isClosed() {
		if(_socketIOConnection!=null) {
			return !_socketIOConnection.getSocket().connected();
		}else{
			return _socket.isClosed();
		}
	}

	/**
	 * Each teardown step has its own empty catch, so one failure does not stop the later steps.
	 * Because close is synchronized on the instance, it waits for any write in progress.
	 */
	public synchronized void close() {
	   try {
	      _activityMonitor.close();
	   }catch(Exception e){		   
	   }
	   
	   // Only run this code if we connected with java.net.Socket
	   if(_socket!=null){
	      // The object streams are closed before the socket is half-shut in each direction and
	      // then closed.
	      try {
	         _in.close();
	      }catch(Exception e){		   
	      }
	      
	      try {
	         _out.close();
	      }catch(Exception e){		   
	      }
	      
	      try {
	         _socket.shutdownInput();
	      }catch(Exception e){		   
	      }
	    
	      try {
	         _socket.shutdownOutput();
	      }catch(Exception e){		   
	      }
	      
	      try {
	         _socket.close();
	      }catch(Exception e){		   
	      }	
	  }else if(_socketIOConnection!=null){	      
	      try {
	         _socketIOConnection.shutdown();
	      }catch(Exception e){
	      }
	  }
	}
}
