/*
 * Narrow handle that a server stub gets on its TransportClient, limited to remote calls, logon and
 * logoff. Each method forwards its arguments unchanged to the client's method of the same name, so
 * defaults such as the 20000 ms timeout are set by the client.
 */
package com.calsatro.transport2.client;

import com.calsatro.transport2.common.RemoteStatement;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport2.common.handshake.Credentials;

import java.lang.reflect.InvocationTargetException;

/**
 * What a server stub may do with its transport client: invoke server methods and log on or off.
 */
public class ServerInvoker {
	private final TransportClient _client;

	/**
	 * Package-private, so only code in this package, such as TransportClient's constructor, can
	 * create one.
	 */
	ServerInvoker(TransportClient client) {
		_client = client;
	}

	/**
	 * Uses the client's defaults: a 20000 ms timeout, the configured default security and no
	 * compression.
	 */
	public Object invokeServerMethod(RemoteStatement statement) throws TransportException, InvocationTargetException {
		return _client.invokeServerMethod(statement);
	}

	public Object invokeServerMethod(RemoteStatement statement, boolean secure) throws TransportException, InvocationTargetException {
		return _client.invokeServerMethod(statement, secure);
	}

	public Object invokeServerMethod(RemoteStatement statement, long timeOut) throws TransportException, InvocationTargetException {
		return _client.invokeServerMethod(statement, timeOut);
	}

	public Object invokeServerMethod(RemoteStatement statement, long timeOut, boolean secure, boolean zipRequest, boolean zipResponse) throws TransportException, InvocationTargetException {
		return _client.invokeServerMethod(statement, timeOut, secure, zipRequest, zipResponse);
	}

	public Object logon(Credentials credentials, Object extraRequestData) throws TransportException {
		return _client.logon(credentials, extraRequestData);
	}

	public Object logon(String cookie, Object extraRequestData) throws TransportException {
		return _client.logon(cookie, extraRequestData);
	}

	/**
	 * Asks the client to send a logoff and waits for it to be handled. Unlike loggoffAndShutdown,
	 * it leaves the monitor, dispatcher and transmitter running, and the client swallows any
	 * error.
	 */
	public void logoff() {
		_client.logoff();
	}
}
