/*
 * Runs the player side of a networked tabletop game. It extends the shared app base with three
 * parts: a game model that mirrors what the host sends, a transport stub that forwards player
 * actions (attacks, skills, saves, rolls, rotations, marker edits, chat) to the host, and a
 * resource client that fetches images and files. Startup goes through init_PreContent, which
 * builds the resource client, image provider, game model, creature menu, decrypt packet and the
 * role-specific feature and library services, and then init_PostContent, which wires listeners and
 * syncs common data. initTransport has to run before init_PostContent, because that method
 * registers on the transport and bridge that initTransport stores. Host pushes arrive through
 * assignGame, updateItem, deleteCreature, clearMovementForCreature and
 * processCreatureOnInitiative, which change _game and the map view and then repaint.
 */
package com.calsatro.d20.pc;

import com.ralvavia.common.hyperlink.Console_HyperlinkTrigger;
import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.plugin.api.srd.SRDServices;
import com.ralvavia.temp_extraction.plugin.feature.service.common.sync.CommonDataSyncManager_PC;
import com.ralvavia.temp_extraction.plugin.feature.service.effect.manager.AppliedFeatureBehaviorManager_PC;
import com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate.AbstractCreatureClassTemplateLibraryService;
import com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate.CreatureClassTemplateLibraryService_PC;
import com.ralvavia.temp_extraction.plugin.feature.service.library.FeatureBehaviorLibraryService_PC;
import com.ralvavia.temp_extraction.plugin.feature.service.library.pool.PoolLibraryService_PC;
import com.ralvavia.temp_extraction.plugin.feature.service.library.script.ScriptLibraryService_PC;
import com.ralvavia.temp_extraction.plugin.feature.service.library.trigger.AbstractTriggerLibraryService;
import com.ralvavia.temp_extraction.plugin.feature.service.library.trigger.FeatureTriggerLibraryService_PC;
import com.ralvavia.temp_extraction.plugin.feature.service.manager.AbstractFeatureBehaviorManager;
import com.ralvavia.temp_extraction.plugin.feature.service.manager.FeatureBehaviorManager_PC;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CampaignDefinition;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.console.creature.Console_CreatureTemplate;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.creature.action.DeclaredCreatureAction;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.creature.skill.DeclaredCreatureSkill;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.SavingThrowRollListener;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.dice.TouchAttackListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.library.FixedTabGumpSection;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.animation.MapAnimation_FindCreature;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.options.D20OptionsControlPanel;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.plugin.PluginLifecycle;
import com.calsatro.d20.common.rest.util.CreatureChangesStorage;
import com.calsatro.d20.common.transport.PCRemote;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.d20.dm.Time;
import com.calsatro.d20.dm.map.BroadcastArea;
import com.calsatro.d20.dm.map.FogOfWarUtil;
import com.calsatro.d20.dm.map.MapAccess;
import com.calsatro.d20.dm.map.menu.MapMenu_PC;
import com.calsatro.d20.dm.transport.channel.ChannelBox;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.pc.console.Console_MapMarker_Player;
import com.calsatro.d20.pc.console.creature.Console_CreatureTemplate_PC;
import com.calsatro.d20.pc.creature.menu.PlayerMenu_Creature_Main;
import com.calsatro.d20.pc.game.event.UpdateCreatureTask;
import com.calsatro.d20.pc.gamelog.PCGameLogInputController;
import com.calsatro.d20.pc.map.PCMapConsoleView;
import com.calsatro.d20.pc.map.PCMapView;
import com.calsatro.d20.pc.map.instrument.MapInstrument_Default_PC;
import com.calsatro.d20.pc.options.Console_PCOptions;
import com.calsatro.d20.pc.options.D20OptionsControlPanel_PC;
import com.calsatro.d20.pc.options.D20PreferencesModel_PC;
import com.calsatro.d20.pc.options.MapTemplateCommands_PC;
import com.calsatro.d20.pc.portable.Console_UploadCreature;
import com.calsatro.d20.pc.srd.SRDServices_PC;
import com.calsatro.d20.pc.transport.DMStubOnPC;
import com.calsatro.d20.pc.transport.FileUploader;
import com.calsatro.lf.mainmenu.MainMenu;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.res.client.RESClientImpl;
import com.calsatro.transport.activity.ActivityAdapter;
import com.calsatro.transport.client.ConnectionListener;
import com.calsatro.transport.client.TransportClient;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.util.CryptPacket;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.exception.ObjectNotFoundException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.SafeThread;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Player-role app bound to D20PreferencesModel_PC. It is final, so it cannot be subclassed, and
 * several base-class hooks are overridden here as no-ops or fixed messages.
 */
public final class PC extends AbstractApp<D20PreferencesModel_PC> {
    private static final Logger logger = Logger.getLogger(PC.class);

    /**
     * Returned by getPath: a relative folder prefix with a trailing slash, so a name can be
     * appended directly.
     */
    public static final String PATH = "pc/";

    /**
     * Built in init_PreContent on top of _resClient. RES image update listeners register on it,
     * including the map view, which is added in init_PostContent.
     */
    private PCImageProvider _imgProvider;

    /**
     * The player's mirror of the host game. It is created empty in init_PreContent and later
     * filled by assignGame through mimic, so accessGame and accessGameNative keep returning this
     * one instance.
     */
    private PublicGameModel _game;

    /**
     * Set only by initTransport. init_PostContent adds an activity listener to it, and shutdown
     * closes it.
     */
    private TransportClient _transport;

    /**
     * Receives attachPC(this) in init_PostContent, so it stays null until initTransport has run.
     */
    private PCRemote _bridge;

    /**
     * The transport's stub, cast to DMStubOnPC. Outgoing requests in this class go through it.
     */
    private DMStubOnPC _transportStub;

    /**
     * Created in init_PreContent from the campaign's RES location and the stub, and it serves
     * accessGameFile and clearImageCache. It is null before that, which is why the reconnect
     * thread polls it.
     */
    private RESClientImpl _resClient;

    private FileUploader _fileUploader;

    /**
     * Set to "N/A" in init_PreContent; nothing else in this class changes it.
     */
    private String _chatHeader;

    /**
     * Built by buildMVC_OptionsControlPanel. assignGame and advanceInitiative call update on it,
     * so it must exist before either of them runs.
     */
    private D20OptionsControlPanel_PC _options;

    /**
     * Supplies creature popup menus. assignGame replaces it with a freshly initialized menu on
     * every snapshot, and prepareForKeyEvent clears its target.
     */
    private PlayerMenu_Creature_Main _creatureMenu;

    /**
     * Unit mode, game system, diagonal rule and resolution, as received from the host game.
     * _resolution stays null until assignUnitResolution runs, and while it is null
     * accessUnitResolution reports 2.
     */
    private String _units = D20PreferenceModel_Units.defaultMode();
    private String _gameSystem;
    private boolean _countDiagonalAsExtra = true;
    private String _resolution;

    /**
     * Holds the DLC key and the license username. It is set in init_PreContent, or lazily by
     * getCryptPacket if it is still null. A missing key file or any failure still produces a
     * packet, with a null key.
     */
    private CryptPacket _decryptPacket = null;

    /**
     * Replaced wholesale by assignCustomDefense and handed out as the same array reference.
     */
    private String[] _customDefense;

    private String _customSheet;

    private List<HandoutIdentifier> _handouts;

    /**
     * Two lazily created broadcast areas, one for each value of the center flag, cached by
     * requestBroadcast.
     */
    private BroadcastArea _areaBroadcast, _areaBroadcastAndCenter;

    /**
     * Assigned only in buildAdditionalTopNorthControls, which is why isPaused(boolean) checks it
     * for null.
     */
    private JToggleButton _togglePause;

    /**
     * The last status passed to setStatus. It is kept even if sending that status to the host
     * failed.
     */
    private ChannelBox.STATUS _status;

