/*
 * Console client that builds a ClientConfig from the app version, a ServerStub and the server's
 * public key, then opens the connection while the app initialises. Each typed command becomes an
 * anonymous call on that same stub. Shutdown logs off only if a TransportClient was created. main
 * hands the class and a ClientAppDefinitions to GenericApp.appMain.
 */
package com.calsatro.userdb.client;

import com.calsatro.common.launcher.GenericApp;
import com.calsatro.common.launcher.SimpleConsoleApp;
import com.calsatro.transport2.client.ClientConfig;
import com.calsatro.transport2.client.TransportClient;
import com.calsatro.userdb.BasicAppDefinitions;
import com.calsatro.userdb.client.transport.ServerStub;
import com.calsatro.userdb.communications.transport.AnonymousTransport;

import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Console client of the user database server (on this machine by default): connects and answers
 * 'p' by pinging it and 'r' by asking whether registration is open.
 */
public class UserDBClient extends SimpleConsoleApp
	{
	private static final Log logger = LogFactory.getLog(UserDBClient.class);

	private TransportClient _transport;

	@Override
	protected void initSimpleConsoleApp() throws Throwable
		{
		ClientConfig config = new ClientConfig(BasicAppDefinitions.VERSION);
		config.setServerStub(new ServerStub());
		config.setServerPublicKey(BasicAppDefinitions.buildServerPublicKey());
		_transport = new TransportClient(config);
		// Connecting here lets a failure to reach the server propagate out of initSimpleConsoleApp
		// as a Throwable.
		_transport.initiateServerConnection();
		logger.info("Connected to the UserDB server.");
		}

	@Override
	protected void shutdownSimpleConsoleApp() throws Throwable
		{
		// _transport stays null if building the config or the client threw, and then there is
		// nothing to log off.
		if (_transport != null)
			_transport.loggoffAndShutdown();
		}

	@Override
	protected boolean processCommand(String cmd) throws Exception
		{
		// The cast holds because the stub placed in the config also implements AnonymousTransport.
		// It would fail if accessServerStub returned some other object.
		AnonymousTransport anon = (AnonymousTransport) _transport.accessServerStub();
		if ("p".equals(cmd))
			System.out.println(" Ping: " + (anon.ping() ? "server answered" : "server failed"));
		else if ("r".equals(cmd))
			System.out.println(" Registration enabled: " + anon.isRegistrationEnabled());
		else
			return false;
		// Returning false marks a command this class does not handle, and leaves it to the
		// superclass.
		return true;
		}

	@Override
	protected void outputInstructions(PrintStream out)
		{
		out.println(" Enter 'p' to ping the server, 'r' to ask whether registration is open.");
		// This class's own instruction line is printed before the superclass's.
		super.outputInstructions(out);
		}

	public static void main(String[] args) throws Throwable
		{
		GenericApp.appMain(args, UserDBClient.class, new ClientAppDefinitions());
		}
	}
