package com.calsatro.transport.server;

import com.calsatro.common.util.HasContent;

/**
 * Base of a server's local bridge. While a client's call runs, the dispatching thread carries that
 * client's key, so the bridge can tell who called.
 */
public class ClientToServerBridge
{
	public static ConnectionToClient.ClientKey getInvokingClient()
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof HasContent)
		{
			Object content = ((HasContent) thread).getContent();
			if (content instanceof ConnectionToClient.ClientKey)
				return (ConnectionToClient.ClientKey) content;
		}
		return null;
	}
}
