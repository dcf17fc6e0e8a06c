/*
 * Builds a transport client from a config holding the app version, server stub, server public key
 * and locator, and connects during init. processCommand then uses that stub to ping, and shutdown
 * logs off through the same client.
 */
package com.calsatro.d20server.client;

import com.calsatro.common.launcher.GenericApp;
import com.calsatro.common.launcher.SimpleConsoleApp;
import com.calsatro.d20server.BasicAppDefinitions;
import com.calsatro.d20server.client.transport.ServerStub;
import com.calsatro.transport2.client.ClientConfig;
import com.calsatro.transport2.client.TransportClient;
import com.calsatro.userdb.communications.transport.AnonymousTransport;

import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Console client of the live server: connects to the located server and answers 'p' by pinging
 * it. -Dd20ServerHostOverride and -Dd20ServerPortOverride point it at another server.
 */
public class D20ServerClient extends SimpleConsoleApp {
	private static final Log logger = LogFactory.getLog(D20ServerClient.class);

	private TransportClient _transport;

	@Override
	protected void initSimpleConsoleApp() throws Throwable {
		ClientConfig config = new ClientConfig(BasicAppDefinitions.VERSION);
		config.setServerStub(new ServerStub());
		config.setServerPublicKey(BasicAppDefinitions.buildServerPublicKey());
		config.setServerLocator(new ServerLocatorImpl());
		config.setDefaultMethodSecurity(true);
		// _transport is set before connecting, so if the connection attempt throws, a later
		// shutdown still reaches loggoffAndShutdown.
		_transport = new TransportClient(config);
		_transport.initiateServerConnection();
		logger.info("Connected to the d20Server.");
	}

	@Override
	protected void shutdownSimpleConsoleApp() throws Throwable {
		// Null when init failed before the client was built.
		if (_transport != null)
			_transport.loggoffAndShutdown();
	}

	@Override
	protected boolean processCommand(String cmd) throws Exception {
		// Only an exact lowercase "p" matches; any other input returns false.
		if (!"p".equals(cmd))
			return false;
		// The cast holds because the ServerStub set in init implements AnonymousTransport.
		boolean pong = ((AnonymousTransport) _transport.accessServerStub()).ping();
		System.out.println(" Ping: " + (pong ? "server answered" : "server failed"));
		return true;
	}

	@Override
	protected void outputInstructions(PrintStream out) {
		out.println(" Enter 'p' to ping the server.");
		// This class's instruction prints before the inherited ones.
		super.outputInstructions(out);
	}

	public static void main(String[] args) throws Throwable {
		GenericApp.appMain(args, D20ServerClient.class, new ClientAppDefinitions());
	}
}
