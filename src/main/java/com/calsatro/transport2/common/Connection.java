package com.calsatro.transport2.common;

import com.calsatro.transport2.common.activity.ActivityMonitor;
import com.calsatro.transport2.common.activity.ActivityNotifier;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

/**
 * A TCP Socket Connection frame-work providing Serializable interface and
 * Activity Monitoring capabilities.
 * 
 */
public abstract class Connection {
	/** Set/Get the reading flag. */
	public static final boolean	READING	= true,
		IDLE	= false;

	protected Socket _socket;
	protected ActivityMonitor _activityMonitor;
	protected ObjectInputStream	_in;
	protected ObjectOutputStream _out;

	// Statistical
	protected int _numberOfReads;

	protected int _numberOfWrites;

	private final Object _readLock = new Object();

	/**
	 * Constructor.
	 * 
	 * @param sock
	 *            The Socket
	 * 
	 * @exception IOException
	 *             Thrown if the sockets in and out streams can't be set to
	 *             Serializable mode.
	 */
	protected Connection(Socket sock, ActivityNotifier activityNotifier)
		throws IOException {
		_socket = sock;

		_activityMonitor = new ActivityMonitor(this,activityNotifier);

		_out = new ObjectOutputStream(_socket.getOutputStream());
		_in = new ObjectInputStream(_socket.getInputStream());

		_numberOfReads = 0;
		_numberOfWrites = 0;
	}	
	
	/**
	 * Get the source of this Connection, be it the {@link AbstractTransmitter} or
	 * the receiver.  The return object can be null, so implementers
	 * should handle that situation.
	 *
	 * @return  The source
	 */
	public abstract Object getSource();
	
	
	/**
	 * Returns the activity monitor object sitting on top of this connection.
	 *
	 * @return  The monitor.
	 */
	public ActivityMonitor getActivityMonitor()
	{
		return _activityMonitor;
	}
	
	
	/**
	 * Convenience method so the caller need not retrieve the monitor first.  Uses
	 * the {@link ActivityMonitor} underlying this connection.
	 *
	 * @return  See {@link ActivityMonitor#isCurrentlyActive()}
	 */
	public boolean isCurrentlyActive()
	{
		return _activityMonitor.isCurrentlyActive();
	}

	/**
	 * Returns the number of reads on this connection.
	 * 
	 * @return total
	 */
	public int getNumReads() {
		return _numberOfReads;
	}
	
	
	/**
	 * Returns the number of writes on this connection.
	 * 
	 * @return total
	 */
	public int getNumWrites() {
		return _numberOfWrites;
	}
	
	
	/**
	 * Returns the underlying socket.
	 *
	 * @return  The socket.
	 */
	protected Socket getSocket()
	{
		return _socket;
	}
	
	
	/**
	 * Returns the number of bytes that can be read from the underlying
	 * input stream without blocking.
	 *
	 * @return  The number of available bytes.
	 *
	 * @exception  IOException  Thrown if there's a problem determining stream status.
	 */
	public int available()
		throws IOException
	{
		return _in.available();
	}
	
	
	/**
	 * Reads a simple UTF String.
	 *
	 * @return  The string.
	 *
	 * @exception  IOException  Thrown if there's an IO problem.
	 */
	public String readDirectUTF()
		throws IOException
	{
		synchronized (_readLock)
		{
			return _in.readUTF();
		}
	}
	
	
	/**
	 * Write a simple UTF String.
	 *
	 * @param  utfStr  The String.
	 *
	 * @exception  IOException  Thrown if there's an IO problem.
	 */
	public synchronized void writeDirectUTF(String utfStr)
		throws IOException
	{
		_out.writeUTF(utfStr);
		_out.flush();
	}
	
	
	/**
	 * Reads an Object from this socket.
	 *
	 * @return  The Object
	 *
	 * @exception  IOException         Thrown if there's an IO problem.
	 * @exception  ClassNotFoundException  Thrown if the Object's class can't be found.
	 */
	public Object readObject()
		throws IOException, ClassNotFoundException
	{
		synchronized (_readLock)
		{
			Object obj = doReadObject();
			
			return obj;
		}
	}
	
	
	/**
	 * Does the low-level framed receipt of the Object.
	 * 
	 *
	 * @return  The Object
	 *
	 * @exception  IOException          Thrown if there's an IO problem.
	 * @exception  ClassNotFoundException  Thrown if the Object's class can't be found.
	 */
	protected abstract Object doReadObject()
		throws IOException, ClassNotFoundException;
	
	
	/**
	 * Writes an Object into the socket.
	 *
	 * @param  obj  The Object
	 *
	 * @exception  IOException  Thrown if there's a communication exception.
	 */
	public synchronized void writeObject(Serializable obj)
		throws IOException
	{
		try
		{
			_activityMonitor.startOutgoingActivity();
			
			doWriteObject(obj);
			
			// Reset the stream's back-reference cache so it doesn't keep growing.
			_out.reset();
		}
		finally
		{
			_activityMonitor.stopOutgoingActivity();
		}
	}
	
	
	/**
	 * Does the low-level framed sending of the Object.
	 * 
	 * 
	 * @param  obj    The data.
	 *
	 * @exception  IOException  Thrown if there's a communication exception.
	 */
	protected abstract void doWriteObject(Serializable obj)
		throws IOException;


	/**
	 * Check to see if the connection has been closed.
	 * 
	 * @return closed state
	 */
	public boolean isClosed() {
		return _socket.isClosed();
	}

	
	/**
	 * Closes all the streams and the underlying socket.
	 */
	public synchronized void close() {
		try {
			_activityMonitor.close();
		} catch (Exception eAE) {
			// do nothing
		}
		// Shut the stuff down
		try {
			_in.close();
		} catch (Exception ine) {
			// do nothing
		}
		try {
			_out.close();
		} catch (Exception iOut) {
			// do nothing
		}
		try {
			_socket.shutdownInput();
		} catch (Exception iOut) {
			// do nothing
		}
		try {
			_socket.shutdownOutput();
		} catch (Exception iOut) {
			// do nothing
		}
		try {
			_socket.close();
		} catch (Exception iOu) {
			// do nothing
		}
		
	}
}
