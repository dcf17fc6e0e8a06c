/*
 * Checks that a transport2 client pointed at a local port with no listener throws ConnectException
 * from initiateServerConnection and reports itself not connected.
 */
package com.calsatro.transport2.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calsatro.transport2.common.exceptions.ConnectException;
import com.calsatro.userdb.client.transport.ServerStub;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * With no live server to reach, the client takes its path for an unreachable server.
 */
@Timeout(30)
class TransportClientTest {
	@Test
	void unreachableServerFailsToConnect() throws Exception {
		int port;
		// The probe is closed before the client starts, leaving a port that was free moments ago
		// and now has no listener.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		final int closedPort = port;
		ClientConfig config = new ClientConfig("1.0.0");
		config.setServerStub(new ServerStub());
		config.setServerLocator(() -> new ServerLocator.ServerLocation() {
			public String getHost() {
				return "127.0.0.1";
			}

			public int getPort() {
				return closedPort;
			}
		});
		TransportClient client = new TransportClient(config);
		assertThrows(ConnectException.class, client::initiateServerConnection);
		// The failed attempt must not leave the client marked connected.
		assertFalse(client.isConnected());
	}
}
