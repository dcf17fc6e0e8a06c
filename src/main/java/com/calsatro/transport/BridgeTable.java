package com.calsatro.transport;

import com.calsatro.transport.exceptions.LocalException;

/**
 * Table of the bridges waiting on a response, indexed by request number. A bridge's slot is its
 * request number, so a response finds its waiting caller by number.
 */
public class BridgeTable
{
	private static final short DEFAULT_SIZE = 1024;

	private RemoteInvocationBridge[] _table;
	private short _index = -1;

	public BridgeTable()
	{
		_table = new RemoteInvocationBridge[DEFAULT_SIZE];
	}

	private synchronized short incIndex()
	{
		_index++;
		if (_index >= _table.length || _index < 0)
			_index = 0;
		return _index;
	}

	public RemoteInvocationBridge getAvailableBridge() throws LocalException
	{
		int size = _table.length;
		// Two passes over the table, then a short pause, three times at most.
		for (int attempt = 0; attempt < 3; attempt++)
		{
			for (int count = 0; count < size * 2; count++)
			{
				short index = incIndex();
				synchronized (_table)
				{
					if (_table[index] == null)
					{
						RemoteInvocationBridge bridge = new RemoteInvocationBridge(index);
						_table[index] = bridge;
						return bridge;
					}
				}
			}
			try
			{
				Thread.sleep(500L);
			}
			catch (InterruptedException ie)
			{
				break;
			}
		}
		throw new LocalException("Unable to locate a free local invocation bridge slot!");
	}

	public RemoteInvocationBridge getBridge(short index)
	{
		if (index < 0 || index >= _table.length)
			return null;
		synchronized (_table)
		{
			return _table[index];
		}
	}

	public void remove(RemoteInvocationBridge bridge)
	{
		synchronized (_table)
		{
			if (_table[bridge.getReqNum()] == bridge)
				_table[bridge.getReqNum()] = null;
		}
	}

	/**
	 * Empties the table and wakes every waiting caller with no response.
	 */
	public void signalAll()
	{
		synchronized (_table)
		{
			for (int i = 0; i < _table.length; i++)
			{
				RemoteInvocationBridge bridge = _table[i];
				_table[i] = null;
				if (bridge != null)
					bridge.responseReceived(null);
			}
		}
	}
}
