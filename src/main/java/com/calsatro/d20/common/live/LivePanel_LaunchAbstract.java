/*
 * Builds the shared launch form: alias, password, IP, host port and RPC port fields, plus a lobby
 * session box and a link-code lookup. It then turns a confirmed form into a running app instance.
 * buildContent creates the widgets and asks the subclass for its options panel. initialize then
 * loads launch.prp from the subclass's folder, applies system-property overrides and fills the
 * combos on the Swing thread. Pressing OK runs LaunchAction, which validates the input, writes the
 * properties back and, through launchHandler, starts LaunchTask on a worker thread; that task
 * builds the target app, wires in the session and plugin, and disposes the window on success. The
 * volatile _isLaunching flag blocks a second launch while one is in progress, and it is cleared
 * when verification, pre-init or the launch itself fails.
 */
package com.calsatro.d20.common.live;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.lf.LabeledPanel;
import com.calsatro.d20.common.live.lobby.GameLobbySession;
import com.calsatro.d20.common.live.lobby.GameLobbySessionManager;
import com.calsatro.d20.common.live.lobby.LivePanel_ManageLobbySessions;
import com.calsatro.d20.common.srd.SRDLocator;
import com.calsatro.d20.dm.transport.PlayerMessenger;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.lf.SwingSafe;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.HorizontalLayout;

/**
 * Abstract base parameterised by the app type A, which LaunchTask creates by reflection from
 * defineTarget. Subclasses supply the nature text, type name, options panel, reference plugin
 * name, whether an IP is shown, and the properties folder.
 */
public abstract class LivePanel_LaunchAbstract<A extends AbstractApp<?>> extends LivePanel_Abstract {

    /**
     * Names of JVM system properties read in initialize; when one is set it wins over the saved or
     * default value. The password is never written to launch.prp, so AUTO_SELECT_PASSWORD_KEY is
     * its only preset source.
     */
    public static final String AUTO_SELECT_ALIAS_KEY = "d20Pro.alias";
    public static final String AUTO_SELECT_IP_KEY = "d20Pro.IP";
    public static final String AUTO_SELECT_PORT_KEY = "d20Pro.port";
    public static final String AUTO_SELECT_PASSWORD_KEY = "d20Pro.password";
    public static final String AUTO_SELECT_HTTP_PORT = "d20Pro.http_port";

    private static final Logger lg = Logger.getLogger(LivePanel_LaunchAbstract.class);
    private static final String DELIM = "|";

    /**
     * Stored in the "pref" subfolder of getFile_LogonPropertiesFolder; see
     * getFile_LogonProperties.
     */
    private static final String LAUNCH_PRP = "launch.prp";

    private static final Integer MAX_CONNECTION_RETRIES = 5;
    protected int _connectionRetries = 0;

    /**
     * Read-only display of the chosen lobby session name, created only in buildContent_Session.
     * initialize and writeProperties dereference it, so that method must have run (through the
     * subclass's content) before either is reached.
     */
    protected JTextField boxSession;
    /**
     * The selected lobby session. It is set by link-code lookup, setGameSession or the saved
     * channel in initialize, and cleared by the Clear action; LaunchTask creates a fresh one if it
     * is still null at launch.
     */
    protected GameLobbySession _gameSession;

    /**
     * Filled lazily on a background task by InitializeRabbitMQTask when the "Off" selector fires.
     * This is separate from _sessionManager, which initialize creates and
     * accessGameLobbySessionManager returns.
     */
    protected GameLobbySessionManager sessionManager;

    /**
     * Paired in one ButtonGroup; oversizeEnabled is what isTouch reports, what is saved as
     * "touch", and what is passed to doAppInit.
     */
    protected JRadioButton oversizeEnabled;
    protected JRadioButton oversizeDisabled;

    /**
     * Selected by default; its state is saved as "enable_tcp" by writeProperties.
     */
    protected JRadioButton tcpEnabled;

    protected JRadioButton sessionEnabled;

    private JButton _buttonLobby;
    private JTextField _textName;
    private JPasswordField _textPassword;
    /**
     * Editable IP combo whose selected item, not the _ip field, is what accessIP, validation and
     * the saved IP history read.
     */
    private JComboBox _comboIP;
    /**
     * Read-only mirror of the chosen IP, filled from the auto-select property or from the current
     * game session.
     */
    public JTextField _ip;
    public JTextField _linkCode;
    /**
     * Editable port combo; accessPortString, validatePort and the saved port history read it
     * rather than _port.
     */
    private JComboBox _comboPort;
    public JTextField _port;

    private JLabel _tcpAndPortLabel;
    /**
     * RPC port combo. Inside initialize's Swing logic a local String with the same name hides it,
     * which is why that code reaches the field through LivePanel_LaunchAbstract.this.
     */
    private JComboBox http_port;
    private String _defaultSessionName;
    private String _textCampaignName;
    private LivePanelOKCancelConstruct _construct;

    private LabeledPanel _launchOptions;
    private GameLobbySessionManager _sessionManager;