    /**
     * Created by requestPause. Each call shuts the previous scheduler down, and shutdown stops the
     * current one.
     */
    private ScheduledExecutorService _connectionMonitor;


    public PC() {
        super("PC");
    }


    public boolean isDEBUG() {
        return DEBUG_ENABLED;
    }

    private boolean DEBUG_ENABLED = false;

    /**
     * Only the campaign ID goes into the PC bootstrap given to assignCampaign; the rest of the
     * definition is not read here.
     */
    public void consumeCampaign(CampaignDefinition def) {
        final CampaignBootstrap_PC bootstrap = new CampaignBootstrap_PC(def.getID());

        assignCampaign(bootstrap);
    }

    /**
     * Asks the host for the handout through the stub on every call, with no caching here. A
     * TransportException propagates to the caller.
     */
    @Override
    public HandoutData provideHandoutData(HandoutIdentifier handoutId) throws TransportException {
        return accessStub().requestHandout(handoutId);
    }

    /**
     * Does nothing in the player app.
     */
    public void initDMHandouts() {
    }

    public ChannelBox.STATUS getStatus() {
        return _status;
    }

    /**
     * Stores the status locally before sending it, so getStatus reflects it even when the send
     * throws. A TransportException is caught and dropped without logging.
     */
    public void setStatus(String message, ChannelBox.STATUS status) {
        _status = status;
        try {
            accessStub().playerUpdateStatus(accessUsername(), message, _status);
        } catch (TransportException te) {

        }

    }

    @Override
    public String accessRole() {
        return "Player";
    }

    /**
     * Accepts the license only when its PRODUCT entry passes two parity checks against the
     * verifier's truth flag and names a recognised product. Trial products must also pass a
     * system-property check. Every other outcome ends in InitializationException.
     */
    @Override
    protected final void validateLicenseContent() throws InitializationException {
        boolean productVerified = false;
        LicenseVerifier licenceVerifier = LicenseVerifier.getInstance();

        LicenseVerifier.KeyValueVerification verifier = licenceVerifier.verify("PRODUCT");
        // The truth flag must equal whether the key length is even; for example, a key of 7
        // characters passes only when truth is false. The value check below follows the same
        // pattern, using length not divisible by 3.
        if (verifier.truth == (verifier.key.length() % 2 == 0)) {
            licenceVerifier.verify(verifier);
            if (verifier.value != null && (verifier.truth == (verifier.value.length() % 3 != 0))) {
                String product = verifier.value;
                // Full product names are accepted outright; the trial names go through the
                // property check below.
                if (product.equals("d20Pro_Player") || product.equals("d20Pro_Full") || product.equals("D20_PC") || product.equals("D20_DM_AND_PC")) {
                    productVerified = true;
                } else if (product.equals("d20Pro_Trial") || product.equals("D20_DM_AND_PC_TRIAL")) {
                    String handShake = System.getProperty("TrialSuccessTS");
                    System.getProperty("TrialSuccessTS2");
                    String handShake3 = System.getProperty("TrialSuccessTS3");
                    boolean t = Boolean.valueOf(handShake3);
                    // TrialSuccessTS must parse as a long, otherwise NumberFormatException
                    // escapes. If TrialSuccessTS3 is absent, Boolean.valueOf gives false.
                    long tts = Long.parseLong(handShake);
                    // With TS3 true the number must be divisible by 4, otherwise it must not be.
                    // For example, 12 passes only when TS3 is true, and 13 passes only when it is
                    // false.
                    if ((t && tts % 4L == 0L) ||
                            (!t && Math.abs(tts % 4L) > 0L)) {
                        productVerified = true;
                    } else {
                        throw new InitializationException("Trial license could not be verified.");
                    }
                }
            }
        }
        // Reached with productVerified false when a parity check fails, the value is null, or the
        // product name is not recognised.
        if (!productVerified) {
            throw new InitializationException("Invalid PRODUCT specified in license file.");

        }
    }


    /**
     * Must run before init_PostContent, which adds an activity listener to _transport and attaches
     * this app to the bridge. The listener registered here handles both reconnect and loss.
     */
    public void initTransport(TransportClient transport, PCRemote bridge) {
        _transport = transport;
        _bridge = bridge;

        _transportStub = (DMStubOnPC) _transport.accessStub();
        _transport.addConnectionListener(new ConnectionToDMAdapter());
    }

    /**
     * Tracks the host connection. Both flags are volatile because updateConnectionStatus writes
     * them while the RES refresh thread reads _isConnected.
     */
    private class ConnectionToDMAdapter implements ConnectionListener {
        private volatile boolean _isConnected;
        private volatile boolean _isBlocking;

        @Override
        public void updateConnectionStatus(boolean connected) {
            logger.info("Update connection status from " + _isConnected + " to " + connected);
            _isConnected = connected;
            // The blocker may be null. Only the disconnect branch checks for that; the connect
            // branch calls stopBlocking only after an earlier block, and that block already
            // required a non-null blocker.
            BlockerView blockable = accessAppBlockerView();
            if (connected) {
                if (_isBlocking) {
                    LoggingManager.debug(PC.class, "Unblocking UI");
                    blockable.stopBlocking();
                    _isBlocking = false;
                }
                // The refresh runs on its own thread, so the wait loop's sleeps do not run on the
                // thread that delivered the status change.
                SafeThread thread = new SafeThread("RESRefreshTask") {
                    @Override
                    public void safeRun() {
                        try {
                            // Wait up to five times for the RES client to become available
                            for (int i = 0; i < 5; i++) {
                                // A disconnect during the wait stops polling. Waiting is capped at
                                // 5 × 250 ms = 1250 ms; after that the loop ends without a refresh
                                // and without logging.
                                if (!_isConnected) {
                                    logger.warn("[PC:updateConnectionStatus] client is disconnected");
                                    break;
                                }
                                if (_resClient != null) {
                                    // Refresh the RES contents upon successful connection
                                    logger.warn("[PC:updateConnectionStatus] performing initial connection res refresh");
                                    _resClient.refreshAllCategoryManifests();
                                    break;
                                }
                                logger.warn("[PC:updateConnectionStatus] resClient missing, sleeping for 250ms");
                                // An interrupt during the sleep lands in the outer catch and is
                                // logged as a refresh failure.
                                Thread.currentThread().sleep(250);
                            }
                        } catch (Exception e) {
                            LoggingManager.warn(ConnectionToDMAdapter.class, "Unable to refresh RES manifest for Manually Specified category.", e);
                        }
                    }
                };
                thread.start();

            } else {
                // With no blocker view, a disconnect does nothing here: no banner, no dialog and
                // no exit.
                if (blockable != null) {
                    blockable.setBanner("Connection lost, please wait...");
                    blockable.startBlocking();
                    _isBlocking = true;
                    // attemptExit is called whatever the user answers. _isBlocking stays true, so
                    // a later connect unblocks the UI.
                    if (D20LF.Dlg.showConfirmation(blockable, "Connection to the host has been lost. You will need to reconnect once the host is running again.")) {
                        attemptExit();
                    } else {
                        attemptExit();
                    }
                }
            }
        }

    }

