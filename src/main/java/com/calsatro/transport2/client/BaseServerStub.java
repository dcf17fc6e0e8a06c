package com.calsatro.transport2.client;

/**
 * The client's stub of the server's interfaces; its calls go through the invoker the transport
 * client hands it.
 */
public interface BaseServerStub {
	void setInvoker(ServerInvoker invoker);
}
