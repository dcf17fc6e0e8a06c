/*
 * Declares a server-side connection to one client, with a reading/idle flag, a stub accessor, a
 * way to attach a client id, and a resettable timestamp of incoming traffic. The nested ClientKey
 * identifies a client by its "/host:port" string. Its equals, hashCode and compareTo all rely on
 * that string alone, so two keys for the same address match in hashed or sorted collections
 * whatever their client ids. The client id is read and written under the key's lock, while
 * connUuid is transient and not serialized.
 */
package com.calsatro.transport.server;

import com.calsatro.transport.Connection;

import java.io.Serializable;

public interface ConnectionToClient extends Connection
{
	public ClientKey getKey();
	
	/**
	 * Names for the two boolean states that setReading accepts and isReading returns.
	 */
	public final static boolean READING = true;
	public final static boolean IDLE = false;
	
	public boolean isReading();
	
	public void setReading(boolean reading);
	
	public ServerToClientStub accessStub();
	
	public void associateClientID(Serializable id);
	
	public long getLastIncomingTimestamp();
	public void resetIncomingTimestamp();

	public static class ClientKey implements Serializable, Comparable<ClientKey>
	{
		private static final long serialVersionUID = -2467872140913549505L;
		private String _hostAddress;
		private int _port;
		private Serializable _socketID;
		private String _fullNetAddress;
		
		private Serializable _clientID;
		
		/**
		 * Transient, so it is null on a key that was just deserialized.
		 */
		private transient String connUuid;

		public ClientKey(String hostAddress, int port)
		{
			_hostAddress = hostAddress;
			_port = port;
			// For example, host "hostA" and port 80 give "/hostA:80", the string that equality and
			// hashing use.
			_fullNetAddress = "/" + hostAddress + ":" + String.valueOf(port);

			_clientID = null;
			_socketID = null;
		}

		public String getHostAddress()
		{
			return _hostAddress;
		}

		public Serializable getSocketID()
		{
			return _socketID;
		}

		public int getPort()
		{
			return _port;
		}

		public String getFullNetAddress()
		{
			return _fullNetAddress;
		}

		public synchronized Serializable getClientID()
		{
			return _clientID;
		}

		/**
		 * The id is not part of equals or hashCode, so setting it on a key already stored in a map
		 * leaves that entry where it is.
		 */
		public synchronized void setClientID(Serializable clientID)
		{
			_clientID = clientID;
		}
		
		public String getConnUuid()
		{
			return connUuid;
		}

		public void setConnUuid( String s )
		{
			connUuid = s;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof ClientKey)
				return _fullNetAddress.equals(((ClientKey) obj)._fullNetAddress);
			else
				return false;
		}

		@Override
		public int hashCode()
		{
			return _fullNetAddress.hashCode();
		}

		@Override
		public String toString()
		{
			// A key with no id at "/hostA:80" prints as "NOID" in quotes followed by (/hostA:80).
			String clientID = _clientID != null ? _clientID.toString() : "NOID";
			String netAddress = _fullNetAddress != null ? _fullNetAddress : "NOADDR";
			return "\"" + clientID + "\" (" + netAddress + ")";
		}

		@Override
		public int compareTo(ClientKey o)
		{
			if (this == null)
				return 0;
			else if (o == null)
				return 0;
			// Keys order by the "/host:port" address that equals uses; keys equal there compare as 0.
			if (!_fullNetAddress.equals(o._fullNetAddress))
				return _fullNetAddress.compareTo(o._fullNetAddress);
			// Every branch from here on returns 0, so keys with equal addresses stay equal
			// whatever their other fields.
			if (_hostAddress == null || o._hostAddress == null)
				return 0;
			if (_hostAddress.equals(o._hostAddress))
			{
				if (_clientID == null || o._clientID == null)
				{
					return 0;
				} else if (_clientID.equals(o._clientID))
				{
					if (_socketID == null || o._socketID == null)
					{
						return 0;
					} else if (_socketID.equals(o._socketID))
					{
						return 0;
					} else
					{
						return 0;
					}
				} else
				{
					return 0;
				}
			} else
			{
				return 0;
			}
		}

	}// end ClientKey
}
