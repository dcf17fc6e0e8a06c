package com.calsatro.transport.server;

import com.calsatro.transport.AbstractTransmitter;
import com.calsatro.transport.CommonProperties;

/**
 * Sends requests and responses to the clients, on the thread counts set in the transport
 * properties.
 */
final class ServerTransmitter extends AbstractTransmitter
{
	protected ServerTransmitter()
	{
		super("Server.Transmitter", CommonProperties.getMaxServerTransmitterThreads(),
				CommonProperties.getMinServerTransmitterThreads());
	}
}