    /**
     * Order matters here: the RES client must exist before the image provider wraps it. The
     * license USERNAME lookup is the same one getCryptPacket uses. A missing username throws
     * inside the try and is caught, so _decryptPacket always ends up non-null, in that case with a
     * null key and a null username.
     */
    @Override
    protected final void init_PreContent(BlockerView blocker) throws InitializationException, Exception {
        super.init_PreContent(blocker);
        logger.info("[PC] init_PreContent executed");

        _chatHeader = "N/A";

        // Gets whatever stub initTransport stored, and the shaper from the current preferences.
        _resClient = new RESClientImpl(accessCampaign().getRES(), _transportStub);
        _resClient.pokeImageShaper(accessPreferences().peekImageShaper());

        // Instantiate the PC-specific image provider...
        _imgProvider = new PCImageProvider(_resClient);

        init_GameCategory(blocker);

        _fileUploader = new FileUploader(this);

        // _game starts empty; assignGame later fills it through mimic and rebuilds the creature
        // menu.
        _game = new PublicGameModel();
        _creatureMenu = new PlayerMenu_Creature_Main(this);
        _creatureMenu.initialize();

        // Build the decryptKey for this player...
        String usernameFromLicense = null;
        try {
            LicenseVerifier licenceVerifier = LicenseVerifier.getInstance();

            LicenseVerifier.KeyValueVerification verifier = licenceVerifier.verify("USERNAME");
            if (verifier.truth == (verifier.key.length() % 2 == 0)) {
                licenceVerifier.verify(verifier);
                if (verifier.value != null && (verifier.truth == (verifier.value.length() % 3 != 0))) {
                    usernameFromLicense = verifier.value;
                }
            }
            if (usernameFromLicense == null) {
                throw new VerificationException("Invalid USERNAME specified in license file.");
            }

            // The key file is chosen by license username. Its bytes become the key string using
            // the platform default charset.
            final File dlcKeyFile = D20.getDLCKeyFile(usernameFromLicense);
            if (dlcKeyFile.isFile()) {
                String key = new String(FileLibrary.getBytesFromSmallFile(dlcKeyFile));
                _decryptPacket = new CryptPacket(key, usernameFromLicense);
            } else {
                LoggingManager.info(PC.class, "No key found for: " + dlcKeyFile);
                _decryptPacket = new CryptPacket(null, usernameFromLicense);
            }
        } catch (Exception e) {
            _decryptPacket = new CryptPacket(null, usernameFromLicense);
            LoggingManager.severe(PC.class, "Failed to obtain decryptKey", e);
        }

        // Role-specific services are stored in base-class fields. The access* getters further down
        // cast them back to these PC classes, so each replacement here must keep the matching cast
        // valid.
        commonDataSyncManager = new CommonDataSyncManager_PC(this);
        featureBehaviorLibraryHolder = new FeatureBehaviorLibraryService_PC(this);
        abstractFeatureBehaviorManager = new FeatureBehaviorManager_PC(this);
        appliedFeatureEffectManager = new AppliedFeatureBehaviorManager_PC(this);
        poolLibraryHolder = new PoolLibraryService_PC(this);
        scriptLibraryService = new ScriptLibraryService_PC(this);
        triggerLibraryHolder = new FeatureTriggerLibraryService_PC(this);
        creatureClassTemplateLibraryHolder = new CreatureClassTemplateLibraryService_PC(this);

    }

    /**
     * Casts the map view to PCMapView, so buildContent_Maps must have installed a
     * PCMapConsoleView. Common data is force-updated before the class template library syncs with
     * it.
     */
    @Override
    protected final void init_PostContent() throws InitializationException {
        _imgProvider.addListener((PCMapView) accessMapConsoleViewNative().accessGenericMapView());
        _transport.addActivityListener(new NetworkActivityMonitor());

        _bridge.attachPC(this);


        accessCommonDataSyncManager().forceUpdate();
        creatureClassTemplateLibraryHolder.syncLibWithCommonData();

    }

    /**
     * Marks the status UPDATING before asking the host to rebroadcast. A transport failure is only
     * logged, and the local status remains UPDATING.
     */
    @Override
    public void initialMapRefresh() {
        logger.info("Calling initialMapRefresh()");
        try {
            setStatus("[PC] Calling initialMapRefresh()", ChannelBox.STATUS.UPDATING);
            accessStub().requestBroadcast(true);
        } catch (TransportException te) {
            logger.warn("Failed to call initialMapRefresh()");
        }
    }

    /**
     * Base shutdown runs first, then the transport. The ping scheduler is stopped only if
     * requestPause ever created one; shutdownNow interrupts a ping that is in progress.
     */
    @Override
    protected final void shutdown() {
        super.shutdown();

        _transport.shutdown();
        if (_connectionMonitor != null) {
            _connectionMonitor.shutdownNow();
        }
    }

    /**
     * The view must be assigned here because accessMapConsoleViewNative and init_PostContent cast
     * whatever was assigned.
     */
    @Override
    protected final JComponent buildContent_Maps() {
        PCMapConsoleView view = new PCMapConsoleView(this);

        assignMapConsoleView(view);

        return view;
    }

    /**
     * Keeps the panel in _options as well as returning it, because assignGame and
     * advanceInitiative later call update on it.
     */
    @Override
    protected D20OptionsControlPanel buildMVC_OptionsControlPanel() {
        return _options = new D20OptionsControlPanel_PC(this);
    }

