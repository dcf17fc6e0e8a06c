package com.calsatro.transport;

import com.calsatro.transport.activity.ActivityMonitor;

import java.io.IOException;
import java.io.Serializable;

/**
 * A connection carrying serialized objects, with activity monitoring. ConnectionImpl holds the
 * socket (or socket.io relay) implementation.
 */
public interface Connection
{
	public final static boolean READING = true;
	public final static boolean IDLE = false;

	public ActivityMonitor getActivityMonitor();

	public boolean isCurrentlyActive();

	public int getNumReads();

	public int getNumWrites();

	public int available() throws IOException;

	public Object readObject() throws IOException, ClassNotFoundException;

	public void writeObject(Serializable obj) throws IOException;

	public boolean isClosed();

	public void close();
}
