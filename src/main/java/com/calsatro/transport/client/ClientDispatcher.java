package com.calsatro.transport.client;

import com.calsatro.transport.AbstractDispatcher;
import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.Connection;

/**
 * Client end of dispatching: runs the server's requests on the local bridge and hands responses to
 * the callers waiting on them.
 */
public class ClientDispatcher extends AbstractDispatcher
{
	public ClientDispatcher(Object localBridge, ClientTransmitter transmitter, BridgeTable bridgeTable)
	{
		super("Client.Dispatcher", 5, 1, localBridge, transmitter, bridgeTable);
	}

	@Override
	protected void handleOther(Connection con, int type, Object msg)
	{
		handleUnknown(msg);
	}
}