    /**
     * A class loading or instantiation failure is printed and turns into a null return, which
     * callers must handle.
     */
    public final Console_CreatureTemplate buildConsole_CreatureTemplate(GenericCreatureModel creature) {
        try {
            return new Console_CreatureTemplate_PC(this, creature);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final String getPath() {
        return PATH;
    }

    public final String accessChatHeader() {
        return _chatHeader;
    }

    /**
     * Unchecked cast; it throws ClassCastException if a different console view was assigned.
     */
    public final PCMapConsoleView accessMapConsoleViewNative() {
        return (PCMapConsoleView) accessMapConsoleView();
    }

    /**
     * Always null in the player app.
     */
    @Override
    public final Time accessTime() {
        return null;
    }

    @Override
    public final ImageProvider accessImageProvider() {
        return _imgProvider;
    }

    /**
     * The one-argument form reads from the "ManuallySpecified" RES category, the same category the
     * two-argument form reaches when given that name.
     */
    @Override
    public File accessGameFile(short fileId) throws Exception {
        return _resClient.getEntityFile("ManuallySpecified", fileId);
    }

    @Override
    public File accessGameFile(String category, short fileId) throws Exception {
        return _resClient.getEntityFile(category, fileId);
    }

    /**
     * Must run on the Swing event thread. Applies a full host snapshot in this order: game system
     * and session key, class templates, creature fix-ups, and only then mimic into _game. Because
     * of that order, creatures are prepared before the shared model copies them.
     */
    public final void assignGame(PublicGameModel game) {
        D20LF.throwIfNotEventThread();

        assignGameSystem(game.accessGameSystem());
        getGameSession().setPrivKey(game.getSessionKey());

        accessMenu().accessGameBoard().setKey(game.getSessionKey());
        _creatureMenu = new PlayerMenu_Creature_Main(this);
        _creatureMenu.initialize();

        // A raw list of actives plus passives. Entries that are not creatures are skipped by the
        // instanceof test below.
        ArrayList creatures = new ArrayList(game.getActives());
        creatures.addAll(game.getPassives());

        // Need to init the creature class template lib
        accessCreatureClassTemplateLibrary().syncLibWithCommonData();
        // Sync runs before reload, and both finish before restoreTransientReferences is called on
        // the templates below.
        accessCreatureClassTemplateLibrary().reloadFromStorage();
        for (Iterator i = creatures.iterator(); i.hasNext(); ) {
            Object item = i.next();
            // Each creature gets its transient references restored against this app, is logged as
            // modified in CreatureChangesStorage, and has its tethers rebuilt from the current
            // map. Tethering is skipped while no map is shown.
            if (item instanceof PublicCreatureInPlay) {
                ((PublicCreatureInPlay) item).getTemplate().restoreTransientReferences(this);
                CreatureChangesStorage.getInstance().logModification(((PublicCreatureInPlay) item).getUIN());
                refreshTethers((PublicCreatureInPlay) item);
            }
        }

        _game.mimic(game);
        PCMapConsoleView mapConsoleView = accessMapConsoleViewNative();
        // Only the default instrument is told about the new creature instances; other instruments
        // are left as they are.
        if (mapConsoleView.isCurrentInstrumentDefault()) {
            ((MapInstrument_Default_PC) mapConsoleView.accessCurrentInstrument()).transitionCreatureInstances(game);
        }

        mapConsoleView.repaint();
        _options.update();
        accessSound().setSoundMap(game.getCustomSounds());
        // Units, the diagonal rule and additional rules come from the snapshot and replace the
        // local values on every assignGame.
        assignUnits(game.accessUnits());
        assignCountDiagonalAsExtra(game.accessCountExtra());
        pokeAdditionalRules(game.getAdditionalRules());

    }


    /**
     * An item whose map UIN is null and whose UIN matches, say, entry 3 of the shown map's items
     * is removed, and the map is refreshed. A null-map item that is not on the map falls through
     * to the mimic loop, finds nothing there and returns.
     */
    public final void updateItem(PublicItemInPlay item) {
        // An item without a map is removed from the current map
        if (item.getMapUIN() == null) {
            int idx = -1;
            for (int i = 0; i < accessMapView().accessMap().getItems().size(); i++) {
                if (accessMapView().accessMap().getItems().get(i).getUIN() == item.getUIN()) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                accessMapView().accessMap().getItems().remove(idx);
                accessMapView().refresh();
                return;
            }
        }
        // Otherwise just mimic the matching item
        for (PublicItemInPlay i : accessMapView().accessMap().getItems()) {
            if (i.getUIN() == item.getUIN()) {
                i.mimic(item);
                return;
            }
        }
    }

    /**
     * Searches actives, then passives, then the shown map's creatures for a creature whose UIN and
     * map UIN both match, removing each hit. found carries over between the searches, so a
     * creature found in actives is also removed from passives.
     */
    public final void deleteCreature(long UIN, long mapUIN) {
        AbstractCreatureInPlay found = null;
        for (Object o : accessGameNative().getActives()) {
            AbstractCreatureInPlay creature = null;
            if (!(o instanceof AbstractCreatureInPlay)) {
                continue;
            }
            creature = (AbstractCreatureInPlay) o;
            if ((creature.getUIN() == UIN) && (creature.getMapUIN().longValue() == mapUIN)) {
                found = creature;
                break;
            }
        }

        if (found != null) {
            accessGameNative().getActives().remove(found);
        }

        for (Object o : accessGameNative().getPassives()) {
            AbstractCreatureInPlay creature = null;
            if (!(o instanceof AbstractCreatureInPlay)) {
                continue;
            }
            creature = (AbstractCreatureInPlay) o;
            if ((creature.getUIN() == UIN) && (creature.getMapUIN().longValue() == mapUIN)) {
                found = creature;
                break;
            }
        }
        if (found != null) {
            accessGameNative().getPassives().remove(found);
        }

        // The map view's creature list is searched only when the deleted creature belongs to the
        // map being shown.
        if (mapUIN == accessMapView().accessMap().getUIN().longValue()) {
            for (int i = 0; i < accessMapView().accessMap().getCreatures().size(); i++) {
                if ((accessMapView().accessMap().getCreatures().get(i).getUIN() == UIN) && (accessMapView().accessMap().getCreatures().get(i).getMapUIN().longValue() == mapUIN)) {
                    found = accessMapView().accessMap().getCreatures().get(i);
                    break;
                }
            }
            if (found != null) {
                accessGameNative().getActives().remove(found);
            }
        }
        // These steps run whether or not anything matched, so the view is disposed and the map
        // repainted even for an unknown UIN.
        accessManager_CreatureView().dispose(UIN);
        accessMapView().accessCreatures().remove(found);
        accessMapView().updateCollections();
        accessGameNative().notifyPopulationChanged();
        accessMapView().repaintFloor();
        accessMapView().refresh();
        accessFrame().repaint();
    }

    /**
     * Resets a creature's movement. If the map view holds an instance with the same UIN, that
     * instance replaces the one from the game model; when there are several, the last match in the
     * list wins.
     */
    public final void clearMovementForCreature(long UIN) {

        if (accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
            logger.warn("running clearMovementForCreature " + UIN);
        }

        PublicCreatureInPlay mob = (PublicCreatureInPlay) accessGameNative().accessCreatureByUIN(UIN);
        for (PublicCreatureInPlay ctr : (ArrayList<PublicCreatureInPlay>) accessMapView().accessCreatures()) {
            if (ctr.getUIN() == UIN) {
                mob = ctr;
            }
        }
        // The creature is deselected before its movement is reset.
        accessMapView().accessSelectedCreatures().remove(mob);

        if (accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
            logger.warn("selected: " + accessMapView().accessSelectedCreatures().size());
        }

        if (mob != null) {
            // Movement is first cleared and then replaced with a new MapObjectMovementModel, which
            // discards the previous movement state.
            mob.setMovement(null);
            MapObjectMovementModel move = new MapObjectMovementModel(mob);
            mob.setMovement(move);
        }

        accessMapView().makeBufferDirty();
        accessMapView().repaint();
    }

    /**
     * The work happens in UpdateCreatureTask's constructor; the instance is not kept.
     */
    public final void updateCreature(PublicCreatureInPlay creature) {
        new UpdateCreatureTask(this, creature);
    }

    public void refreshTethers(ArrayList<PublicCreatureInPlay> creatures) {
        for (PublicCreatureInPlay creature : creatures) {
            refreshTethers(creature);
        }
    }

    public void refreshTethers(long uin) {
        // Re-Acquire Tethers since they were not transfered over the client/server
        refreshTethers((PublicCreatureInPlay) accessCreature(uin));
    }

    /**
     * Links lights, markers and templates on the shown map to the creature when their tethered UIN
     * equals the creature's UIN. The contains checks stop repeated calls from adding duplicates,
     * and only visible lights are linked.
     */
    public void refreshTethers(PublicCreatureInPlay creature) {
        // Before the first map is shown there is nothing to tether to.
        if (accessMapView().accessMap() == null)
            return;
        // Boxed, so equals against a null tethered UIN is false and untethered objects never
        // match.
        Long moverUIN = creature.getUIN();
        // ***Pick up Tethered Lights
        if (accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
            logger.warn("[refreshTethers] Refreshing Tethers for " + creature.getName());

        }
        if (accessMapView().accessMap().getLights().size() > 0) {
            for (Light light : accessMapView().accessMap().getLights()) {
                if (light.isVisible()) {
                    logger.info("[PC] light: " + light.getName() + ", Tethered: " + light.getTetheredUIN() + ", Owner: " + light.getOwnerUIN());
                    if (moverUIN.equals(light.getTetheredUIN())) {
                        if (!creature.getTethers().contains(light)) {
                            creature.getTethers().add(light);
                        }
                    }
                }
            }

        }
        // ***Pick up Tethered Markers
        if ((accessMapView().accessMap().accessMarkers() != null) && (accessMapView().accessMap().accessMarkers().size() > 0)) {
            for (MapMarker marker : accessMapView().accessMap().accessMarkers()) {
                if (moverUIN.equals(marker.getTetheredUIN())) {
                    if (!creature.getTethers().contains(marker)) {
                        creature.getTethers().add(marker);
                    }
                }
            }
        }
        // ***Pick up Tethered Templates
        if ((accessMapView().accessMap().getTemplates() != null) && (accessMapView().accessMap().getTemplates().size() > 0)) {
            for (MapTemplate template : accessMapView().accessMap().getTemplates()) {
                if (moverUIN.equals(template.getTetheredUIN())) {
                    if (!creature.getTethers().contains(template)) {
                        creature.getTethers().add(template);
                    }
                }
            }
        }
    }

    /**
     * Any exception ends the loop and is logged. Creatures after the failing one stay in place, and the
     * notifications and repaint below are skipped.
     */
    public static void deleteTemporaryCreatures(List<AbstractCreatureInPlay> passives, PC pc) {
        try {
            // Iterates over a copy because deleteCreature and the removals below modify the game's
            // passives, which may be the same list that was passed in; iterating it directly would
            // throw ConcurrentModificationException.
            List<AbstractCreatureInPlay> removed = new ArrayList<>(passives);
            for (AbstractCreatureInPlay ctr : removed) {
                if (ctr.getMapUIN() != null) {
                    pc.deleteCreature(ctr.getUIN(), ctr.getMapUIN());
                }
                // These removals are repeated here so that creatures with no map UIN, which
                // deleteCreature is never called for, are still dropped.
                pc.accessMapView().accessCreatures().remove(ctr);
                pc.accessGameNative().getPassives().remove(ctr);
                pc.accessManager_CreatureView().refresh(ctr.getUIN(), ctr);
            }
            // Selection is validated once against the whole removed set, after the loop.
            pc.accessSelectedCreatures().validate(removed);
            pc.accessGameNative().notifyPopulationChanged();
            pc.accessGameNative().notifyActivesChanged();
            pc.accessMapView().makeBufferDirty();
            pc.accessMapView().repaint();
        } catch (Exception e) {
            LoggingManager.warn(PC.class, "Failed to delete temporary creatures", e);
        }
    }

    @Override
    public final GenericInitModel accessGame() {
        return _game;
    }

    /**
     * The same object as accessGame, typed as PublicGameModel for callers that need its extra
     * methods.
     */
    public final PublicGameModel accessGameNative() {
        return _game;
    }

    public final DMStubOnPC accessStub() {
        return _transportStub;
    }

    public final FileUploader accessFileUploader() {
        return _fileUploader;
    }

    /**
     * If the map view accepts the creature, an animation locates it. Otherwise the player is told
     * how to ask for a map change.
     */
    @Override
    public void recognizeDemand(AbstractCreatureInPlay creatureToDemand) {
        if (accessMapConsoleViewNative().recognizeDemand((PublicCreatureInPlay) creatureToDemand)) {
            playMapAnimation(new MapAnimation_FindCreature(creatureToDemand), 1500);
        } else {
            displaySystemMessage(creatureToDemand.getName() + " is not on this map. Control+Click to request a map change from the GM.");
        }
    }

    /**
     * When broadcast is set and the creature is on another map, the host is asked to broadcast
     * first. A transport failure returns early and skips the local demand.
     */
    @Override
    public void recognizeDemand(AbstractCreatureInPlay creatureToDemand, boolean broadcast) {
        // Objects.equals treats a creature with a null map UIN as off-map while a map is shown, so
        // that case also requests a broadcast.
        if (broadcast && !Objects.equals(creatureToDemand.getMapUIN(), accessMapView().accessMap().getUIN())) {
            try {
                setStatus("[PC] recognizeDemand", ChannelBox.STATUS.UPDATING);
                accessStub().requestBroadcast(creatureToDemand, true);
            } catch (TransportException e) {
                return;
            }

        }
        recognizeDemand(creatureToDemand);
    }

    /**
     * Sends the polygon to the host without changing the local fog. Any failure is logged.
     */
    public void requestFOWToggle(Polygon poly) {
        try {
            accessStub().requestFOWToggle(poly);
        } catch (Exception e) {
            LoggingManager.warn(PC.class, "Failed to request fog of war toggle", e);
        }
    }

    /**
     * Each useAs* method returns a fresh adapter that forwards to the matching recognize* method
     * of this app, capturing the creature where one is given.
     */
    @Override
    public AttackRollListener useAsAttackRollListener() {
        return new AttackRollListener() {
            @Override
            public void recognizeAttack(DeclaredCreatureAttack attack) {
                PC.this.recognizeAttack(attack);
            }
        };
    }

    @Override
    public SkillRollListener useAsSkillRollListener(final GenericCreatureModel creature) {
        return new SkillRollListener() {
            @Override
            public void recognizeSkillRoll(GenericSkill skill) {
                PC.this.recognizeSkillRoll(creature, skill);
            }

            @Override
            public void recognizePassiveSkillRoll(GenericSkill skill) {
                PC.this.recognizePassiveSkillRoll(creature, skill);
            }
        };
    }

    @Override
    public SpellBeingCastListener useAsSpellBeingCastListener(final GenericCreatureModel creature) {
        return new SpellBeingCastListener() {
            @Override
            public void recognizeSpellBeingCast(SpellBeingCast spell) {
                PC.this.recognizeSpellBeingCast(creature, spell);
            }
        };
    }

    @Override
    public SavingThrowRollListener useAsSavingThrowListener(final GenericCreatureModel creature) {
        return new SavingThrowRollListener() {
            @Override
            public void recognizeSavingThrow(SavingThrow save) {
                PC.this.recognizeSave(creature, save);
            }
        };
    }

    /**
     * This listener ignores every event; touch attacks reach the host only through
     * recognizeTouchAttack.
     */
    @Override
    public TouchAttackListener useAsTouchAttackListener(final AbstractCreatureInPlay creature) {
        return new TouchAttackListener() {
            @Override
            public void recognizeTouchAttack(TouchAttack touchAttack) {
            }
        };
    }

    /**
     * Sends the declared skill whole. The two overloads below send the creature UIN alongside the
     * skill instead.
     */
    public void recognizeSkillRoll(DeclaredCreatureSkill declared) {
        try {
            accessStub().skillRequested(declared);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to request skill", te);
        }
    }

    @Override
    public void recognizeSkillRoll(GenericCreatureModel creature, GenericSkill skill) {
        try {
            accessStub().skillRequested(creature.getUIN(), skill);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to request skill", te);
        }
    }

    /**
     * Sent with the same stub call as an active skill roll.
     */
    @Override
    public void recognizePassiveSkillRoll(GenericCreatureModel creature, GenericSkill skill) {
        try {
            accessStub().skillRequested(creature.getUIN(), skill);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to request skill", te);
        }
    }

    /**
     * Rejects an attack with no target before any network call. The confirmation message appears
     * only after attackRequested returns without a transport error.
     */
    @Override
    public void recognizeAttack(DeclaredCreatureAttack attack) {
        if (attack.getTarget() == null)
            throw new IllegalArgumentException("attack must have a target");

        try {
            _transportStub.attackRequested(attack);

            displaySystemMessage("Attack submitted.");
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to recognizeAttack", te);
        }
    }

    /**
     * Actions that are neither attacks nor skills are ignored.
     */
    @Override
    public void recognizeAction(DeclaredCreatureAction action) {
        if (action instanceof DeclaredCreatureAttack) {
            recognizeAttack((DeclaredCreatureAttack) action);
        } else if (action instanceof DeclaredCreatureSkill) {
            recognizeSkillRoll((DeclaredCreatureSkill) action);
        }
    }

    /**
     * Sets the caster, then looks up the spellcasting capability in _game. If the lookup fails it
     * is logged, the capability stays null and nothing further happens.
     */
    @Override
    public void recognizeSpellBeingCast(GenericCreatureModel creature, SpellBeingCast spell) {
        spell.assignCaster(creature.getUIN());
        spell.assignCreatureProvider_Caster();
        CreatureCapability_SpellCaster spellcasting = null;
        try {
            spellcasting = spell.accessSpellcasting(_game);
        } catch (ObjectNotFoundException e) {
            LoggingManager.warn(PC.class, "Failed to access spellcasting class", e);
        }

        // The feature behavior manager gets the first chance; the decision dialog is shown only
        // when it returns false.
        if (spellcasting != null && !accessFeatureBehaviorManager().demandApplySpellDecision(spell)) {
            demandDecision(DecisionVC_UseSpecialAbility.buildSpellCast(this, spell));
        }
    }

    /**
     * Sends only the creature UIN and the save descriptor. The touch attack, grapple and log
     * methods below follow the same pattern: send, then log any TransportException without
     * rethrowing it.
     */
    @Override
    public void recognizeSave(GenericCreatureModel creature, SavingThrow save) {
        try {
            _transportStub.savingThrowRequested(creature.getUIN(), save);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to request saving throw", te);
        }
    }

    @Override
    public void recognizeTouchAttack(AbstractCreatureInPlay creature, TouchAttack touchAttack) {
        try {
            _transportStub.touchAttackRequested(creature.getUIN(), touchAttack);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to request touch attack", te);
        }
    }

    @Override
    public void recognizeGrapple(AbstractCreatureInPlay creature) {
        try {
            _transportStub.grappleRequested(creature.getUIN());
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to request grapple", te);
        }
    }

    @Override
    public void recognizeDialog_Speech(GameLogEntry entry) {
        try {
            accessStub().addDialogToGameLog(entry);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to add to game log", te);
        }
    }

    @Override
    protected D20PreferencesModel_PC buildDefaultPreferences() {
        return new D20PreferencesModel_PC();
    }

    /**
     * Counts are keyed by Long and sent as given; nothing changes locally.
     */
    @Override
    public void declareItemForCreatureToTake(AbstractCreatureInPlay creature, Map<Long, Integer> itemsTakenCount) {
        try {
            _transportStub.takeItems(creature.getUIN(), itemsTakenCount);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to takeItem", te);
        }
    }

    /**
     * Forwarded directly with items and counts as parallel lists; this method has no catch.
     */
    @Override
    public void dropItems(long creatureUIN, List<ItemTemplate> items, List<Integer> count) {
        accessStub().dropItems(creatureUIN, items, count);
    }

    @Override
    public JPopupMenu accessCreatureMenu(AbstractCreatureInPlay creature) {
        return _creatureMenu.accessMenu(creature);
    }

    @Override
    public PlayerMenu_Creature_Main getCreatureMenu() {
        return _creatureMenu;
    }

    /**
     * A new MapMenu_PC is built for every request at the given point.
     */
    @Override
    public JPopupMenu accessMapMenu(Point location) {
        return new MapMenu_PC(location, this).getMenu();
    }

    /**
     * A unit with no map UIN is never reported as hidden. Otherwise the result is whether fog of
     * war covers the unit completely, and any exception gives false.
     */
    public boolean isHiddenByFogOfWar(GenericMapObject unit, MapAccess mapAccess) {
        final Long mapUIN = unit.getMapUIN();
        if (null == mapUIN) {
            // Not on any map
            return false;
        }

        try {
            return FogOfWarUtil.doesFogOfWarCompleteCoverUnit(unit, mapUIN, mapAccess);
        } catch (Exception e) {
            logger.warn("defaulting to hidden...");
            return false;
        }
    }

    /**
     * Only vision blockers reset the mask. mapUIN is not consulted, so the overlay of the map view
     * currently shown is the one reset.
     */
    @Override
    public void resetMaskOverlay(Long mapUIN, boolean isVisionBlocker) {
        if (isVisionBlocker) {
            accessMapView().resetMaskOverlay();
        }
    }

    /**
     * The lookup ignores the requested map UIN and always returns the map being shown, so map
     * access here covers only that one map.
     */
    @Override
    public MapAccess buildDefaultMapAccess() {
        return new MapAccess((mapUIN) -> accessMapView().accessMap(), accessMapView().peekRepair());
    }

    @Override
    public MapAccess buildDefaultMapAccess(Optional<ShadowCaster> optShadows) {
        return new MapAccess((mapUIN) -> accessMapView().accessMap(), accessMapView().peekRepair()); // optShadows is ignored
    }

    /**
     * Clears the creature menu's target before a key event is processed. The null check covers
     * events that arrive before init_PreContent builds the menu.
     */
    @Override
    protected void prepareForKeyEvent() {
        if (_creatureMenu != null) {
            _creatureMenu.assignTarget((AbstractCreatureInPlay) null);
        }
    }

    /**
     * Players cannot edit special abilities here: the add, delete and modify methods only show a
     * message and change nothing.
     */
    @Override
    public void addSpecialAbility(long ctrUIN, final SpecialAbility ability) {
        displaySystemMessage("Coming soon...");
    }

    @Override
    public void deleteSpecialAbility(long ctrUIN, final String name) {
        displaySystemMessage("Coming soon...");
    }

    @Override
    public void modifySpecialAbility(long ctrUIN, final String fromName, final SpecialAbility ability) {
        displaySystemMessage("Coming soon...");
    }

    @Override
    public void useSpecialAbility(SpecialAbilityInProgress inProgress) {
        try {
            _transportStub.useSpecialAbility(inProgress);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to useSpecialAbility:" + inProgress, te);
        }
    }

    /**
     * Sends the change later on the Swing event thread, so this method returns at once. The
     * confirmation appears only if the send succeeds.
     */
    @Override
    public void modifyMapMarker(final MapMarker.MarkerKey key, final MapMarker marker) {

        SwingUtilities.invokeLater(() -> {
            try {
                _transportStub.modifyMapMarker(key, marker);
                displaySystemMessage("Marker command sent to Judge.");
            } catch (TransportException te) {
                LoggingManager.warn(PC.class, "Failed to modifyMapMarker:" + key, te);
            }
        });
    }


    @Override
    public String[] accessCustomDefense() {
        return _customDefense;
    }

    public void assignCustomDefense(String[] customDefense) {
        _customDefense = customDefense;
    }

    @Override
    public String accessCustomSheet() {
        return _customSheet;
    }

    public List<HandoutIdentifier> accessHandouts() {
        return _handouts;
    }

    /**
     * Sends one roll request per creature, all with the same colour. A transport failure for one
     * creature is logged and the loop continues.
     */
    @Override
    public void recognizeRoll(Dice dice, ArrayList<GenericCreatureModel> creatures) {
        for (GenericCreatureModel c : creatures) {
            try {
                String color = null;
                // The colour is null with no dice look-and-feel, and "blue" when the stored colour
                // is null or empty. Otherwise it is the stored value minus its first five
                // characters; for example, a ten-character value keeps its last five.
                if (accessDiceLAF() != null) {
                    color = accessDiceLAF().getDiceColor() == null || accessDiceLAF().getDiceColor().isEmpty() ? "blue" : accessDiceLAF().getDiceColor().substring(5);
                }
                accessStub().rollRequested(dice, c, color);
            } catch (TransportException te) {
                LoggingManager.warn(PC.class, "Failed to recognizeRoll for dice: " + dice, te);
            }
        }

    }

    @Override
    public void recognizeRoll(Dice dice) {
        try {
            String color = null;
            if (accessDiceLAF() != null) {
                color = accessDiceLAF().getDiceColor() == null || accessDiceLAF().getDiceColor().isEmpty() ? "blue" : accessDiceLAF().getDiceColor().substring(5);
            }
            accessStub().rollRequested(dice, color);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to recognizeRoll for dice: " + dice, te);
        }
    }

    /**
     * Consoles and button names are parallel arrays matched by index, so both must change
     * together.
     */
    @Override
    public Map<String, FixedTabGumpSection[]> defineTools() {
        Console_Abstract[] consoles = {
                new Console_MapTemplate(this, getTemplateCommands()),
                new Console_MapMarker_Player(this),
                new Console_HyperlinkTrigger(this),
                new Console_UploadCreature(this),
        };

        String[] buttonNames =
                {
                        "gameToolTemplate",
                        "gameToolMarker",
                        "libraryHandout",
                        "libraryCreature",
                };

        // The LinkedHashMap keeps sections in insertion order; here there is only the single "Game
        // Tools" section.
        Map<String, FixedTabGumpSection[]> tools = new LinkedHashMap();
        tools.put("Game Tools", FixedTabGump.buildSections(consoles, buttonNames));
        return tools;
    }

    /**
     * Returns a new commands object on each call.
     */
    @Override
    public MapTemplateCommands_PC getTemplateCommands() {
        return new MapTemplateCommands_PC(this);
    }

    @Override
    public Console_Abstract buildOptionsConsole() {
        return new Console_PCOptions(this);
    }

    /**
     * Same construction and null-on-failure behaviour as buildConsole_CreatureTemplate.
     */
    @Override
    public Console_CreatureTemplate buildContentForCreatureGump(GenericCreatureModel ctr) {
        try {
            return new Console_CreatureTemplate_PC(this, ctr);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the non-centering broadcast area and a pause toggle, which also becomes the cached
     * _areaBroadcast.
     */
    @Override
    public JComponent[] buildAdditionalTopNorthControls() {
        _togglePause = LAF.ToggleButton.png("togglePause", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // The click first puts the button back to the current pause state, then requests
                // the opposite; the button changes only when isPaused(boolean) reports the new
                // state.
                _togglePause.setSelected(PC.this.isPaused());
                requestPause(!isPaused());
            }
        });
        _togglePause.setSelected(isPaused());

        return new JComponent[]{requestBroadcast(false), _togglePause};
    }

    /**
     * Keeps the toggle's selection equal to the pause state. The null check is needed because the
     * toggle exists only after buildAdditionalTopNorthControls.
     */
    @Override
    public void isPaused(boolean pause) {
        super.isPaused(pause);
        if (null != _togglePause) {
            _togglePause.setSelected(pause);
        }
    }

    /**
     * Each call replaces the previous single-thread scheduler with a new one. It pings the host with READY every 1000
     * ms, beginning immediately, and only logs while the transport is disconnected.
     */
    public void requestPause(boolean paused) {
        // Shutting down the previous scheduler first means repeated calls leave a single ping
        // loop.
        if (_connectionMonitor != null) {
            _connectionMonitor.shutdownNow();
        }
        ScheduledExecutorService connectionMonitor = Executors.newSingleThreadScheduledExecutor();
        _connectionMonitor = connectionMonitor;

        connectionMonitor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                // While disconnected, pings are skipped rather than queued, and the next tick
                // checks again.
                if (_transport.isConnected()) {
                    try {
                        logger.warn("[PC:requestPause] Pinging status on host.");
                        accessStub().playerUpdateStatus(accessUsername(), "[PC:requestPause] Pinging status on host.", ChannelBox.STATUS.READY);
                    } catch (TransportException e) {
                        // The exception is caught so the task keeps running; an exception escaping
                        // run would cancel the fixed-rate schedule.
                        e.printStackTrace();
                    }
                } else {
                    logger.warn("[PC:requestPause] connection lost");
                }
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }


    /**
     * Synchronized, so concurrent callers share one area per center value. For example,
     * requestBroadcast(false) twice returns the same instance, and requestBroadcast(true) returns
     * a different one.
     */
    public synchronized BroadcastArea requestBroadcast(boolean center) {
        if ((null == _areaBroadcast) && !center) {
            _areaBroadcast = new BroadcastArea(this, center);
        }

        if ((null == _areaBroadcastAndCenter) && center) {
            _areaBroadcastAndCenter = new BroadcastArea(this, center);
        }

        if (center) {
            return _areaBroadcastAndCenter;
        }
        return _areaBroadcast;
    }

    @Override
    public boolean accessCountDiagonalAsExtra() {
        return _countDiagonalAsExtra;
    }

    /**
     * Defaults to 2 until a resolution is assigned; the stored string is parsed on every call.
     */
    @Override
    public int accessUnitResolution() {
        if (_resolution == null) {
            return 2;
        }
        return Integer.valueOf(_resolution);
    }

    /**
     * Stores the raw string and passes its double value to the units preference.
     */
    @Override
    public void assignUnitResolution(String resolution) {
        _resolution = resolution;
        accessPreferences().accessUnits().assignResolution(Double.valueOf(resolution));
    }

    @Override
    public void assignCountDiagonalAsExtra(boolean countExtra) {
        _countDiagonalAsExtra = countExtra;
    }

    /**
     * Each library and manager getter casts the base-class field set in init_PreContent back to
     * its PC type. Before init_PreContent they return null.
     */
    @Override
    public FeatureBehaviorLibraryService_PC accessFeatureBehaviorLibrary() {
        return (FeatureBehaviorLibraryService_PC) featureBehaviorLibraryHolder;
    }

    @Override
    public AbstractFeatureBehaviorManager accessFeatureBehaviorManager() {
        return (FeatureBehaviorManager_PC) abstractFeatureBehaviorManager;
    }

    @Override
    public PoolLibraryService_PC accessPoolLibrary() {
        return (PoolLibraryService_PC) poolLibraryHolder;
    }

    @Override
    public ScriptLibraryService_PC accessScriptLibrary() {
        return (ScriptLibraryService_PC) scriptLibraryService;
    }

    @Override
    public AbstractCreatureClassTemplateLibraryService accessCreatureClassTemplateLibrary() {
        return (CreatureClassTemplateLibraryService_PC) creatureClassTemplateLibraryHolder;
    }

    @Override
    public AbstractTriggerLibraryService accessFeatureTriggerLibrary() {
        return (FeatureTriggerLibraryService_PC) triggerLibraryHolder;
    }

    @Override
    public CommonDataSyncManager_PC accessCommonDataSyncManager() {
        return (CommonDataSyncManager_PC) commonDataSyncManager;
    }

    @Override
    public String accessGameSystem() {
        return _gameSystem;
    }

    /**
     * Also sets the system on the shared Rules instance, which assignGame relies on when it
     * applies a snapshot.
     */
    public void assignGameSystem(String gs) {
        _gameSystem = gs;
        Rules.getInstance().setSYSTEM(gs);
    }

    @Override
    public String accessUnits() {
        return _units;
    }

    /**
     * Also copies the mode into the units preference.
     */
    @Override
    public void assignUnits(String units) {
        _units = units;
        accessPreferences().accessUnits().assignMode(units);
    }

    @Override
    protected EnhancedGameLogInputPanel.Controller buildGameLogInputController() {
        return new PCGameLogInputController(this);
    }

    /**
     * Both methods delegate to the image provider built in init_PreContent.
     */
    @Override
    public void addRESImageUpdateListener(RESImageUpdateListener listener) {
        _imgProvider.addListener(listener);
    }

    @Override
    public void removeRESImageUpdateListener(RESImageUpdateListener listener) {
        _imgProvider.removeListener(listener);
    }

    /**
     * Players get only the initiative and standby roster controls.
     */
    @Override
    public RosterGump.Control[] buildRosterControls() {
        return new RosterGump.Control[]{new RosterGump.InitControl(),
                new RosterGump.StandbyControl()};
    }

    /**
     * Returns null: the player app supplies no main-menu extensions object.
     */
    @Override
    protected MainMenu.Extensions buildMainMenuExt() {
        return null;
    }


    /**
     * A relative folder, resolved against the working directory.
     */
    @Override
    public File getFixedPrefParentFolder() {
        return new File("player");
    }

    /**
     * Rotation is requested by a list of UINs, and the local creatures are not rotated here. Any
     * exception, including one from a null creature, is logged.
     */
    @Override
    public void rotateCreatures(AbstractCreatureInPlay[] creatures, int delta) {
        try {
            List<Long> creatureUINs = new ArrayList(creatures.length);
            for (AbstractCreatureInPlay ctr : creatures) {
                creatureUINs.add(new Long(ctr.getUIN()));
            }
            _transportStub.rotateCreatures(creatureUINs, delta);
        } catch (Exception e) {
            LoggingManager.warn(PC.class, "Failed to issue rotate request", e);
        }
    }


    /**
     * Same as rotateCreatures, but sends an absolute angle instead of a delta.
     */
    @Override
    public void setCreatureRotation(AbstractCreatureInPlay[] creatures, int degrees) {
        try {
            List<Long> creatureUINs = new ArrayList(creatures.length);
            for (AbstractCreatureInPlay ctr : creatures) {
                creatureUINs.add(new Long(ctr.getUIN()));
            }
            _transportStub.setCreatureRotation(creatureUINs, degrees);
        } catch (Exception e) {
            LoggingManager.warn(PC.class, "Failed to issue rotate request", e);
        }
    }

    /**
     * Rotation display flags come from the host game, and all three getters return false before
     * _game exists.
     */
    @Override
    public boolean isRotateArrow() {
        if (null != _game) {
            return _game.isShowRotatedArrow();
        }
        return false;
    }

    @Override
    public boolean isRotatePic() {
        if (null != _game) {
            return _game.isShowRotatedPic();
        }
        return false;
    }

    @Override
    public boolean isRotateInverted() {
        if (null != _game) {
            return _game.isRotateInverted();
        }
        return false;
    }

    /**
     * Logs when there is no key but still returns the packet's key.
     */
    @Override
    public String getDLCKey() {
        if (!_decryptPacket.hasKey()) {
            LoggingManager.warn(PC.class, "Player does not have DLC key");
        }
        return _decryptPacket.getKey();
    }

    /**
     * Builds the packet on first use if init_PreContent has not already done so, using the same
     * license lookup; later calls return the cached packet.
     */
    @Override
    public CryptPacket getCryptPacket() {
        if (_decryptPacket == null) {
            String usernameFromLicense = null;
            try {
                LicenseVerifier licenceVerifier = LicenseVerifier.getInstance();

                LicenseVerifier.KeyValueVerification verifier = licenceVerifier.verify("USERNAME");
                if (verifier.truth == (verifier.key.length() % 2 == 0)) {
                    licenceVerifier.verify(verifier);
                    if (verifier.value != null && (verifier.truth == (verifier.value.length() % 3 != 0))) {
                        usernameFromLicense = verifier.value;
                    }
                }
                if (usernameFromLicense == null) {
                    throw new VerificationException("Invalid USERNAME specified in license file.");
                }

                final File dlcKeyFile = D20.getDLCKeyFile(usernameFromLicense);
                if (dlcKeyFile.isFile()) {
                    String key = new String(FileLibrary.getBytesFromSmallFile(dlcKeyFile));
                    _decryptPacket = new CryptPacket(key, usernameFromLicense);
                } else {
                    LoggingManager.info(PC.class, "No key found for: " + dlcKeyFile);
                    _decryptPacket = new CryptPacket(null, usernameFromLicense);
                }
            } catch (Exception e) {
                _decryptPacket = new CryptPacket(null, usernameFromLicense);
                LoggingManager.severe(PC.class, "Failed to obtain decryptKey", e);
            }

        }

        return _decryptPacket;
    }

    /**
     * Images named by buildRetainers are kept.
     */
    @Override
    public void clearImageCache() {
        _resClient.clearImageCache(buildRetainers());
    }

    /**
     * Routed through recognizeDialog_Speech, so the entry is sent to the host rather than added to
     * a local log.
     */
    @Override
    public void addToGameLog(GameLogEntry entry) {
        recognizeDialog_Speech(entry);
    }

    /**
     * No plugins are added for the player app.
     */
    @Override
    protected void addPluginsToLifecycle(PluginLifecycle plugins) {

    }


    /**
     * The hint is triggered before the request is sent, and it is triggered even if sending fails.
     */
    @Override
    public void recognizeCreatureTemplateChange(CreatureTemplateChange<?> change) {
        triggerHint("creature_template_change", accessFrame());

        try {
            _transportStub.requestCreatureChange(change);
        } catch (TransportException e) {
            LoggingManager.warn(PC.class, "Failed to request creature change", e);
        }
    }

    @Override
    public void recognizeAbilityRoll(AbstractCreatureInPlay creature, AbilityRoll roll) {
        try {
            _transportStub.abilityRollRequested(creature.getUIN(), roll);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to request ability roll", te);
        }
    }


    /**
     * Returns a new SRDServices_PC on each call.
     */
    @Override
    public SRDServices peekSRDServices() {
        return new SRDServices_PC(this);
    }

    /**
     * The link is sent to the host through the stub, and failures are logged.
     */
    @Override
    protected void triggerRemoteHyperlink(D20Hyperlink link) {
        try {
            _transportStub.triggerHyperlink(link);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to trigger remote hyperlink", te);
        }
    }

    public RESClientImpl accessResClient() {
        return _resClient;
    }

    /**
     * Applies the host's initiative state, returning early if _game does not exist yet.
     */
    public void processCreatureOnInitiative(AbstractCreatureInPlay creatureInPlay, List<Object> actives, boolean isInInit, int currentRound) {
        long startTime = System.currentTimeMillis();
        LoggingManager.debug(this.getClass(), "processCreatureOnInitiative [start] ");

        if (_game == null)
            return;

        _game.setIsInInit(isInInit);
        // currentRound is narrowed to short, so values above 32767 wrap; for example, 40000
        // becomes -25536.
        _game.setCurrentRound((short) currentRound);
        advanceInitiative(creatureInPlay);

        long estimatedTime = System.currentTimeMillis() - startTime;
        LoggingManager.debug(this.getClass(), "processCreatureOnInitiative [stop] " + estimatedTime);
    }

    /**
     * Raises the creature only when it has a map UIN and a map is shown.
     */
    private void bringActiveMobToFront(PublicCreatureInPlay mobUp) {
        Long mobMapUIN = mobUp.getMapUIN();
        if ((null != mobMapUIN) && (null != accessMapView().accessMap())) {
            accessMapView().accessMap().creatureToFront(mobUp);
        }
    }

    /**
     * Options are refreshed before the game advances. An IllegalStateException from the model is
     * dropped, and listeners are told about the actives change in either case.
     */
    public void advanceInitiative(AbstractCreatureInPlay mobUp) {
        long startTime = System.currentTimeMillis();
        LoggingManager.debug(this.getClass(), "advanceInitiative [start] ");

        _options.update();

        try {
            _game.advanceInitiative(mobUp);
        } catch (IllegalStateException ise) {
            // ignored
        }

        _game.notifyActivesChanged();

        long estimatedTime = System.currentTimeMillis() - startTime;
        LoggingManager.debug(this.getClass(), "advanceInitiative [stop] " + estimatedTime);
    }

    @Override
    public File getRESLocation() {
        return accessCampaign().getRES();
    }

    @Override
    public RESClientImpl accessRES() {
        return _resClient;
    }

    @Override
    public void recognizeResourceRefresh() {

    }

    @Override
    public Optional<Short> assimilateImage(String name, File file, String category, String path, boolean requireSquare) throws UserVisibleException {
        return null;
    }

    /**
     * Turns transport activity into the main view's busy indicator. Each update is posted with
     * invokeLater, so the view is changed only on the event thread.
     */
    private class NetworkActivityMonitor extends ActivityAdapter {
        public void recognizeIdle() {
            SwingUtilities.invokeLater(new SafeRunnable("recognizeIdle") {
                public void safeRun() {
                    accessMainView().assignBusy(false);
                }
            });
        }

        public void recognizeBusy() {
            SwingUtilities.invokeLater(new SafeRunnable("recognizeBusy") {
                public void safeRun() {
                    accessMainView().assignBusy(true);
                }
            });
        }

        @Override
        public void observedActivityStateChanged(Object source, boolean activity) {
            if (activity)
                recognizeBusy();
            else
                recognizeIdle();
        }
    }

    /**
     * Stops any block in progress, sets the new banner, blocks again, and returns the blocker
     * view.
     */
    public final BlockerView startBlocking(final String message, final boolean force) {
        final BlockerView blockable = accessAppBlockerView();

        if (blockable.isBlocking()) {
            blockable.stopBlocking();
        }

        blockable.setBanner(message);
        blockable.startBlocking();

        return blockable;
    }

    /**
     * Stops only when a block is active, so calling it while unblocked does nothing.
     */
    public final void stopBlocking(final boolean force) {
        final BlockerView blockable = accessAppBlockerView();

        if (blockable.isBlocking()) {
            blockable.stopBlocking();
        }
    }

    /**
     * Empty for players; map broadcasts are requested from the host through the stub instead, as
     * in initialMapRefresh.
     */
    @Override
    public void broadcastMap(boolean blocker, boolean center) {
    }

}
