/*
 * Client end of a remote-call transport: it connects to a server, exposes server methods through a
 * stub, and passes incoming server calls to a local bridge object. The constructor only stores
 * settings. initiateServerConnection, by host and port or through socket.io, builds a
 * ClientTransmitter, a ClientDispatcher that feeds the local bridge and shares the BridgeTable,
 * and a ClientMonitor that owns the connection, then calls connect. invokeServerMethod passes a
 * RemoteStatement to DispatchObject.invokeMethod with the shared bridge table, the transmitter and
 * the monitor's connection. Callers must connect before they invoke, add activity listeners or
 * shut down.
 */
package com.calsatro.transport.client;

import com.calsatro.d20.common.live.lobby.GameLobbySession;
import com.calsatro.d20.common.transport.socketio.ConnectionConfig;
import com.calsatro.d20.common.transport.socketio.SIOConnection;
import com.calsatro.d20.common.transport.socketio.SocketIO;
import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.ClientIdentification;
import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.DispatchObject;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.transport.test.clienttoserver.TestClientToServerStub;
import com.calsatro.transport.test.clienttoserver.TestInterface;
import com.calsatro.transport.test.servertoclient.ServerBridge;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.log4j.Level;

public class TransportClientImpl implements TransportClient {
    private ClientMonitor _monitor;
    private ClientDispatcher _dispatcher;
    private ClientTransmitter _transmitter;
    /**
     * A raw LinkedHashSet keeps listeners in the order they were added and ignores duplicates;
     * every access locks on the set itself.
     */
    private LinkedHashSet _connectionListeners;

    /**
     * Shared with the dispatcher and each invokeServerMethod call. shutdown signals it so that
     * threads waiting for a server reply are woken.
     */
    private BridgeTable _bridgeTable;
    private ClientIdentification _clientID;
    private String _clientVersion;

    /**
     * Receives calls made by the server, through the ClientDispatcher.
     */
    private Object _localBridge;
    private Class _stubClass;
    /**
     * Created on first use by accessStub, then reused.
     */
    private ClientToServerStub _stub;
    
    /**
     * Once created, this connection and its config are reused by every later socket.io connection
     * attempt.
     */
    private SIOConnection _conn;
    private ConnectionConfig _connConfig;
    private static final boolean USE_SOCKETIO = false;

    /**
     * Does not connect, so _monitor stays null; until a connection is started, activity-listener
     * calls throw IllegalStateException and server invocations throw NotConnectedException.
     */
    public TransportClientImpl(String clientVersion, Object bridgeFromServer, Class stubClass) {
        _clientVersion = clientVersion;
        _localBridge = bridgeFromServer;
        _stubClass = stubClass;
        _bridgeTable = new BridgeTable();
        _connectionListeners = new LinkedHashSet();
        
        //////////////////////////////////////////////
        // New socket.io dependent vars.
        _conn=null; 
        _connConfig=null;
        //////////////////////////////////////////////
    }

    public String getClientVersion() {
        return _clientVersion;
    }

    public ClientIdentification getClientID() {
        return _clientID;
    }

    public final BridgeTable getBridgeTable() {
        return _bridgeTable;
    }
    
    // Connects directly to the given host and port
    public final void initiateServerConnection(Serializable clientID, GameLobbySession session, String serverHost, int serverPort, long timeout)
            throws IOException, AuthenticationException {
        try {
            // Each call builds a new transmitter, dispatcher and monitor and assigns them over the
            // previous ones.
            _clientID = new ClientIdentification(clientID);
    
            _transmitter = new ClientTransmitter();
            _dispatcher = new ClientDispatcher(_localBridge, _transmitter, _bridgeTable);
            _monitor = new ClientMonitor(this, serverHost, serverPort, _dispatcher, _transmitter);
            
            _monitor.connect(timeout);
        } catch(NotConnectedException nce) {
            if(_monitor!=null && _monitor.isConnected())
                shutdown();
            
            throw new RuntimeException(nce);
        } catch (AuthenticationException ex) {
            if(_monitor!=null && _monitor.isConnected())
                shutdown();
            
            throw ex;
        } catch (IOException ex) {
            if(_monitor!=null && _monitor.isConnected())
                shutdown();
            
            throw ex;
        } catch(RuntimeException re) {
            if(_monitor!=null && _monitor.isConnected())
                shutdown();
            
            throw re;
        }
    }
    
