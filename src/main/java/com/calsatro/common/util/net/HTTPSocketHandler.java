/*
 * Specializes BaseSocketHandler for plain HTTP by giving it a handler name, the protocol label and
 * a ServerSocket bound to the given port and backlog. That socket's accept() blocks with no
 * timeout.
 */
package com.calsatro.common.util.net;

import java.io.IOException;
import java.net.ServerSocket;

public class HTTPSocketHandler
	extends BaseSocketHandler
{

	protected HTTPSocketHandler(final int port, final int socketBacklog, final HTTPSessionHandler sessionHandler) {
		super("HTTPServer.HTTPSocketHandler", "HTTP", port, socketBacklog, sessionHandler);
	}
	
	@Override
	protected final ServerSocket constructServerSocket(final int port, final int socketBacklog)
		throws IOException
	{
		// A SO_TIMEOUT of zero makes accept() wait indefinitely for incoming connections.
		ServerSocket serverSocket = new ServerSocket(port, socketBacklog);
		serverSocket.setSoTimeout(0);
		return serverSocket;
	}

}
