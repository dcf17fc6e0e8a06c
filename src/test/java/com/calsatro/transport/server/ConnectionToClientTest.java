/*
 * Checks that a TreeSet of ClientKeys drops a repeated host and port and orders the rest by their
 * "/host:port" address.
 */
package com.calsatro.transport.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Client keys in a sorted set: one entry per "/host:port" address, in address order.
 */
class ConnectionToClientTest {

	@Test
	void sortedSetKeepsOneKeyPerAddress() {
		TreeSet<ConnectionToClient.ClientKey> keys = new TreeSet<>();
		keys.add(new ConnectionToClient.ClientKey("10.0.0.2", 5000));
		keys.add(new ConnectionToClient.ClientKey("10.0.0.1", 5001));
		keys.add(new ConnectionToClient.ClientKey("10.0.0.1", 5000));
		// Same host and port as the line before; the set keeps only one of them, so three keys
		// remain.
		keys.add(new ConnectionToClient.ClientKey("10.0.0.1", 5000));
		assertEquals(List.of("/10.0.0.1:5000", "/10.0.0.1:5001", "/10.0.0.2:5000"),
				keys.stream().map(ConnectionToClient.ClientKey::getFullNetAddress).toList());
	}
}