    /**
     * Volatile because LaunchAction reads and sets _isLaunching on the Swing thread, while
     * LaunchTask clears it from its worker thread.
     */
    private volatile boolean _isLaunching = false, _isInitialized = false;

    /**
     * Order matters. The shared fields and _linkCode must exist before buildContent_LaunchOptions
     * so the subclass can place them, and buildConstruct must come last because it wraps the
     * _launchOptions panel that call returns.
     */
    @Override
    protected final JComponent buildContent() {
        _textName = D20LF.T.field("", 20);
        _textName.setToolTipText(LivePanel_LaunchAbstract.Tooltips.NAME);

        _textPassword = new JPasswordField("");
        _textPassword.setFont(D20LF.F.common(20.0f));
        _textPassword.setToolTipText(LivePanel_LaunchAbstract.Tooltips.PASS);
        // A zero echo character makes JPasswordField show the typed text as it is instead of
        // masking it.
        _textPassword.setEchoChar('\0');

        _comboIP = D20LF.Spcl.combo();
        _comboIP.setFont(D20LF.F.common(20.0f));
        _comboIP.setEditable(true);
        _comboIP.setToolTipText(LivePanel_LaunchAbstract.Tooltips.IP);
        _comboIP.setEnabled(true);

        _comboPort = D20LF.Spcl.combo();
        _comboPort.setFont(D20LF.F.common(16.0f));
        _comboPort.setEditable(true);
        _comboPort.setToolTipText(LivePanel_LaunchAbstract.Tooltips.PORT);
        _comboPort.setEnabled(true);

        http_port = D20LF.Spcl.combo();
        http_port.setFont(D20LF.F.common(16.0f));
        http_port.setEditable(true);
        // Only a tooltip is set here; initialize later supplies this combo's model from the saved
        // RPC port history, defaulting to 8090.
        http_port.setToolTipText("Local port for Remote Procedure Calls. Generally RPC port can be left " +
                "alone and does not require firewall rules");

        _ip = LAF.Text.field();
        _ip.setFont(D20LF.F.common(16.0f));
        _ip.setToolTipText("TCP/IP Address for peer to peer connections");
        // Not editable by the user: the text is written only by code, from the IP auto-select
        // property or from the game session.
        _ip.setEditable(false);
        _ip.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));


        _port = LAF.Text.field();
        _port.setFont(D20LF.F.common(16.0f));
        _port.setToolTipText("Port for peer to peer connections");
        _port.setEditable(true);

        buildContent_LinkCode();

        _launchOptions = buildContent_LaunchOptions();

        _construct = buildConstruct();
        return _construct;
    }

    /**
     * Constructing the task is enough: its constructor starts the thread, so no reference is kept.
     */
    private void runInitRabbitMQ() {
        new InitializeRabbitMQTask(this);
    }

    /**
     * Copies IP, port and private key from the current session into both the combos and the mirror
     * fields. It does nothing when no session is set, and it needs _linkCode to be built already.
     */
    private void updateIPandPort() {
        if(_gameSession != null) {
            _ip.setText(_gameSession.getIp());
            _comboIP.setSelectedItem(_gameSession.getIp());
            _port.setText(_gameSession.getPort());
            _comboPort.setSelectedItem(_gameSession.getPort());
            _linkCode.setText(_gameSession.getPrivKey());
        }
    }

    public JTextField accessIPText() {

        return _ip;
    }

    public JTextField accessPortText() {
        return _port;
    }

    private JComponent showIPandPort() {
        String current = "Current IP: ";

        if(_gameSession != null) {
            current = current + _gameSession.getIp() + " Port: " + _gameSession.getPort();
        } else {
            current = current + _comboIP.getSelectedItem() + " Port: " + _comboPort.getSelectedItem();
        }
        JComponent area = LAF.Area.clear(new HorizontalLayout());
        _tcpAndPortLabel = new JLabel(current);
        _tcpAndPortLabel.setFont(D20LF.F.common(14.00f));
        _tcpAndPortLabel.setForeground(Color.WHITE);
        _tcpAndPortLabel.setToolTipText("The current IP and PORT defined by the current session");
        area.add(_tcpAndPortLabel);
        return area;
    }

    /**
     * Builds the On/Off row for direct networking. Choosing Off starts the background
     * lobby-manager task if sessionManager is still null, then both choices call
     * initTCPIPOrSession. Off is created disabled, so the user cannot pick it from this row.
     */
    private JComponent initTCPOrSessionSelector() {
        ButtonGroup buttonGroup = new ButtonGroup();
        tcpEnabled = new JRadioButton("On", true);
        tcpEnabled.setForeground(Color.WHITE);
        sessionEnabled = new JRadioButton("Off", false);
        sessionEnabled.setForeground(Color.WHITE);

        sessionEnabled.addActionListener(e -> {
            if(sessionManager == null) {
                runInitRabbitMQ();
            }
            initTCPIPOrSession();
        });

        tcpEnabled.addActionListener(e -> {
            initTCPIPOrSession();
        });

        sessionEnabled.setEnabled(false); // session lobby networking is currently disabled

        buttonGroup.add(tcpEnabled);
        buttonGroup.add(sessionEnabled);

        JComponent buttons = LAF.Area.clear(new HorizontalLayout());
        JLabel label = new JLabel("Direct IP Networking (TCP/IP):  ");
        label.setFont(D20LF.F.common(14.00f));
        label.setForeground(Color.WHITE);
        label.setToolTipText("Click here to switch to using a direct TCP/IP networking solution. " +
                "You will likely need to configure your router's firewall to match the port you select.");
        buttons.add(label);
        buttons.add(tcpEnabled);
        buttons.add(sessionEnabled);

        return buttons;
    }

    /**
     * Off starts selected, but initialize overrides the choice from the saved "touch" value, whose
     * default is "true". On a first run with no file, oversize therefore ends up On.
     */
    private JComponent initOversizeButtons() {
        ButtonGroup OversizeInterface = new ButtonGroup();

        oversizeEnabled = new JRadioButton("On", false);
        oversizeEnabled.setForeground(Color.WHITE);
        oversizeDisabled = new JRadioButton("Off", true);
        oversizeDisabled.setForeground(Color.WHITE);

        OversizeInterface.add(oversizeEnabled);
        OversizeInterface.add(oversizeDisabled);

        JComponent buttons = LAF.Area.clear(new HorizontalLayout());
        JLabel label = new JLabel("Oversized Interface:  ");
        label.setFont(D20LF.F.common(14.00f));
        label.setForeground(Color.WHITE);
        label.setToolTipText("Enables slightly larger UI elements suitable for touch or large displays. " +
                "Additionally, we add a corner toggle to the UI panels.");
        buttons.add(label);
        buttons.add(oversizeEnabled);
        buttons.add(oversizeDisabled);

        return buttons;
    }

    private void initTCPIPOrSession() {
    }

    private boolean isTouch() {
        return oversizeEnabled.isSelected();
    }

    protected boolean isTCPEnabled() { return tcpEnabled.isSelected(); }

    /**
     * OK runs LaunchAction and cancel runs CancelAction; subclasses may override this to supply a
     * different construct.
     */
    protected LivePanelOKCancelConstruct buildConstruct() {
        final LivePanelOKCancelConstruct construct = new LivePanelOKCancelConstruct(peekNature(), _launchOptions, new LaunchAction(), new CancelAction());
        return construct;
    }

    protected abstract String peekNature();

    protected final LivePanelOKCancelConstruct peekConstruct() {
        return _construct;
    }

    private void setVisibleAdvancedLaunchOptions(boolean makeVisible) {
    }

    /**
     * Only the oversize row is placed in the tinted area. initTCPOrSessionSelector is called for
     * its effect of creating tcpEnabled and sessionEnabled, which isTCPEnabled and writeProperties
     * read; the row it returns is not added here.
     */
    protected final JComponent buildAdvancedButtonRow() {
        JComponent area = LAF.Area.clear(new VerticalFlowLayout(VerticalFlowLayout.TOP, 1, 3, true, false));
        area.add(initOversizeButtons());

        // Pushes any session chosen so far into the IP, port and link-code fields as the row is
        // built.
        updateIPandPort();


        initTCPOrSessionSelector();

        D20TintPanel tint = new D20TintPanel(0xBF);
        tint.add(area, BorderLayout.CENTER);
        return tint;
    }

    protected abstract int defineFirstAdvancedRow();

    protected final LabeledPanel accessLaunchOptions() {
        return _launchOptions;
    }

    protected abstract LabeledPanel buildContent_LaunchOptions();

    protected abstract Class<? extends A> defineTarget();

    protected abstract String defineType();

    protected abstract void launchPreInit() throws UserVisibleException;

    protected abstract void launch(A app) throws Exception;

    /**
     * Must run off the Swing event thread, and SwingSafe.throwIfEventThread enforces that;
     * LaunchTask calls it from its worker thread. A null plugin name returns null instead of
     * looking anything up.
     */
    private SRDPlugin resolveSRD() throws UserVisibleException {
        SwingSafe.throwIfEventThread();

        final String srd = peekSRD();
        if (null == srd) {
            lg.info("No Reference Plugin specified.");
            return null;
        }

        return SRDLocator.instantiate(srd, SRDLocator.locatePlugins());
    }

    protected abstract String peekSRD() throws UserVisibleException;

    protected abstract boolean showIP();

    /**
     * Hook run last in verifyInput, after alias, ports and IP have passed; throwing here stops the
     * launch and shows the message.
     */
    protected void verifyAdditional() throws VerificationException {
    }

    protected abstract String peekTitleIP();

    /**
     * Clears the in-progress flag so the OK action will accept another launch attempt.
     */
    protected final void abortLaunch() {
        _isLaunching = false;
    }

    protected final void setDefaultSessionName(String value) {
        _defaultSessionName = value;
    }

    /**
     * Runs after verification and saving; subclasses can override it to defer or wrap the start,
     * and must call doLaunch themselves if they still want the launch.
     */
    protected void launchHandler() {
        doLaunch();
    }

    /**
     * The LaunchTask constructor starts its own thread, so this returns immediately.
     */
    protected final void doLaunch() {
        new LaunchTask();
    }

    /**
     * Hook for subclasses to add their own launch properties before they are stored.
     *
     * @param stuff the properties about to be written
     */
    protected void writePropertiesAdditional(Properties stuff) {
    }

    /**
     * Runs on the thread that called initialize, before the Swing-side fill logic is queued.
     */
    protected void preInit() {
    }

    /**
     * Shows a "Connecting to lobby..." blocker over the wrapper's blockable area at once (delay 0)
     * and does the work on the task's own thread. work checks for null again because two tasks
     * could be started before either one assigns sessionManager.
     */
    private class InitializeRabbitMQTask extends BlockerControl {
        private final LivePanel_Abstract _panel;

        private InitializeRabbitMQTask(LivePanel_Abstract panel) {
            super(InitializeRabbitMQTask.class.getName(), "Connecting to lobby...", panel.accessWRP().accessBlockable(), false);
            this._panel = panel;
            setBlockDelay(0);
            startThread();

        }

        @Override
        protected void work() {

            if(sessionManager == null) {
                sessionManager = new GameLobbySessionManager(false);
                sessionManager.initialize();
            }
        }
    }

    /**
     * Runs only once per panel instance. The session manager is built with a flag that is true
     * only for the judge panel, and the saved properties are loaded before any widget is filled,
     * so the Swing logic below can read both.
     */
    @Override
    protected final void initialize() {
        if (_isInitialized)
            return;

        _sessionManager = new GameLobbySessionManager(this instanceof LivePanel_LaunchJudge);
        _sessionManager.initialize();

        final Properties props = new Properties();
        FileLibrary.loadProperties(props, getFile_LogonProperties());

        // Alias precedence is the system property, then the saved "name", then the empty default.
        // For example, with no system property and name=Aria in the file, the alias is "Aria".
        final String alias = System.getProperty(LivePanel_LaunchAbstract.AUTO_SELECT_ALIAS_KEY, props.getProperty(Prop.Key.NAME, Prop.Default.NAME));

        preInit(); // lets subclasses prepare before the view is initialized

        SafeRunnable initLogic = new SafeRunnable("LivePanel_LaunchAbstract.initialize") {
            @Override
            protected void safeRun() {
                _textName.setText(alias);

                if (showIP()) {
                    // The IP combo gets its history only when showIP is true; otherwise it keeps
                    // its empty model, and accessIP returns "".
                    _comboIP.setModel(new DefaultComboBoxModel(readProperties_Combo(props, Prop.Key.IP, Prop.Default.IP)));
                    String IP = System.getProperty(LivePanel_LaunchAbstract.AUTO_SELECT_IP_KEY);
                    if (null != IP) {
                        _comboIP.setSelectedItem(IP);
                        _ip.setText(IP);
                    }


                }
                // With no saved "port", the default yields a one-item model ["10101"].
                _comboPort.setModel(new DefaultComboBoxModel(readProperties_Combo(props, Prop.Key.PORT, Prop.Default.PORT)));


                final String port = System.getProperty(LivePanel_LaunchAbstract.AUTO_SELECT_PORT_KEY);
                if (null != port) {
                    _comboPort.setSelectedItem(port);
                    _port.setText(port);
                }

                http_port.setModel(new DefaultComboBoxModel(readProperties_Combo(props, Prop.Key.HTTP_PORT, Prop.Default.HTTP_PORT)));

                String http_port = System.getProperty(LivePanel_LaunchAbstract.AUTO_SELECT_HTTP_PORT);
                if (null != http_port) {
                    LivePanel_LaunchAbstract.this.http_port.setSelectedItem(http_port);
                }

                // A missing "touch" value defaults to "true"; any text other than a
                // case-insensitive "true" parses as false.
                String isTouch = props.getProperty(Prop.Key.TOUCH, Prop.Default.TOUCH);
                boolean touch = Boolean.parseBoolean(isTouch);
                oversizeEnabled.setSelected(touch);
                oversizeDisabled.setSelected(!touch);

                String isTCPIP = props.getProperty(Prop.Key.ENABLE_TCP, Prop.Default.ENABLE_TCP);
                boolean tcp = Boolean.parseBoolean(isTCPIP);
                tcp = true;
                initTCPIPOrSession();

                // The default channel is a single space, which is not empty, so a first run still
                // looks up a session named " " and clears the box when none matches.
                String channel = props.getProperty(Prop.Key.CHANNEL, Prop.Default.CHANNEL);
                if(channel.isEmpty())
                    LivePanel_LaunchAbstract.this.boxSession.setText("");
                else {

                    _gameSession = _sessionManager.getByName(channel);
                    if (_gameSession != null) {
                        boxSession.setText(_gameSession.getName());
                        // Copies the restored session's IP, port and key into the form.
                        updateIPandPortLabel();
                    } else {
                        LivePanel_LaunchAbstract.this.boxSession.setText("");
                    }
                }

                String password = System.getProperty(LivePanel_LaunchAbstract.AUTO_SELECT_PASSWORD_KEY);
                if (null != password) {
                    LivePanel_LaunchAbstract.this._textPassword.setText(password);
                }

                initializeAdditional(props);

                // On auto-logon, OK is pressed through the construct's queue after the form is
                // filled, which runs LaunchAction with these values; otherwise focus goes to the
                // alias field.
                if (LivePanel_Splash.isAutoLogon()) {
                    _construct.pressOKQueued();
                } else {
                    stashFocusComponent(_textName);
                }

                postInitialize();
            }
        };

        // Sets the flag right after handing the Swing logic off, so a second call returns early
        // even if that logic has not finished yet.
        D20LF.swingSafe(initLogic, true);
        _isInitialized = true;
    }

    protected void initializeAdditional(final Properties props) {
    }

    protected void postInitialize() {
    }

    /**
     * Trimmed, so an alias of only spaces counts as empty in verifyInput.
     */
    public final String accessUsername() {
        return _textName.getText().trim();
    }

    public final JTextField getUsername() {
        return _textName;
    }

    public char[] accessPassword() {
        return _textPassword.getPassword();
    }

    public final JPasswordField getPassword() {
        return _textPassword;
    }

    /**
     * A null selection becomes "", so verifyInput's length check catches an unset IP; surrounding
     * spaces are trimmed.
     */
    public String accessIP() {
        Object selected = _comboIP.getSelectedItem();
        if (null == selected)
            return "";

        return selected.toString().trim();
    }

    public final JComboBox getIP() {
        return _comboIP;
    }

    public final JComboBox getPort() {
        return _comboPort;
    }

    public final JComboBox getHttpPort() {
        return http_port;
    }

    public GameLobbySession getGameSession() {
        return _gameSession;
    }

    public void updateIPandPortLabel() {
        updateIPandPort();
    }

    /**
     * A null session clears _gameSession but leaves the name box text as it was. A non-null one
     * refreshes the IP, port and link code and prints its id and IP to standard output.
     */
    public void setGameSession(GameLobbySession session) {
        if(session != null) {
            boxSession.setText(session.getName());
        }
        this._gameSession = session;

        if (this._gameSession != null) {
            updateIPandPortLabel();
            System.out.println("session ID is " + _gameSession.getSessionId());
            System.out.println("session IP " + _gameSession.getIp());
        }
    }

    /**
     * Lookup does nothing when the field is empty. Otherwise it refreshes the manager from
     * initialize, scans its sessions for a private key equal to the text ignoring case, and takes
     * the first match. A match sets the session, name box and both combos, but not the _ip and
     * _port mirrors; no match leaves everything unchanged. The caller decides where the returned
     * area goes.
     */
    protected JComponent buildContent_LinkCode() {
        _linkCode = LAF.Text.field();
        _linkCode.setFont(D20LF.F.common(16.0f));
        _linkCode.setToolTipText("Share this code with your players to let them find your game in the lobby quickly");
        _linkCode.setCursor(new Cursor(Cursor.TEXT_CURSOR));
        _linkCode.setEditable(true);

        Action findSessionAction = new AbstractAction("Lookup") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(!_linkCode.getText().isEmpty()) {
                    String link = _linkCode.getText();
                    accessGameLobbySessionManager().refresh();
                    for (GameLobbySession session : accessGameLobbySessionManager().getSessions()) {
                        if(session.getPrivKey().equalsIgnoreCase(link)) {
                            _gameSession = session;
                            boxSession.setText(session.getName());
                            _comboIP.setSelectedItem(session.getIp());
                            _comboPort.setSelectedItem(session.getPort());
                            break;
                        }
                    }
                }
            }
        };


        JComponent area = LAF.Area.clear(new BorderLayout(2, 0));
        area.add(_linkCode, BorderLayout.CENTER);
        JButton findSessionButton = LAF.Button.common(findSessionAction);
        area.add(findSessionButton, BorderLayout.EAST);

        return area;
    }

    /**
     * Also records the campaign name from the live context. Clicking the read-only session box
     * runs the same Manage action as the button. Clear drops the session and link code but leaves
     * the IP and port combos as they are.
     */
    protected JComponent buildContent_Session() {
        _textCampaignName = accessWRP().accessLive().accessCampaign();
        boxSession = LAF.Text.field();
        boxSession.setFont(D20LF.F.common(16.0f));
        boxSession.setToolTipText(Tooltips.GAME_SESSION);
        boxSession.setCursor(new Cursor(Cursor.HAND_CURSOR));
        boxSession.setEditable(false);

        Action manageLobbySessionAction = new AbstractAction("Manage...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                manageLobbySessions();
            }
        };

        Action clearSessionAction = new AbstractAction("Clear") {
            @Override
            public void actionPerformed(ActionEvent e) {
                _gameSession = null;
                boxSession.setText("");
                _linkCode.setText("");
            }
        };

        ButtonMimicAdapter adapter = new ButtonMimicAdapter(boxSession, manageLobbySessionAction);

        JComponent area = LAF.Area.clear(new BorderLayout(2, 0));
        area.add(boxSession, BorderLayout.CENTER);
        _buttonLobby = LAF.Button.common(manageLobbySessionAction);
        JButton clearSession = LAF.Button.common(clearSessionAction);

        JComponent buttonPanel = D20LF.Pnl.stackRight(clearSession, new JComponent[]{_buttonLobby}, 1);

        area.add(buttonPanel, BorderLayout.EAST);

        return area;
    }

    public final GameLobbySessionManager accessGameLobbySessionManager() {
        return _sessionManager;
    }

    /**
     * Replaces the current panel with the session manager view. That view gets this panel and the
     * alias, IP and port widgets, so its choices can be written back into this form.
     */
    protected void manageLobbySessions() {
        accessWRP().assignPanel(new LivePanel_ManageLobbySessions(this, _textName, accessWRP().accessLive().accessCampaign(), _comboIP, _comboPort));
    }

    protected abstract String getLogonPropertiesPath();

    /**
     * For example, a folder /home/u/app resolves to /home/u/app/pref/launch.prp; the same file is
     * read in initialize and written in writeProperties.
     */
    private File getFile_LogonProperties() {
        return new File(getFile_LogonPropertiesFolder(), "pref/" + LAUNCH_PRP);
    }

    protected abstract File getFile_LogonPropertiesFolder();

    /**
     * Trims the selected item, so " 10101 " validates as 10101.
     */
    public final String accessPortString() {
        return _comboPort.getSelectedItem().toString().trim();
    }

    public final String accessHttpPortString() {
        return http_port.getSelectedItem().toString().trim();
    }

    /**
     * @throws VerificationException if invalid port
     * @return port number parsed from UI
     */
    protected final int validatePort() throws VerificationException {
        // Checks run in order: blank input focuses the combo and fails; non-numeric input such as
        // "abc" fails and carries the NumberFormatException as its cause; "70000" fails the 1 to
        // 65535 range; "10101" returns 10101.
        final String portStr = accessPortString();
        if (portStr.length() == 0) {
            _comboPort.requestFocus();
            throw new VerificationException("Enter a port.  The default value is " + Prop.Default.PORT + ".");
        }

        int port;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException nfe) {
            throw new VerificationException("Invalid port.  Try the default value " + Prop.Default.PORT + ".", nfe);
        }

        if (port < 1 || port > 65535) {
            throw new VerificationException("Invalid port.  The port must be between 1 and 65535.  Try the default value " + Prop.Default.PORT + ".");
        }

        return port;
    }

    protected final int validateHttpPort() throws VerificationException {
        // Same rules as validatePort, applied to the RPC port combo, with 8090 as the suggested
        // default.
        final String portStr = accessHttpPortString();
        if (portStr.length() == 0) {
            http_port.requestFocus();
            throw new VerificationException("Enter a port.  The default value is " + Prop.Default.HTTP_PORT + ".");
        }

        int port;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException nfe) {
            throw new VerificationException("Invalid port.  Try the default value " + Prop.Default.HTTP_PORT + ".", nfe);
        }

        if (port < 1 || port > 65535) {
            throw new VerificationException("Invalid port.  The port must be between 1 and 65535.  Try the default value " + Prop.Default.HTTP_PORT + ".");
        }

        return port;
    }

    private String[] readProperties_Combo(final Properties props, final String key, final String dft) {
        final Set<String> items = new LinkedHashSet<String>();

        final StringTokenizer sToke = new StringTokenizer(props.getProperty(key, dft), DELIM);
        while (sToke.hasMoreTokens()) {
            items.add(sToke.nextToken());
        }

        return items.toArray(new String[items.size()]);
    }

    /**
     * Persist the redux of value selected by user and the existing history.
     *
     * @param header the selected user value
     * @param model  the model from combo with history of prior values
     * @return the persisted property
     */
    protected final String writeProperties_Combo(final String header, final ComboBoxModel model) {
        // The chosen value comes first, followed by at most the first 10 model entries, so at most
        // 11 values are written. It does not remove the chosen value from the history; with header
        // "10101" and model ["10101", "9000"] the result is "10101|10101|9000", which
        // readProperties_Combo reads back as ["10101", "9000"].
        StringBuffer buf = new StringBuffer(header);
        int numEntries = Math.min(model.getSize(), 10);
        for (int i = 0; i < numEntries; i++) {
            String element = model.getElementAt(i).toString();
            buf.append(DELIM).append(element);
        }
        return buf.toString();
    }

    /**
     * Fills the fields directly with no validation; checks happen only when OK runs LaunchAction.
     */
    protected void populate(String alias, String password, String IP, String port, String httpPort) {
        _textName.setText(alias);
        _textPassword.setText(password);
        _comboIP.setSelectedItem(IP);
        _comboPort.setSelectedItem(port);
        http_port.setSelectedItem(httpPort);
    }

    /**
     * Key holds the property names used in launch.prp; Default holds the fallback used when a key
     * is missing.
     */
    public static final class Prop {
        public interface Key {
            public static final String NAME = "name", IP = "ip", PORT = "port", CAMP = "campaign", TOUCH = "touch", HTTP_PORT = "http_port",
                    ENABLE_TCP = "enable_tcp", CHANNEL = "session";
        }

        public interface Default {
            public static final String NAME = "",
                    IP = "127.0.0.1",
                    PORT = "10101",
                    CAMP = "",
                    SESS = "",
                    TOUCH = Boolean.TRUE.toString(),
                    HTTP_PORT = "8090",
                    ENABLE_TCP = "true",
                    CHANNEL = " ";
        }
    }

    /**
     * Label texts shared with subclasses that lay out the options panel.
     */
    protected static final class Labels {
        protected static final String NAME = "alias";
        protected static final String PASS = "password";
        protected static final String LINK_CODE = "link code";
        protected static final String IP = "IP address";
        protected static final String PORT = "host port";
        protected static final String CAMPAIGN = "campaign";
        protected static final String HTTP_PORT = "RPC port";
        protected static final String TOUCH = "use touch";
        protected static final String OPTIONS = "";
        protected static final String CHANNELS = "sessions";
        protected static final String CHANNEL = "session";
    }

    protected static final class Tooltips {
        protected static final String NAME = "You will be known to other participants by your alias.";
        protected static final String PASS = "Game/Session password (recommended).  This can be left blank for public games.";
        protected static final String IP = "The internet address to connect too.  Ask the Judge to press the 'What is My IP' button and type that in.";
        protected static final String PORT = "An optional port necessary for certain networks.  The Judge defines the port so ask them for this number.  Usually the port is 10101";
        protected static final String CAMPAIGN = "The active Campaign, which defines the rule-set and resources loaded to the tabletop";
        protected static final String GAME_SESSION = "The hosted games session name - used for lobby and game finding";
        protected static final String CHANNEL = "The hosted games session name - used for lobby and game finding";
    }

    /**
     * The flag is raised before verification, so repeated clicks while a launch is in progress are
     * ignored. A verification failure lowers the flag and shows the error. A failure to save
     * properties is only logged, so the launch still goes ahead through launchHandler.
     */
    private class LaunchAction extends AbstractAction {

        private LaunchAction() {
            putValue(SHORT_DESCRIPTION, "Launch " + defineType());
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (_isLaunching) {
                // The throwaway exception records the stack of the duplicate attempt in the debug
                // log.
                LoggingManager.debug(LaunchAction.class, "Ignoring simultaneous attempt to launch.", new Exception("Stack!"));
                return;
            }

            _isLaunching = true;

            try {
                verifyInput();

                writeProperties();

                launchHandler();
            } catch (VerificationException ve) {
                _isLaunching = false;
                D20LF.Dlg.showError(accessContent(), ve);
            }
        }

        /**
         * The first failed check focuses its field where one applies and throws. The order is:
         * alias present, alias allowed by PlayerMessenger, host port, RPC port, IP when shown,
         * then the subclass check.
         */
        private void verifyInput() throws VerificationException {
            String username = accessUsername();
            if (username.length() == 0) {
                _textName.requestFocus();
                throw new VerificationException("Please enter your alias.");
            }

            if (!PlayerMessenger.allowedParticipantName(username)) {
                _textName.requestFocus();
                throw new VerificationException(PlayerMessenger.formatErrorMessage_ParticipantNameWithInvalidCharacters(username));
            }

            validatePort();
            validateHttpPort();

            if (showIP()) {
                String ip = accessIP();
                if (ip.length() == 0) {
                    _comboIP.requestFocus();
                    throw new VerificationException("Enter the IP adress for the Host.");
                }
            }

            verifyAdditional();
        }

        /**
         * Saves alias, IP, port and RPC port histories, session name, touch and TCP choices, plus
         * subclass extras; the password is not saved. When showIP is false the IP header is "", so
         * the saved value starts with a bar that readProperties_Combo later drops.
         */
        private void writeProperties() {
            try {
                final Properties props = new Properties();
                props.setProperty(Prop.Key.NAME, accessUsername());
                props.setProperty(Prop.Key.IP, writeProperties_Combo(accessIP(), _comboIP.getModel()));
                props.setProperty(Prop.Key.PORT, writeProperties_Combo(accessPortString(), _comboPort.getModel()));
                props.setProperty(Prop.Key.CHANNEL, boxSession.getText());
                props.setProperty(Prop.Key.TOUCH, Boolean.toString(isTouch()));
                props.setProperty(Prop.Key.ENABLE_TCP, Boolean.toString(isTCPEnabled()));
                props.setProperty(Prop.Key.HTTP_PORT, writeProperties_Combo(accessHttpPortString(), http_port.getModel()));
                writePropertiesAdditional(props);

                FileLibrary.storeProperties(props, getFile_LogonProperties(), defineType() + " connection properties");
            } catch (Exception e) {
                final String msg = "Failed to write properties";
                LoggingManager.warn(LaunchAction.class, msg, e);
            }
        }
    }

    /**
     * Runs on the thread started by its constructor, so the blocking pre-init and plugin lookup
     * stay off the Swing event thread.
     */
    private class LaunchTask extends AbstractPanelTask {

        private LaunchTask() {
            super(LaunchTask.class);
            startThread();
        }

        @Override
        protected void logic() {
            final LiveFrameWRP wrp = accessWRP();

            final JFrame anchor = (JFrame) SwingUtilities.getWindowAncestor(wrp);

            Random rand = new Random();
            int interval = 2000;

            try {
                // A pre-init failure ends the task and lowers the flag. A message containing
                // "NotConnectedException" gets a longer dialog about checking the host address and
                // port; any other message gets the plain error dialog.
                launchPreInit();
            } catch (UserVisibleException uve) {
                _isLaunching = false;
                if (uve.getMessage().contains("NotConnectedException")) {

                    D20LF.Dlg.showError(anchor, "The IP address (" + accessIP() + ":" + accessPortString() + ") and port could not be found or the response timed out.\n\n" +
                            "Please verify the the IP address with your Host.\n\n" +
                            "If you are using a VPN or connecting on a LAN, you may need to use an IP different from the IP listed.\n\n" +
                            "As an example, many local networks use IP's in the 192.x.x.x or 10.x.x.x address blocks.\n\n" +
                            "For more information, please contact support on discord or look at our guide (guide.example).\n\n", uve);
                } else {
                    D20LF.Dlg.showError(anchor, uve);
                }
                return;
            }

            // Remembered so the form can be shown again if anything below fails.
            final LivePanel_Abstract current = wrp.accessCurrentPanel();
            A app = null;
            try {
                // Class.newInstance needs an accessible no-argument constructor; any failure there
                // falls into the Throwable handler below.
                app = defineTarget().newInstance();
                app.assignUsername(accessUsername());
                app.assignHints(wrp.accessHints());

                app.pokeTitleIP(peekTitleIP());

                // A plugin lookup failure is only reported; the launch continues, and pokeSRD is
                // not called for that attempt.
                try {
                    final SRDPlugin plugin = resolveSRD();
                    app.pokeSRD(plugin);
                } catch (UserVisibleException e) {
                    D20LF.Dlg.showError(anchor, "Failed to access Reference Plugin", e);
                }

                // create a game session when none was chosen
                if (_gameSession == null) {
                    _gameSession = new GameLobbySession();
                    // The key is the username, an underscore and four random letters, for example
                    // "Aria_QxRb".
                    _gameSession.setPrivKey(app.accessUsername() + "_" + RandomStringUtils.random(4, true,false));
                }

                app.setGameSession(_gameSession);

                launch(app);

                // The app is initialised only after the subclass's launch hook returns; after that
                // the launch screen's slideshow is stopped and its window is disposed.
                updateMessage("Initializing...");
                app.doAppInit(wrp.accessBlockable(), isTouch());
                wrp.assignMarkedForDeath(false);
                wrp.accessSlideshow().kill();
                wrp.disposeWindow();
            } catch (Throwable t) {
                _isLaunching = false;
                // A failure to start the server on its port is shown, logged as fatal and ends the
                // JVM with status -1. Other failures disconnect only if the app got as far as
                // having a campaign with a game log, then the flag is cleared and the previous
                // panel is restored.
                if (t.getMessage() != null && t.getMessage().contains("Failed to start GM Server on port")) {
                    final String msg = "Unexpected fatal exception";
                    D20LF.Dlg.showError(anchor, msg, t);
                    LoggingManager.fatal(LivePanel_LaunchAbstract.class, msg, t);
                    System.exit(-1);
                } else {
                    try {
                        if (app != null && app.accessCampaign() != null && app.accessCampaign().getGameLog() != null) {
                            wrp.disconnect();
                        }
                    } catch (Exception e) {
                        LoggingManager.warn(LivePanel_LaunchAbstract.class, "Failed to disconnect after launch failure", e);
                    }
                }
                abortLaunch();
                wrp.assignPanel(current);
            }
        }
    }

    private class CancelAction extends AbstractAction {

        private CancelAction() {
            putValue(SHORT_DESCRIPTION, "Cancel launch");
        }

        /**
         * Returns to the welcome panel; it does not change _isLaunching.
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final LiveFrameWRP wrp = accessWRP();
            wrp.assignPanel(wrp.panelWelcome());
        }
    }

}
