package com.calsatro.transport;

import com.calsatro.transport.activity.ActivityMonitor;
import com.calsatro.transport.activity.ActivityNotifier;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

public abstract class Connection
{
	public final static boolean READING = true;
	public final static boolean IDLE = false;
	
	protected Socket _socket;
	
	protected ActivityMonitor _activityMonitor;
	protected ObjectInputStream _in;
	protected ObjectOutputStream _out;
	protected int _numberOfReads;
	protected int _numberOfWrites;
	
	protected Connection(Socket sock, ActivityNotifier activityNotifier) throws IOException
	{
		_socket = sock;
		_activityMonitor = new ActivityMonitor(this, activityNotifier);
		
		_out = new ObjectOutputStream(_socket.getOutputStream());
		_in = new ObjectInputStream(_socket.getInputStream());
		
		_numberOfReads = 0;
		_numberOfWrites = 0;
 
		init();
	}
 
	protected abstract void init() throws IOException;
	
	public ActivityMonitor getActivityMonitor()
	{
		return _activityMonitor;
	}

	public boolean isCurrentlyActive()
	{
		return _activityMonitor.isCurrentlyActive();
	}

	public int getNumReads()
	{
		return _numberOfReads;
	}
	
	public int getNumWrites()
	{
		return _numberOfWrites;
	}
	
	protected Socket getSocket()
	{
		return _socket;
	}

	public int available() throws IOException
	{
		return _in.available(); 
	} 
	
	public synchronized Object readObject()
		throws IOException, ClassNotFoundException
	{
		return doReadObject();
	}
	
	protected abstract Object doReadObject() throws IOException, ClassNotFoundException;

	public synchronized void writeObject(Serializable obj)
		throws IOException
	{
		try
		{
			_activityMonitor.startOutgoingActivity();
			doWriteObject(obj);
			_out.reset();
		}
		finally
		{
			_activityMonitor.stopOutgoingActivity();
		}
	}

	protected abstract void doWriteObject(Serializable obj)
		throws IOException;
	
	public boolean isClosed()
	{
		return _socket.isClosed();
	}
	
	public synchronized void close()
	{
		try
		{
			_activityMonitor.close();
		}
		catch (Exception e)
		{}
		
		try
		{
			_in.close();
		}
		catch (Exception ex)
		{}
		
		try
		{
			_out.close();
		}
		catch (Exception ex)
		{}

		try
		{
			_socket.shutdownInput();
		}
		catch (Exception ex)
		{}
		
		try
		{
			_socket.shutdownOutput();
		}
		catch (Exception ex)
		{}
		
		try
		{
			_socket.close();
		}
		catch (Exception ex)
		{}
	}
}
