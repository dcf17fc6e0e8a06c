/*
 * Wraps one accepted client socket for the server. The ClientKey comes from the peer's address and
 * port, and the per-client stub is built lazily by reflection. ServerMonitor polls isReading and
 * getLastIncomingTimestamp to choose between handing the connection to the Receiver and closing it
 * after the heartbeat timeout.
 */
package com.calsatro.transport.server;

import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.ConnectionImpl;
import com.calsatro.transport.activity.ActivityNotifier;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.Socket;

/**
 * Server end of one client's socket. Every frame starts with a code byte: an object follows the
 * object code, while the ping and logoff codes stand alone.
 */
final class ConnectionToClientImpl extends ConnectionImpl implements ConnectionToClient
{
	/**
	 * Matches the byte 1 that the client writes before each serialized object.
	 */
	private static final byte OBJECT_CODE = 1;

	private TransportServer _server;
	private Class _stubClass;
	private ClientKey _key;
	private ServerToClientStub _stub;
	/**
	 * Volatile so that a flag set on one thread is seen by the monitor thread that polls
	 * isReading.
	 */
	private volatile boolean _reading;
	/**
	 * Refreshed by every incoming frame, pings included, so a client that only pings is not timed
	 * out.
	 */
	private volatile long _lastIncomingTimestamp;

	protected ConnectionToClientImpl(TransportServer server, Socket socket, Class stubClass, ActivityNotifier activityNotifier)
		throws IOException
	{
		super(socket, activityNotifier);
		_server = server;
		_stubClass = stubClass;
		// For example, host h on port 5000 gives the key address "/h:5000", which is the only
		// field the key's equality uses.
		_key = new ClientKey(socket.getInetAddress().getHostAddress(), socket.getPort());
	}

	@Override
	protected void init() throws IOException
	{
		_reading = false;
		_lastIncomingTimestamp = System.currentTimeMillis();
	}

	public ClientKey getKey()
	{
		return _key;
	}

	public boolean isReading()
	{
		return _reading;
	}

	public void setReading(boolean reading)
	{
		_reading = reading;
	}

	/**
	 * Synchronized so concurrent callers cannot build two stubs. The stub class needs a public
	 * (TransportServer, ClientKey) constructor. On failure _stub stays null, so the next call
	 * tries again.
	 */
	public synchronized ServerToClientStub accessStub()
	{
		if (_stub == null)
		{
			try
			{
				Constructor cons = _stubClass.getConstructor(new Class[] { TransportServer.class, ClientKey.class });
				_stub = (ServerToClientStub) cons.newInstance(new Object[] { _server, _key });
			}
			catch (Exception ex)
			{
				throw new RuntimeException("Unable to create server stub for client " + _key, ex);
			}
		}
		return _stub;
	}

	public void associateClientID(Serializable id)
	{
		// Mutates the shared key in place; map lookups still work because equality ignores the
		// client ID.
		_key.setClientID(id);
	}

	public long getLastIncomingTimestamp()
	{
		return _lastIncomingTimestamp;
	}

	public void resetIncomingTimestamp()
	{
		_lastIncomingTimestamp = System.currentTimeMillis();
	}

	/**
	 * Returns null for a ping; a logoff ends the reading with Receiver.LogoffException.
	 */
	@Override
	protected Object doReadObject() throws IOException, ClassNotFoundException
	{
		try
		{
			_activityMonitor.startIncomingActivity();
			byte code = _in.readByte();
			// Stamped before the code is checked, so pings and logoffs count as activity too.
			_lastIncomingTimestamp = System.currentTimeMillis();
			if (code == CommonProperties.PING_CODE)
				return null;
			if (code == CommonProperties.LOGOFF_CODE)
				throw new Receiver.LogoffException();
			// Any code other than ping, logoff or object ends the read with an IOException.
			if (code != OBJECT_CODE)
				throw new IOException("Unknown frame code from client " + _key + ": " + code);
			Object obj = _in.readObject();
			_numberOfReads++;
			return obj;
		}
		finally
		{
			// Runs on every exit path, so the activity monitor's start and stop calls always come
			// in pairs.
			_activityMonitor.stopIncomingActivity();
		}
	}

	@Override
	protected void doWriteObject(Serializable obj) throws IOException
	{
		_out.writeByte(OBJECT_CODE);
		_out.writeObject(obj);
		_out.flush();
		_numberOfWrites++;
	}

	@Override
	public String toString()
	{
		return "ConnectionToClient " + _key;
	}
}
