/*
 * Starts a real TCP server on a free local port before each test and shuts it down after each. Its
 * authenticator refuses any client ID starting with "intruder", and its connection listener
 * records each refusal message. Tests connect clients through connect(), call the test interfaces
 * both ways, send a raw RemoteStatement, try a closed port, and check that a response delivered
 * before waiting is returned at once.
 */
package com.calsatro.transport.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.transport.RemoteInvocationBridge;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.Response;
import com.calsatro.transport.client.TransportClient;
import com.calsatro.transport.client.TransportClientImpl;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.test.clienttoserver.ClientToServerBridge;
import com.calsatro.transport.test.clienttoserver.TestClientToServerStub;
import com.calsatro.transport.test.servertoclient.ServerBridge;
import com.calsatro.transport.test.servertoclient.TestServerToClientStub;

import java.io.Serializable;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The TCP transport on this machine: the test harness's bridges and stubs, both ways, and a
 * server authenticator accepting and refusing clients.
 */
@Timeout(60)
class TransportServerImplTest {
	private TransportServer _server;
	private int _port;
	/**
	 * Written by the connection listener and read by the test thread; a copy-on-write list lets
	 * the test read it while the listener writes.
	 */
	private final List<String> _refused = new CopyOnWriteArrayList<>();

	@BeforeEach
	void startServer() throws Exception {
		// Binding port 0 lets the OS pick a free port; the probe is closed at once so the server
		// can bind that port in startup.
		try (ServerSocket probe = new ServerSocket(0)) {
			_port = probe.getLocalPort();
		}
		// Client IDs are cast to String, so every test connects with a String ID; throwing
		// AuthenticationException is how the authenticator refuses a client.
		ClientAuthenticator auth = (String hostAddress, int port, Serializable clientID) -> {
			if (((String) clientID).startsWith("intruder"))
				throw new AuthenticationException("Not welcome: " + clientID);
		};
		_server = new TransportServerImpl(auth, new ClientToServerBridge(), TestServerToClientStub.class);
		_server.addConnectionListener(new ConnectionListener() {
			public void clientConnected(ConnectionToClient.ClientKey key) {
			}

			public void clientAuthenticated(ConnectionToClient.ClientKey key) {
			}

			public void clientFailedAuthentication(ConnectionToClient.ClientKey key, AuthenticationException reason) {
				_refused.add(reason.getMessage());
			}

			public void clientDisconnected(ConnectionToClient.ClientKey key) {
			}
		});
		_server.startup(_port, "test session");
	}

	@AfterEach
	void stopServer() {
		_server.shutdown();
	}

	private TransportClient connect(String id) throws Exception {
		TransportClient client = new TransportClientImpl("TestVersion", new ServerBridge(), TestClientToServerStub.class);
		// Uses the server's port and a 10000 ms timeout; a refused ID surfaces here as
		// AuthenticationException.
		client.initiateServerConnection(id, null, "127.0.0.1", _port, 10000L);
		return client;
	}

	@Test
	void harnessCallsTestInterfaceBothWays() throws Exception {
		TransportClient client = connect("sample tester Client");
		try {
			com.calsatro.transport.test.clienttoserver.TestInterface toServer = (com.calsatro.transport.test.clienttoserver.TestInterface) client.accessStub();
			toServer.voidMethod("void call");
			assertEquals("Server Response to input: hello", toServer.responseMethod("hello"));
			// The server-side exception's message arrives unchanged on the client.
			Exception thrown = assertThrows(Exception.class, () -> toServer.exceptionMethod("boom"));
			assertEquals("Server Exception test method on input: boom", thrown.getMessage());

			List keys = _server.getClientKeys();
			assertEquals(1, keys.size());
			ConnectionToClient.ClientKey key = (ConnectionToClient.ClientKey) keys.get(0);
			assertEquals("sample tester Client", key.getClientID());
			// Reverse direction: the server's stub for this key calls the client-side
			// TestInterface, answered on the client.
			com.calsatro.transport.test.servertoclient.TestInterface toClient = (com.calsatro.transport.test.servertoclient.TestInterface) _server.accessStubForClient(key);
			assertEquals("Client Response to input: back", toClient.responseMethod("back"));
		} finally {
			client.shutdown();
		}
	}

	@Test
	void authenticatorAcceptsOrRefusesAndStatementsReachTheBridge() throws Exception {
		// The authenticator's message reaches both the client's exception and the server's
		// listener.
		AuthenticationException refused = assertThrows(AuthenticationException.class, () -> connect("intruder 1"));
		assertEquals("Not welcome: intruder 1", refused.getMessage());
		assertTrue(_refused.contains("Not welcome: intruder 1"));

		TransportClient client = connect("player 1");
		try {
			// A RemoteStatement names the method and its parameter types directly instead of going
			// through the stub; the server still dispatches it to responseMethod.
			Object answer = client.invokeServerMethod(new RemoteStatement("responseMethod", new Class[] { String.class }, new Object[] { "move" }), 10000L);
			assertEquals("Server Response to input: move", answer);
		} finally {
			client.shutdown();
		}
	}

	@Test
	void refusedConnectionIsReportedAsConnectException() throws Exception {
		int closed;
		// The probe's port is closed again before connecting, so nothing is listening there and
		// the connect attempt is refused.
		try (ServerSocket probe = new ServerSocket(0)) {
			closed = probe.getLocalPort();
		}
		TransportClient client = new TransportClientImpl("TestVersion", new ServerBridge(), TestClientToServerStub.class);
		assertThrows(ConnectException.class, () -> client.initiateServerConnection("player 2", null, "127.0.0.1", closed, 10000L));
		client.shutdown();
	}

	@Test
	void responseArrivingBeforeTheWaitIsReturnedAtOnce() {
		// The bridge and the response are both built with id 1. Delivering the response before
		// waiting must not leave waitForResponse blocked for its full 10000 ms; the 2 s preemptive
		// timeout fails the test if it does.
		RemoteInvocationBridge bridge = new RemoteInvocationBridge((short) 1);
		Response response = new Response((short) 1);
		bridge.responseReceived(response);
		assertSame(response, assertTimeoutPreemptively(Duration.ofSeconds(2), () -> bridge.waitForResponse(10000L)));
	}
}