    // Connects through socket.io
    public final void initiateServerConnection(Serializable clientID, GameLobbySession session, long timeout)
            throws IOException, AuthenticationException {
        
        try {
            _clientID = new ClientIdentification(clientID);
            
            _transmitter = new ClientTransmitter();
            _dispatcher = new ClientDispatcher(_localBridge, _transmitter, _bridgeTable);
            
            // The config takes a generated unique ID, clientID.toString() in two places, and the
            // lobby session's ID and name. If construction fails, _conn is reset to null, so the
            // next call tries again with a new config.
            if(_conn==null) {
                _connConfig = new ConnectionConfig(SocketIO.generateUniqueID(), clientID.toString(), clientID.toString(), false, session.getSessionId(), session.getName());
                try {
                    _conn = new SIOConnection(_connConfig);
                }catch(Exception e) {
                    _conn = null;
                    throw new IOException("Unable to create socket.io connection", e);
                }
            }
            
            // The same ClientMonitor type is used as on the direct path, but it is given the
            // socket.io connection instead of a host and port.
            _monitor = new ClientMonitor(this, _conn , _dispatcher, _transmitter);
            _monitor.connect(timeout);
           
        } catch(NotConnectedException nce) {
            if(_monitor!=null && _monitor.isConnected())
                shutdown();
            
            throw new RuntimeException(nce);
        } catch (AuthenticationException ex) {
            if(_monitor!=null && _monitor.isConnected())
                shutdown();
            
            throw ex;
        } catch (IOException ex) {
            if(_monitor!=null && _monitor.isConnected())
                shutdown();
            
            throw ex;
        } catch(RuntimeException re) {
            if(_monitor!=null && _monitor.isConnected())
                shutdown();
            
            throw re;
        }
    }

    /**
     * Activity listeners live on the monitor, so they can only be added after a connection has
     * been started.
     */
    public void addActivityListener(ActivityListener listener) {
        if (_monitor != null)
            _monitor.addActivityListener(listener);
        else
            throw new IllegalStateException("TransportClient uninitialized");
    }

    public void removeActivityListener(ActivityListener listener) {
        if (_monitor != null)
            _monitor.removeActivityListener(listener);
        else
            throw new IllegalStateException("TransportClient uninitialized");
    }

