/*
 * Manages one client connection to the D20PRO Live server for the lifetime of a provider object.
 * accessTransport lazily builds and connects a TransportClient, logon authenticates over it, and
 * disconnect logs off and discards it so the next access starts fresh. A background keep-alive
 * thread pings the server on a fixed interval; it is coordinated with callers through a
 * three-state machine and a generation counter that disconnect also bumps. Server callbacks arrive
 * on this object, which fans gold purchase updates out to registered listeners, while subclasses
 * supply the connection listener.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.d20server.BasicAppDefinitions;
import com.calsatro.d20server.client.ServerLocatorImpl;
import com.calsatro.d20server.client.transport.ServerStub;
import com.calsatro.d20server.communications.interfaces.UpdateHandler;
import com.calsatro.d20server.communications.messages.GoldPurchaseUpdate;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.transport2.client.ClientConfig;
import com.calsatro.transport2.client.ConnectionListener;
import com.calsatro.transport2.client.TransportClient;
import com.calsatro.transport2.common.exceptions.AuthenticationException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.interfaces.anon.LogonServices;
import com.calsatro.userdb.communications.transport.AnonymousTransport;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;

import java.security.PublicKey;
import java.util.ArrayList;

public abstract class LiveConnectionProvider implements LiveConnectionServices {
  /**
   * Generation counter: each keep-alive start and each disconnect increments it, and a keep-alive
   * thread keeps running only while its captured id equals the current value, so bumping it makes
   * an older thread stop at its next loop check.
   */
  private volatile int _logicID = 0;

  /**
   * IDLE means no keep-alive thread, BUSY means a thread is in its ping-and-wait cycle, and QUEUED
   * means another request arrived during that cycle and earns one more ping.
   */
  private static enum KeepAliveStates {
    IDLE, BUSY, QUEUED
  }

  private KeepAliveStates _keepAliveState = KeepAliveStates.IDLE;

  /**
   * Guards _keepAliveState, which both caller threads and the keep-alive thread read and change.
   */
  private final Object _keepAliveLock = new Object();

  private TransportClient _transport = null;

  private ConnectionListener _connectionListener = null;

  private volatile String _user = null;

  private volatile String _campaign;

  /**
   * Connects first, creating the transport on first use, then logs on through the LogonServices
   * view of the server stub. An AuthenticationException tears the whole transport down, so the
   * next attempt starts a fresh connection, and the failure surfaces as a UserVisibleException. A
   * null listener only skips the progress messages.
   */
  @Override
  public final void logon(String username, String password, ProgressListener listener) throws UserVisibleException, LiveConnectionException {
    if (listener != null)
      listener.updateMessage("Connecting...");

    TransportClient stub = accessTransport();
    LogonServices logonService = (LogonServices) stub.accessServerStub();

    if (listener != null)
      listener.updateMessage("Logging on...");

    Credentials creds = Credentials.createCredentials(username, password);
    try {
      logonService.logon(creds, false);
    } catch (AuthenticationException ae) {
      disconnect();
      LoggingManager.info(LiveConnectionProvider.class, "Failed to logon:" + ae.getMessage());
      throw new UserVisibleException("Unable to log on to D20PRO Live.", ae);
    }
  }

  @Override
  public final boolean isTransportValid() {
    return null != _transport;
  }

  /**
   * The first call builds the client and registers the subclass listener before
   * initiateServerConnection, so connection events from the start reach it; later calls only
   * reconnect when not connected. If connecting throws after the field is set, the field stays set
   * and the next call retries the connection. Every failure is logged and rethrown as
   * LiveConnectionException.
   */
  @Override
  public final synchronized TransportClient accessTransport() throws LiveConnectionException {
    try {
      if (null == _transport) {
        ServerLocatorImpl serverLocator = new ServerLocatorImpl();

        _transport = constructTransportClient(serverLocator);
        _connectionListener = buildConnectionListener();
        _transport.addConnectionListener(_connectionListener);
        _transport.initiateServerConnection();
      } else if (!_transport.isConnected()) {
        _transport.initiateServerConnection();
      }
    } catch (Exception e) {
      String msg = "Unable to connect.";
      LoggingManager.warn(LiveConnectionProvider.class, msg, e);
      throw new LiveConnectionException(msg, e);
    }
    return _transport;
  }

  @Override
  public final void disconnect() {
    // Calling this without a transport is a precondition failure, which is why the window close
    // handler checks isTransportValid first.
    if (null == _transport)
      throw new UnsupportedOperationException("can't disconnect if no transport");

    // Invalidates any running keep-alive thread; otherwise its next ping would go through
    // accessTransport and build a new connection after this shutdown.
    _logicID++;

    // The listener is detached before logoff and shutdown, so events raised by this deliberate
    // shutdown do not reach it.
    _transport.removeConnectionListener(this._connectionListener);
    this._connectionListener = null;

    LogonServices logonService = (LogonServices) _transport.accessServerStub();
    logonService.logoff();

    _transport.loggoffAndShutdown();
    // Clearing the field makes isTransportValid false and lets accessTransport build a new client
    // on its next call.
    _transport = null;
    LoggingManager.debug(LiveConnectionProvider.class, "Disconnected.");
  }

  private TransportClient constructTransportClient(ServerLocatorImpl serverLocator) throws Exception {
    PublicKey pubKey = BasicAppDefinitions.buildServerPublicKey();

    ClientConfig config = new ClientConfig("1.0.0");
    config.setServerCallbackInterface(UpdateHandler.class);
    config.setServerStub(new ServerStub());
    // Server callbacks of the UpdateHandler interface are routed to this provider, which handles
    // ones such as handleNewGoldPurchased.
    config.setServerCallbackBridge(this);
    config.setServerPublicKey(pubKey);
    config.setServerLocator(serverLocator);
    config.setDefaultMethodSecurity(true);

    return new TransportClient(config);
  }

  /**
   * 1000 * 60 * 5 = 300000 ms between pings.
   */
  private static final int PAUSE_BETWEEN_PINGS = 1000 * 60 * 5;// 5 minutes

  @Override
  public final void keepAlive() {
    // Trace: the first call moves IDLE to BUSY and starts a thread, a second call during the wait
    // moves BUSY to QUEUED, and further calls only log, so any number of calls in one cycle adds
    // exactly one more ping.
    synchronized (_keepAliveLock) {
      if (_keepAliveState == KeepAliveStates.IDLE) {
        final int logicID = ++_logicID;
        _keepAliveState = KeepAliveStates.BUSY;

        class KeepAliveThread extends SafeThread {
          KeepAliveThread() {
            super(KeepAliveThread.class.getName() + logicID, new KeepAliveLogic(logicID));
          }
        }

        new KeepAliveThread().start();
      } else if (_keepAliveState == KeepAliveStates.BUSY) {
        LoggingManager.debug(LiveFrameWRP.class, "Going from busy to queued");

        _keepAliveState = KeepAliveStates.QUEUED;
      } else {
        LoggingManager.debug(LiveFrameWRP.class, "Already queued");
      }
    }
  }

  private class KeepAliveLogic extends SafeRunnable {
    private final int _myId;

    private KeepAliveLogic(int myId) {
      super(KeepAliveLogic.class.getName() + myId);
      this._myId = myId;
    }

    /**
     * Each pass checks the generation, pings, sleeps, then under the lock either consumes a queued
     * request and repeats or returns to IDLE and exits. An interrupt only cuts the sleep short,
     * and the state check still follows.
     */
    @Override
    protected void safeRun() {
      while (true) {
        // A mismatch means disconnect or a newer start happened; resetting to IDLE lets the next
        // keepAlive call start a thread.
        if (this._myId != _logicID) {
          LoggingManager.debug(KeepAliveLogic.class, "Aborting keep alive");
          synchronized (_keepAliveLock) {
            _keepAliveState = KeepAliveStates.IDLE;
          }
          return;
        }

        pingServer();

        try {
          Thread.sleep(PAUSE_BETWEEN_PINGS);
        } catch (InterruptedException ie) {
          LoggingManager.warn(KeepAliveLogic.class, "Interrupted", ie);
        }

        synchronized (_keepAliveLock) {
          if (_keepAliveState == KeepAliveStates.QUEUED) {
            LoggingManager.debug(KeepAliveLogic.class, "Ping was queued, going to busy and reping");
            _keepAliveState = KeepAliveStates.BUSY;
          } else {
            LoggingManager.debug(KeepAliveLogic.class, "Going back to idle");
            _keepAliveState = KeepAliveStates.IDLE;
            break;
          }
        }
      }
    }

    private void pingServer() {
      LoggingManager.debug(KeepAliveLogic.class, "Pinging server to keep alive");

      try {
        // Going through accessTransport means a ping reconnects a dropped transport, or creates
        // one; any failure is logged and does not end the loop.
        AnonymousTransport anon = (AnonymousTransport) LiveConnectionProvider.this.accessTransport().accessServerStub();
        anon.ping();
      } catch (Exception e) {
        LoggingManager.severe(KeepAliveLogic.class, "Unexpected exception in keepAlive", e);
      }
    }
  }

  public final void assignUser(String user) {
    this._user = user;
  }

  @Override
  public final String accessUser() {
    return this._user;
  }

  public final void assignCampaign(String campaign) {
    this._campaign = campaign;
  }

  @Override
  public final String accessCampaign() {
    return _campaign;
  }

  /**
   * The list allows duplicates, so a listener added twice is notified twice and one remove call
   * drops only one occurrence.
   */
  private final ArrayList<GoldPurchasedListener> _listeners = new ArrayList<>();

  @Override
  public final void addGoldPurchaseListener(GoldPurchasedListener listener) {
    synchronized (_listeners) {
      this._listeners.add(listener);
    }
  }

  @Override
  public final void removeGoldPurchaseListener(GoldPurchasedListener listener) {
    synchronized (_listeners) {
      this._listeners.remove(listener);
    }
  }

  /**
   * Dispatch holds the list lock, so add and remove from other threads wait until it ends, and an
   * exception from one listener is logged while the rest are still notified.
   */
  @Override
  public final void handleNewGoldPurchased(GoldPurchaseUpdate goldUpdate) {
    synchronized (_listeners) {
      for (GoldPurchasedListener listener : this._listeners)
        try {
          listener.handleNewGoldPurchased(goldUpdate);
        } catch (Exception e) {
          LoggingManager.severe(LiveConnectionProvider.class, "Listener bombed: " + listener, e);
        }
    }
  }

  @Override
  public void recognizeProductDownloaded(ProductMetaData product) {// Empty
  }

  @Override
  public void postInit() {// Empty
  }

  /**
   * Called by accessTransport once per newly built transport; the returned listener is registered
   * there and removed again in disconnect.
   */
  protected abstract ConnectionListener buildConnectionListener();
}
