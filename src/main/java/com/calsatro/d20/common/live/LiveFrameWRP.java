/*
 * Hosts the modal Live window: a layered view with a slideshow backdrop underneath a content area
 * that shows one panel at a time inside a blocker. Panels are swapped on the Swing thread by
 * assignPanel, and each is then initialized in a background blocking task. An inner subclass of
 * the connection provider supplies a listener that sends the user to logout when the session is
 * invalidated, and it reacts to license purchases. The frame also reaches server services through
 * the shared transport, marks its title with host and port overrides from system properties, and
 * caches XML preferences.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.hints.HintsManager;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.d20server.communications.messages.UserHomeUpdate;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.calsatro.transport2.client.ConnectionListener;
import com.calsatro.transport2.client.TransportClient;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

import org.jdesktop.swingx.JXPanel;

public final class LiveFrameWRP extends MGWindowReadyPanel {
  private final LiveSlideshow _slideshow;

  private BlockerView _blockable;

  private final Backdrop _areaBackdrop;

  private final JComponent _areaContent;

  /**
   * Only the welcome and user home panels are kept for reuse; others, such as splash and
   * transition panels, are created per use and passed straight to assignPanel.
   */
  private final Map<Class<? extends LivePanel_Abstract>, LivePanel_Abstract> _panels;

  private LivePanel_Abstract _currentPanel = null;

  /**
   * Defaults to true, so closing the window exits the JVM unless a caller clears it first.
   */
  private boolean _markedForDeath = true;

  private final HintsManager _hintsContext;

  private final LiveConnectionProvider _live;

  public LiveFrameWRP() {
    // The provider is created here, but no connection exists until accessTransport is first
    // called.
    this._live = new Live();

    this._hintsContext = new HintsManager(this, "Context");

    _areaBackdrop = new Backdrop();
    _areaContent = PanelFactory.newClearPanel();

    _slideshow = new LiveSlideshow(_areaBackdrop);

    // The preferred size comes from the slideshow, so the window matches it.
    setPreferredSize(_slideshow.accessSize());
    buildContent();

    setModal(true);
    setResizable(false);

    _panels = new HashMap<>();
    _panels.put(LivePanel_Welcome.class, new LivePanel_Welcome());
    _panels.put(LivePanel_UserHome.class, new LivePanel_UserHome());
    // The splash goes through assignPanel like any other panel, so it is shown and initialized
    // asynchronously.
    assignPanel(new LivePanel_Splash());
  }

  private class Live extends LiveConnectionProvider {
    @Override
    protected ConnectionListener buildConnectionListener() {
      return new Connector();
    }

    /**
     * The user is told first; then, on the Swing thread, the user home panel is reinitialized only
     * if it is the panel currently shown, and otherwise nothing is refreshed here.
     */
    @Override
    public void handleNewLicensePurchased(LicenseDetails newLicenseInfo) {
      D20LF.Dlg.showInfo(LiveFrameWRP.this, "A new license has arrived.");

      D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".assignPanel()") {
        @Override
        protected void safeRun() {
          if (_currentPanel == panelUserHome())
            new InitializePanelTask(_currentPanel);
        }
      }, true);
    }

    @Override
    public void triggerHint(String key, Component anchor) {
      _hintsContext.triggerHint(key, anchor);
    }
  }

  public LiveConnectionProvider accessLive() {
    return this._live;
  }

  public LivePanel_Abstract accessCurrentPanel() {
    return _currentPanel;
  }

  public HintsManager accessHints() {
    return _hintsContext;
  }

  /**
   * Each call goes through accessTransport, which may connect or reconnect first; UserHomeServices
   * is a view of the same server stub.
   */
  public UserHomeServices accessUserHomeServices() throws LiveConnectionException {
    return (UserHomeServices) accessTransport().accessServerStub();
  }

  /**
   * Nothing is cached, so every call asks the stub for a fresh refresh result.
   */
  public UserHomeUpdate accessUserHomeUpdate() throws LiveConnectionException {
    UserHomeUpdate update = (UserHomeUpdate) accessUserHomeServices().refresh();
    return update;
  }

  /**
   * @return true if user is authorized for the passed in role.
   */
  public boolean isAuthorizedForRole(int role) throws LiveConnectionException {
    // Authorizations are fetched again on every check.
    CalsatroUserAuthorizations auth = accessUserHomeServices().getUserAuthorizations();
    return auth.isAuthorizedForRole(role);
  }

  public TransportClient accessTransport() throws LiveConnectionException {
    return this._live.accessTransport();
  }

  private class Connector implements ConnectionListener {
    /**
     * In order: the current panel is told to disconnect, the window switches to a logout
     * transition, and then the user sees the reason.
     */
    @Override
    public void sessionInvalidated() {
      String msg = "Disconnected due to inactivity.";
      LoggingManager.info(Connector.class, msg);
      _currentPanel.disconnect();
      transition(new LiveTask_Logout());
      D20LF.Dlg.showInfo(LiveFrameWRP.this, msg);
    }

    @Override
    public void updateConnectionStatus(boolean isConnected) {
      // Connection status changes are only logged.
      LoggingManager.info(Connector.class, "^%^%^% isConnected: " + isConnected + "  %^%^%^");
    }

  }

  public void disconnect() {
    this._live.disconnect();
  }

  @Override
  protected void recognizeWindowClosed(WindowEvent we) {
    // disconnect throws when no transport exists, so it is called only when one does.
    if (this._live.isTransportValid())
      disconnect();

    if (_markedForDeath)
      System.exit(0);
  }

  public void assignMarkedForDeath(boolean markedForDeath) {
    this._markedForDeath = markedForDeath;
  }

  public LivePanel_Welcome panelWelcome() {
    return (LivePanel_Welcome) _panels.get(LivePanel_Welcome.class);
  }

  public LivePanel_UserHome panelUserHome() {
    return (LivePanel_UserHome) _panels.get(LivePanel_UserHome.class);
  }

  void transition(LivePanel_Transition.Task task) {
    assignPanel(new LivePanel_Transition(task));
  }

  /**
   * Runs through swingSafe: binds the panel to this frame, makes it current, replaces the content
   * area's children with its content (null content leaves the area empty), revalidates and
   * repaints, and then starts its initialization.
   */
  public void assignPanel(final LivePanel_Abstract panel) {
    D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".assignPanel()") {
      @Override
      protected void safeRun() {
        panel.assignWRP(LiveFrameWRP.this);

        _currentPanel = panel;

        _areaContent.removeAll();
        JComponent areaPanel = panel.accessContent();
        if (null != areaPanel)
          _areaContent.add(areaPanel, BorderLayout.CENTER);
        _areaContent.validate();
        _areaContent.repaint();

        new InitializePanelTask(panel);
      }
    }, true);
  }

  public BlockerView accessBlockable() {
    return _blockable;
  }

  /**
   * Creating the object is enough, because the constructor starts the thread. It passes _blockable
   * as the view to block with a block delay of 0, and work() runs the panel's initialize inside a
   * MinPause of 400.
   */
  private class InitializePanelTask extends BlockerControl {
    private final LivePanel_Abstract _panel;

    private InitializePanelTask(LivePanel_Abstract panel) {
      super(InitializePanelTask.class.getName(), "", _blockable, false);
      this._panel = panel;
      setBlockDelay(0);
      startThread();
    }

    @Override
    protected void work() {
      MinPause paws = new MinPause(400);
      this._panel.initialize();
      paws.conclude();
    }
  }

  /**
   * JLayeredPane has no layout manager, so buildContent sets both layers to this fixed size
   * explicitly.
   */
  private static final Dimension PREF_SIZE = new Dimension(400, 500);

  private void buildContent() {
    JLayeredPane layers = new JLayeredPane();
    // The content at layer 1 is drawn above the backdrop at layer 0.
    layers.add(_areaContent, new Integer(1));
    layers.add(_areaBackdrop, new Integer(0));

    _areaContent.setSize(PREF_SIZE);
    _areaBackdrop.setSize(PREF_SIZE);

    this._blockable = D20LF.Spcl.blocker(layers);
    this._blockable.setAnimated(true);

    setOpaque(true);
    setBackground(Color.BLACK);
    setLayout(new BorderLayout());
    add(_blockable);
  }

  private class Backdrop extends JXPanel {
    private Backdrop() {
      setLayout(new BorderLayout());
      setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      // The slideshow is painted after the panel's own painting, beneath the content layer.
      _slideshow.paint(g);
    }
  }

  public LiveSlideshow accessSlideshow() {
    return _slideshow;
  }

  public static String peekOverriddenHostOrNull() {
    String host = System.getProperty("d20ServerHostOverride");
    return host;
  }

  public static String peekOverriddenPortOrNull() {
    String port = System.getProperty("d20ServerPortOverride");
    return port;
  }

  /**
   * Example: host override "h" and port override "9" turn "D20PRO" into "D20PRO [LIVE:h:9]"; a
   * port without a host is ignored, and with no overrides the title is unchanged.
   */
  public static String decorateTitle(String title) {
    String host = peekOverriddenHostOrNull();
    if (null != host) {
      title += " [LIVE:" + host;

      String port = peekOverriddenPortOrNull();
      if (null != port)
        title += ':' + port;

      title += ']';
    }
    return title;
  }

  @Override
  public String getTitle() {
    return decorateTitle("D20PRO");
  }

  public String accessUser() {
    return this._live.accessUser();
  }

  /**
   * A relative path, resolved against the process working directory.
   */
  private static File prefFile() {
    return new File("D20PROLivePref.xml");
  }

  private LivePreferences _prefs = null;

  /**
   * Reads once and caches: a missing or unreadable file yields defaults, and later calls return
   * the cached object even if the file changes.
   */
  public LivePreferences prefRead() {
    if (null != _prefs)
      return this._prefs;

    File file = prefFile();
    if (file.exists())
      try {
        this._prefs = (LivePreferences) XML.fromXML(file);
      } catch (Exception e) {
        LoggingManager.severe(LiveFrameWRP.class, "Failed to read LivePreference", e);
      }

    if (null == this._prefs)
      this._prefs = new LivePreferences();

    return this._prefs;
  }

  /**
   * Writes the cached preferences, or fresh defaults if they were never read; failures are only
   * logged.
   */
  public void prefWrite() {
    if (null == this._prefs)
      this._prefs = new LivePreferences();

    File file = prefFile();
    try {
      XML.toXML(this._prefs, file);
    } catch (Exception e) {
      LoggingManager.severe(LiveFrameWRP.class, "Failed to write LivePreference to file: " + file.getAbsolutePath(), e);
    }
  }

  public void keepAlive() {
    accessLive().keepAlive();
  }
}