    /**
     * Unlike activity listeners, connection listeners can be registered before connecting.
     */
    public void addConnectionListener(ConnectionListener listener) {
        synchronized (_connectionListeners) {
            _connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        synchronized (_connectionListeners) {
            _connectionListeners.remove(listener);
        }
    }

    /**
     * The unlocked isEmpty check only skips taking the lock when no listener is registered.
     * Listeners are called while the set is locked, and a Throwable from one is logged so the rest
     * are still notified.
     */
    public void updateConnectionStatus(boolean connected) {
        if (_connectionListeners.isEmpty()==false) {
            synchronized (_connectionListeners) {
                Iterator iter = _connectionListeners.iterator();
                while (iter.hasNext()) {
                    ConnectionListener listener = (ConnectionListener) iter.next();
                    try {
                        listener.updateConnectionStatus(connected);
                    } catch (Throwable t) {
                        LoggingManager.warn(TransportClientImpl.class, "Error propagating ConnectionListener event.", t);
                    }
                }
            }
        }
    }

    public boolean isConnected() {
    	return (_monitor != null && _monitor.isConnected());
    }

    /**
     * Queues a Logoff on the transmitter and then sleeps 333 ms so it can be sent before the
     * transmitter is shut down. Any Throwable here is ignored; for example, when _monitor is null
     * the Logoff step fails and the teardown below still runs. Components are then shut down in
     * the order monitor, dispatcher, transmitter, and each is nulled so a repeat call skips it.
     * Waiting callers are signalled last.
     */
    public final void shutdown() {    	
    	try {	        
	        // Send Close Message
	        ConnectionToServer sCon = _monitor.getConnection();	        
	        _transmitter.addForDispatching( new DispatchObject.Logoff( sCon ) );	        
	        // Delay shutdown to allow the Logoff to be sent.
	        Thread.sleep(333);
    	} catch(Throwable e) {
    	}
    	
        // Close monitor
        if (_monitor != null) {
            _monitor.shutdown();
            _monitor = null;
        }

        // Close dispatcher
        if (_dispatcher != null) {
            _dispatcher.shutdown();
            _dispatcher = null;
        }

        // Close transmitter
        if (_transmitter != null) {
            _transmitter.shutdown();
            _transmitter = null;
        }

        // Signal to all threads waiting on a response from server that
        // this connection has been closed.
        _bridgeTable.signalAll();

        // Logged even when nothing was connected, because the steps above skip only null
        // components.
        LoggingManager.info(TransportClientImpl.class, "Client shutdown.");
    }

    /**
     * By calling this method, the Client can access methods on the Server.
     * 
     * @return An object that allows access to methods on a remote Server
     * @throws java.lang.RuntimeException
     *             The client stub could not be created
     */
    public synchronized ClientToServerStub accessStub() {
        // The stub class must have a public constructor that takes a TransportClient, and this
        // client is passed to it. Reflection failures surface as RuntimeException. The method is
        // synchronized, so concurrent first calls create only one stub.
        if (_stub == null) {
            try {
                Constructor cons = _stubClass.getConstructor(new Class[] { TransportClient.class });

                _stub = (ClientToServerStub) cons.newInstance(new Object[] { this });
            } catch (Exception ex) {
                throw new RuntimeException("Unable to create client stub", ex);
            }
        }

        return _stub;
    }

    /**
     * Invokes a method on the Server using the default timeout and returns
     * its result.
     */
    public final Object invokeServerMethod(RemoteStatement statement) throws TransportException, InvocationTargetException {
        // Uses the timeout from CommonProperties and zips neither the request nor the response.
        return invokeServerMethod(statement, CommonProperties.getDefaultRemoteInvocationTimeout(), false, false);
    }

    /**
     * Invokes a method on the Server and returns its result.
     * 
     * @param timeOut
     *            Time in milliseconds to wait for a response from the
     *            Server.
     */
    public final Object invokeServerMethod(RemoteStatement statement, long timeOut) throws TransportException, InvocationTargetException {
        return invokeServerMethod(statement, timeOut, false, false);
    }

    /**
     * Invokes a method on the Server and returns its result.
     * 
     * @param timeOut
     *            Time in milliseconds to wait for a response from the
     *            Server.
     * @param zipRequest
     *            If the payload should be zipped.
     */
    public final Object invokeServerMethod(RemoteStatement statement, long timeOut, boolean zipRequest, boolean zipResponse) throws TransportException, InvocationTargetException {
        // Only _monitor is checked, because shutdown and a failed start leave it null.
        if (_monitor == null)
            throw new NotConnectedException("[Client Transport Error] Not connected to the Server");
            
        ConnectionToServer sCon = _monitor.getConnection();        
        // The monitor's current connection is read on every call, so after a reconnect an
        // invocation uses the new connection.
        return DispatchObject.invokeMethod(_bridgeTable, _transmitter, sCon, statement, timeOut, zipRequest, zipResponse);
    }

    // Manual test against a local server
    public static void main(String args[]) {
        TransportClientImpl client = null;

        try {
            LoggingManager.initSysOutImpl(Level.DEBUG_INT);

            // Your bridge that you receive calls from the Server on
            Object bridge = new ServerBridge();
            Class clientStubClass = TestClientToServerStub.class;
            client = new TransportClientImpl("TestVersion", bridge, clientStubClass);

            String clientName = "Sample tester Client";
            // Integer.getInteger gives 80 when the transport.test.port system property is unset or
            // not an integer. The connect timeout is 30000 ms.
            client.initiateServerConnection(clientName, new GameLobbySession(), "127.0.0.1", Integer.getInteger("transport.test.port", 80), 30000);

            // test the server stub
            runTest(client);

            Thread.currentThread();
            Thread.sleep(5000);
        } catch (Throwable ex) {
            ex.printStackTrace(System.out);
        } finally {
            if (client != null) {
                client.shutdown();
            }
        }
    }

    /**
     * Runs a void call, a call that returns a value, and a call expected to throw on the server;
     * catching that exception is logged as success.
     */
    private static void runTest(TransportClientImpl client) throws Throwable {
        LoggingManager.debug(TransportClientImpl.class, "Waiting to connect...");

        TestInterface stub = (TestInterface) client.accessStub();

        Object obj = null;

        LoggingManager.debug(TransportClientImpl.class, "About to send Void Request...");
        stub.voidMethod("Test Void Method call");

        LoggingManager.debug(TransportClientImpl.class, "About to send response Request...");
        obj = stub.responseMethod("Test response Method call");
        LoggingManager.debug(TransportClientImpl.class, "Received Response: " + obj.toString());

        try {
            LoggingManager.debug(TransportClientImpl.class, "About to send exception Request...");
            stub.exceptionMethod("test method that throws call");
        } catch (Exception ex) {
            LoggingManager.debug(TransportClientImpl.class, "Successfully caught remotely thrown exception");
        }

        // The loop body runs once, with i = 0: after a 5-second pause it sends "response method
        // call #2", because i + 2 = 2.
        for (int i = 0; i < 1; i++) {
            try {
                Thread.currentThread();
                Thread.sleep(5000);
            } catch (Exception e) {
            }
            
            LoggingManager.debug(TransportClientImpl.class, "About to send exception Request...");
            obj = stub.responseMethod("response method call #" + (i + 2));
            LoggingManager.debug(TransportClientImpl.class, "Received Response: " + obj.toString());
        }
    }
}
