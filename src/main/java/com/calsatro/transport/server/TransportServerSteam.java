/*
 * Sets up a transport server whose startup builds a chain of server components for a port. The
 * constructor keeps the authenticator, the bridge object and the stub class, creates an empty
 * bridge table and listener set, and turns on Steamworks debug output through a system property.
 * startup then creates the components starting from the transmitter, each one built from those
 * made before it, so their creation order is fixed.
 */
package com.calsatro.transport.server;

import com.codedisaster.steamworks.SteamID;
import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class TransportServerSteam implements TransportServer {
    private Acceptor _acceptor;
    private Initializer _initializer;
    private ServerMonitor _monitor;
    private Receiver _receiver;
    private ServerDispatcher _dispatcher;
    private ServerTransmitter _transmitter;
    private BridgeTable _bridgeTable;
    private ClientAuthenticator _authenticator;
    private Object _localBridge;
    private Class _stubClass;
    /**
     * A LinkedHashSet keeps listeners in the order they were added and holds each one only once.
     */
    private LinkedHashSet _connectionListeners;
    private List<SteamID> _lobbyIDS;

    /**
     * bridgeFromClient is kept as _localBridge and later passed to the dispatcher, and stubClass
     * is passed to the monitor during startup.
     */
    public TransportServerSteam(ClientAuthenticator authenticator, Object bridgeFromClient, Class stubClass) {
        this._authenticator = authenticator;
        this._localBridge = bridgeFromClient;
        this._stubClass = stubClass;
        this._bridgeTable = new BridgeTable();
        this._connectionListeners = new LinkedHashSet();
        // This system property applies to the whole JVM, not just this server instance.
        System.setProperty("com.codedisaster.steamworks.Debug", "true");
    }

    @Override
    public void startup(int port) throws IOException {
        // Every startup call replaces the lobby id list with a new, empty one.
        _lobbyIDS = new ArrayList<>();

        // The order matters. The transmitter and bridge table feed the dispatcher, the receiver
        // wraps the dispatcher, and the monitor takes the receiver and stub class. The initializer
        // wraps the monitor, and the acceptor receives the port together with the initializer.
        this._transmitter = new ServerTransmitter();
        // Passing this gives the dispatcher, and later the monitor, a reference back to this
        // server.
        this._dispatcher = new ServerDispatcher(this, this._authenticator, this._localBridge, this._transmitter, this._bridgeTable);
        this._receiver = new Receiver(this._dispatcher);
        this._monitor = new ServerMonitor(this, this._receiver, this._stubClass);
        this._initializer = new Initializer(this._monitor);
        this._acceptor = new Acceptor(port, this._initializer);
        LoggingManager.info(TransportServerImpl.class, "Server initialized.");
    }


    @Override
    public void shutdown() {

    }

    @Override
    public List getClientKeys() {
        return null;
    }

    @Override
    public ConnectionToClient accessConnectionForClient(ConnectionToClient.ClientKey clientKey) throws NotConnectedException {
        return null;
    }

    @Override
    public void addActivityListener(ActivityListener listener) {

    }

    @Override
    public void removeActivityListener(ActivityListener listener) {
    	//TODO Implement me.
    }

    @Override
    public void addConnectionListener(ConnectionListener listener) {

    }

    @Override
    public void removeConnectionListener(ConnectionListener listener) {

    }

    @Override
    public ServerToClientStub accessStubForClient(ConnectionToClient.ClientKey clientKey) throws NotConnectedException {
        return null;
    }

    @Override
    public Object invokeClientMethod(ConnectionToClient.ClientKey clientKey, RemoteStatement statement) throws TransportException, InvocationTargetException {
        return null;
    }

    @Override
    public Object invokeClientMethod(ConnectionToClient.ClientKey clientKey, RemoteStatement statement, long timeOut) throws TransportException, InvocationTargetException {
        return null;
    }

    @Override
    public Object invokeClientMethod(ConnectionToClient.ClientKey clientKey, RemoteStatement statement, long timeOut, boolean zipRequest, boolean zipResponse) throws TransportException, InvocationTargetException {
        return null;
    }

    @Override
    public void clientFailedAuthentication(ConnectionToClient.ClientKey clientKey, AuthenticationException reason) {

    }

    @Override
    public void clientDisconnected(ConnectionToClient.ClientKey clientKey) {

    }

    @Override
    public void clientAuthenticated(ConnectionToClient.ClientKey clientKey) {

    }

    @Override
    public void clientConnected(ConnectionToClient.ClientKey clientKey) {

    }
}
