/*
 * Base of the desktop tabletop application. It owns the preferences, rule binders, game log,
 * global key handling, the main frame with its optional docking layout, and the exit path, while
 * subclasses supply the game, map, menus, units and roll handling through abstract methods.
 * Startup order matters: the constructor builds the Spring context, game-log storage and sound,
 * and assignCampaign and assignHints must run before doAppInit. doAppInit then runs init,
 * init_PreContent, ShowFrameTask on the event thread, init_PostContent, and finally a deferred
 * restore of gumps, docks and map. Key events pass through dispatchKeyEvent, and the exit methods
 * lead into shutdown, which persists gump, dock and game-log state.
 */
package com.calsatro.d20.common;

import TUIO.TuioClient;

import bibliothek.gui.DockController;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.ActionType;
import bibliothek.gui.dock.action.ButtonDockAction;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.ColorMap;
import bibliothek.gui.dock.common.DefaultMultipleCDockable;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.EmptyMultipleCDockableFactory;
import bibliothek.gui.dock.common.MultipleCDockable;
import bibliothek.gui.dock.common.MultipleCDockableFactory;
import bibliothek.gui.dock.common.MultipleCDockableLayout;
import bibliothek.gui.dock.common.SingleCDockableFactory;
import bibliothek.gui.dock.common.action.CAction;
import bibliothek.gui.dock.common.action.CloseActionFactory;
import bibliothek.gui.dock.common.action.core.CommonDropDownItem;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.intern.CommonDockable;
import bibliothek.gui.dock.common.intern.DefaultCommonDockable;
import bibliothek.gui.dock.common.intern.action.CDropDownItem;
import bibliothek.gui.dock.common.mode.ExtendedMode;
import bibliothek.gui.dock.common.perspective.CContentPerspective;
import bibliothek.gui.dock.common.perspective.CControlPerspective;
import bibliothek.gui.dock.common.perspective.CDockablePerspective;
import bibliothek.gui.dock.common.perspective.CGridPerspective;
import bibliothek.gui.dock.common.perspective.CPerspective;
import bibliothek.gui.dock.common.perspective.CStackPerspective;
import bibliothek.gui.dock.common.perspective.CWorkingPerspective;
import bibliothek.gui.dock.common.perspective.SingleCDockablePerspective;
import bibliothek.gui.dock.common.theme.ThemeMap;
import bibliothek.gui.dock.facile.action.CloseAction;
import bibliothek.gui.dock.facile.lookandfeel.DockableCollector;
import bibliothek.gui.dock.layout.DockableProperty;
import bibliothek.gui.dock.support.lookandfeel.ComponentCollector;
import bibliothek.gui.dock.support.lookandfeel.LookAndFeelList;
import bibliothek.gui.dock.toolbar.CToolbarContentArea;
import bibliothek.gui.dock.toolbar.perspective.CToolbarContentPerspective;
import bibliothek.gui.dock.util.DockProperties;
import bibliothek.gui.dock.util.PropertyValue;
import bibliothek.util.Filter;
import bibliothek.util.xml.XElement;

import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.common.hyperlink.HyperlinkTriggerMode;
import com.ralvavia.plugin.api.ImageImportService;
import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.ralvavia.plugin.api.srd.SRDServices;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserFactory;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.service.common.sync.AbstractCommonDataSyncManager;
import com.ralvavia.temp_extraction.plugin.feature.service.effect.manager.AbstractAppliedFeatureBehaviorManager;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate.AbstractCreatureClassTemplateLibraryService;
import com.ralvavia.temp_extraction.plugin.feature.service.library.feature.AbstractFeatureBehaviorLibraryService;
import com.ralvavia.temp_extraction.plugin.feature.service.library.pool.AbstractPoolLibraryService;
import com.ralvavia.temp_extraction.plugin.feature.service.library.script.AbstractScriptLibraryService;
import com.ralvavia.temp_extraction.plugin.feature.service.library.trigger.AbstractTriggerLibraryService;
import com.ralvavia.temp_extraction.plugin.feature.service.manager.AbstractFeatureBehaviorManager;
import com.ralvavia.temp_extraction.plugin.feature.service.scripting.FeatureScriptManager;
import com.evrenix.common.FileCommon;
import com.evrenix.common.gamesave_converter.PreferencesConverter;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.util.OldObjectDeserializer;
import com.evrenix.util.XugglerRTMP;
import com.calsatro.common.FileLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.ActionCardGump;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.console.MapMarkerEditorGump;
import com.calsatro.d20.common.console.creature.Console_CreatureTemplate;
import com.calsatro.d20.common.console.creature.CreatureConsoleGump;
import com.calsatro.d20.common.console.creature.CreatureDialogListener;
import com.calsatro.d20.common.console.creature.SpecialAbilityAgent;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.creature.DemandCreatureListener;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.action.DeclaredCreatureAction;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_SpecificSkill;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Abstract;
import com.calsatro.d20.common.creature.view.CreatureViewManager;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.dice.DiceRollListener;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.SavingThrowRollListener;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.dice.TouchAttackListener;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.ActorReference;
import com.calsatro.d20.common.game.Provider_CreatureByUIN;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.effect.EffectCatalogModel;
import com.calsatro.d20.common.game.feat.FeatBinder;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.game.spell.SpellBinder;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.common.gamelog.GameLog;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogStorageManager;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.handout.HandoutGump;
import com.calsatro.d20.common.hints.HintsManager;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.library.FixedTabGumpSection;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.live.lobby.GameLobbySession;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.map.animation.MapAnimation_FindMarker;
import com.calsatro.d20.common.map.template.MapTemplateCommands;
import com.calsatro.d20.common.options.D20OptionsControlPanel;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.d20.common.options.dice.DiceLAF;
import com.calsatro.d20.common.plugin.PluginLifecycle;
import com.calsatro.d20.common.rest.CardGump;
import com.calsatro.d20.common.rest.CustomDiceGump;
import com.calsatro.d20.common.rest.HTMLGump;
import com.calsatro.d20.common.rest.VTIOGump;
import com.calsatro.d20.common.rest.server.JettyServer;
import com.calsatro.d20.common.rules.AdditionalRules;
import com.calsatro.d20.common.target.DeclareTargetBroadcaster;
import com.calsatro.d20.common.target.MobSelectionModel;
import com.calsatro.d20.common.transport.D20ParticipantBundle;
import com.calsatro.d20.common.trigger.GlobalEscapeKeyTrigger;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.Time;
import com.calsatro.d20.dm.map.MapAccess;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.HTMLBundleWithTextInjector;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpFrame;
import com.calsatro.lf.gump.TabletopGumpPersistModel;
import com.calsatro.lf.mainmenu.MainMenu;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.res.RESCommon;
import com.calsatro.util.CryptPacket;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.CanBeCancelled;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.SafeThread;
import com.lorbenix.common.util.FilePathMemory;
import com.lorbenix.jadvanced.graphics.ImageCache;
import com.lorbenix.jadvanced.window.UserExitListener;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javafx.embed.swing.JFXPanel;
import javafx.stage.Stage;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.JTextComponent;

import mdlaf.MaterialLookAndFeel;
import mdlaf.themes.JMarsDarkTheme;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * P is the subclass's preferences type: loadPreferences casts whatever prefs.xml holds to P
 * without a check, and accessPreferences returns it. The instance adds itself as the process-wide
 * KeyEventDispatcher in init, so from then on every key event reaches dispatchKeyEvent.
 */
public abstract class AbstractApp<P extends D20PreferencesModel> implements UserExitListener, KeyEventDispatcher, DemandCreatureListener, CreatureDialogListener, SpecialAbilityAgent, HandoutGump.HandoutProvider, DiceRollListener, ActorReference, ImageImportService {

    /**
     * Short codes that this class and its subclasses pass to accessGameFile to pick a game data
     * file. This class itself requests SKILLS, FEATS, SPELLS, CLASSES, STATUS, STATS and SYSTEM,
     * so changing a value must match what the subclass's accessGameFile expects.
     */
    public static class ManualGameCategory {
        public static final short SKILLS = 100;
        public static final short FEATS = 200;
        public static final short SPELLS = 300;
        public static final short CLASSES = 400;
        public static final short EFFECTS = 500;
        public static final short STATS = 600;
        public static final short STATUS = 700;
        public static final short MARKERS = 800;
        public static final short LIGHTS_IMG = 801;
        public static final short STATUS_FOLDER = 2000;
        public static final short MARKERS_FOLDER = 3000;
        public static final short LIGHTS_IMG_FOLDER = 4000;
        public static final short FOLDER_ID_RANGE = 999;
        public static final short LIGHTS = 900;
        public static final short FEATURES = 1000;
        public static final short SYSTEM = 1100;
        public static final short POOLS = 1200;
        public static final short ACTIONS = 1300;
        public static final short MODIFY_TYPES = 1400;
        public static final short MODIFY_GROUPS_TO_TARGETS = 1500;
    }

    private static final Logger logger = Logger.getLogger(AbstractApp.class);

    /**
     * Keys and fallbacks for defaults.prp entries. getLogFileSize reads LogSize, which may end in
     * K, M or G. Its fallback 1048576 is 1024 × 1024 bytes, and the same value is returned when
     * the text does not parse.
     */
    public static final String DEFAULTS_PORT_KEY = "Port";
    public static final int DEFAULTS_PORT_DEFAULT = 10101;
    public static final String DEFAULTS_LOGSIZE_KEY = "LogSize";
    public static final long DEFAULTS_LOGSIZE_DEFAULT = 1048576L;

    /**
     * These are static, so every instance in the process shares them. _isTouch is written by
     * doAppInit and read through isTouch(). _goFullscreen picks the branch ShowFrameTask takes and
     * is flipped only by enterFullScreen and exitFullScreen.
     */
    private static boolean _isTouch = false;
    private static boolean _goFullscreen = false;
    /**
     * Set to the most recently constructed instance, so the static surpriseExit can show its error
     * over that instance's blocker and run that instance's shutdown.
     */
    private static AbstractApp<?> _surpriseThis;

    /**
     * Created on the first ShowFrameTask run and reused after that. Entering fullscreen in
     * non-docking mode stores the extended state, size and location here; the windowed branch
     * restores size and location when they are non-null.
     */
    private AbstractAppFrame _frame;
    private int _frameExtendedState;
    private Dimension _frameSize;
    private Point _frameLocation;

    /**
     * _useDocks is re-read from the useDockableUI preference on each ShowFrameTask run and by
     * isUseDocks, and it decides whether shutdown writes the docks file. _blockableApp wraps the
     * whole main view and _blockableGame only the map area. _content is built once and reused by
     * later frame rebuilds.
     */
    private boolean _isFrameFullscreen;
    private boolean _useDocks;
    private BlockerView _blockableApp, _blockableGame;
    private JComponent _content;
    private FilePathMemory _pathMemory;

    /**
     * Created in doAppInit before init, because init registers the escape trigger and the common
     * shortcuts on it. dispatchKeyEvent falls through to it for keys nothing else claims.
     */
    private KeyTriggerBinder _binderKeyTriggers;
    private GlobalEscapeKeyTrigger _keyTrigger_GlobalEscape;

    /**
     * Becomes true at the start of the first ShowFrameTask run. While it is false, attemptExit and
     * forceShutdown skip allowExit, saving and shutdown, and go straight to D20.doExit(0).
     */
    private boolean _isContentBuilt;

    /**
     * _appName is the constructor argument behind a fixed prefix. init_PreContent also uses it as
     * the EffectCatalogModel tag before loading saved effects.
     */
    private final String _appName;
    private final D20Sound _sound;

    /**
     * Filled by init_GameCategory in the order skills, feats, spells, classes, status. The class
     * binder is built from the spell binder, and updateBinder_CreatureClass can replace it later.
     */
    private SkillBinder _binderSkills;
    private FeatBinder _binderFeats;
    private SpellBinder _binderSpells;
    private CreatureClassBinder _binderClasses;
    private CreatureStatusBinder _binderStatus;
    private CreatureViewManager _mgrCreatureView;
    /**
     * Raw list of JComponents to repaint when creature ID display changes. It is null while no
     * listener is registered, is created on the first add, and is reset to null when the last one
     * is removed.
     */
    private ArrayList _listenersShowID;
    private GameLog _gameLog;
    private DeclareTargetBroadcaster _broadcasterDeclareTarget;
    private GenericMapConsoleView _mapConsoleView;
    private String _username;
    /**
     * Loaded by loadGameSystem during init, or lazily by accessPreferences. triggerHint,
     * triggerRandomHint, showTooltips, formatUnits and attemptExit read the field directly, so
     * they need it loaded first.
     */
    private P _preferences;
    private final MobSelectionModel _selectedCreatures;
    private EffectCatalogModel _savedEffects;

    private MainMenu _mainMenu;

    private MainView _mainView;

    private TabletopAndGumpView _tabletop;
    private Object _headless;
    private final DiceLAF _diceLAF;
    private D20OptionsControlPanel _options;

    /**
     * Built in this class's constructor by calling the abstract buildGameLogInputController. A
     * subclass implementation therefore runs before the subclass's own field initialisers and
     * constructor body.
     */
    private final EnhancedGameLogInputPanel.Controller _gameLogInputController;
    private final GameLogStorageManager _gameLogStorageManager;
    /**
     * Starts as an empty model from the constructor, is replaced in init by readGumpMemory, and is
     * written back by shutdown through writeGumpMemory.
     */
    private TabletopGumpPersistModel _framesPersistModel = null;
    private D20ParticipantBundle _participants;
    private HintsManager _hintsContext;
    private HintsManager _hintsRandom;
    /**
     * Must be set with assignCampaign before doAppInit. The preferences, path memory, frame, gump,
     * docks and dice files and the game log path all come from its folders, and accessCampaign
     * throws while it is null.
     */
    private CampaignBootstrap_Abstract _campaignBootstrap;
    /**
     * Set by initializeActionSkillTriggers. updateActionSkillTrigger indexes into it, so that call
     * needs the list set and an index within its size.
     */
    private List<CreatureTrigger_SpecificSkill> _actionSkillTriggers;
    private AdditionalRules _additionalRules;

    /**
     * Created at the end of init. If its constructor throws, the message is printed and the field
     * stays null; accessWebContext needs it non-null. jettyPort is a plain value that stays 0
     * until setJettyPort is called.
     */
    private JettyServer jettyGUIRest;
    private int jettyPort = 0;

    /**
     * The creature currently under the mouse, set from outside through setUnderMouseCreature. The
     * Z shortcut and the dice and card launchers act on it, and they only log when it is null.
     */
    private AbstractCreatureInPlay underMouseCreature;
    /**
     * Spring context built first thing in the constructor and returned by accessSpringContext.
     */
    private ApplicationContext applicationContext;
    private FeatureScriptManager scriptManager;
    /**
     * Feature and library services held for subclasses. This class assigns none of them and reads
     * only appliedFeatureEffectManager, through accessAppliedFeatureBehaviorManager.
     */
    protected AbstractFeatureBehaviorLibraryService featureBehaviorLibraryHolder;
    protected AbstractFeatureBehaviorManager abstractFeatureBehaviorManager;
    protected AbstractAppliedFeatureBehaviorManager appliedFeatureEffectManager;
    protected AbstractPoolLibraryService poolLibraryHolder;
    protected AbstractScriptLibraryService scriptLibraryService;
    protected AbstractTriggerLibraryService triggerLibraryHolder;
    protected AbstractCreatureClassTemplateLibraryService creatureClassTemplateLibraryHolder;
    protected AbstractCommonDataSyncManager commonDataSyncManager;
    /**
     * Plain flags behind the isPaused and isPingMode getter/setter pairs; this class does not act
     * on them itself.
     */
    private boolean _isPaused = false;
    private boolean _isPingMode = false;
    /**
     * Cached lazily by getGraphicsConfiguration from the default screen device.
     */
    private GraphicsConfiguration _gfxConfig;

    // Enable us to store multiple browser instances references.
    public ArrayList<Browser> browsers;
    /**
     * TUIO client made in the constructor; setTuioClient can replace it.
     */
    private TuioClient _tuioClient;
    private GameLobbySession _gameSession;
    /**
     * Modifier state read by other code. consumesKeyEvents refreshes the control and alt flags
     * from each key event that reaches it.
     */
    public boolean isCtrPressed = false;
    public boolean isAltPressed = false;
    public boolean isShiftPressed = false;

    /**
     * The docking fields are assigned only in the docking branch of ShowFrameTask and stay null
     * otherwise. accessMenuBar, toggleMenuBar, readDocksMemory and writeDocksMemory are therefore
     * meant for docking mode.
     */
    private JMenuBar _menuBar;
    private CControl _controller;
    private CControlPerspective _perspectives;
    private CPerspective _perspective;
    private GumpDockableFactory _gumpDockableFactory;
    private AbstractApp<P>.MapFactory _mapFactory;
    private AbstractApp<P>.PanelFactory _panelFactory;
    private CGrid _gridManager;
    private CGridPerspective _gridPerspective;
    private CStackPerspective _stackPerspective;
    private CToolbarContentPerspective _toolbarContentPerspective;
    private CToolbarContentArea _toolbarContentArea;
    private long _glwindow;

    /**
     * Builds what must exist before doAppInit, in this order: the Spring context, this instance as
     * _surpriseThis, the gump persistence and selection models, the skin path and file chooser,
     * the dice look, game log storage (loaded at once), the subclass's log input controller,
     * rules, the script manager and the browser list. Rules is given this instance, and the
     * dockable classes below reach the app back through it.
     */
    public AbstractApp(String appName) {
        initSpringpplicationContext();
        _surpriseThis = this;
        _appName = "D20PRO." + appName;
        _framesPersistModel = new TabletopGumpPersistModel();
        _selectedCreatures = new MobSelectionModel();
        ImageCache.setPath(D20LF.Pth.skin());
        D20LF.Dlg.installFileChooser(AbstractApp.class, com.calsatro.d20.common.lf.FileChooserFactory::show);

        _diceLAF = new DiceLAF();
        // Tooltips stay up for 1000 × 60 = 60000 ms, one minute, before being dismissed.
        ToolTipManager.sharedInstance().setDismissDelay(1000 * 60);

        _gameLogStorageManager = new GameLogStorageManager(this);
        _gameLogStorageManager.loadGameLogStorageModels();
        _gameLogInputController = buildGameLogInputController();
        _additionalRules = new AdditionalRules();
        scriptManager = new FeatureScriptManager(this);
        browsers = new ArrayList<>();
        Rules.getInstance().setAbstractApp(this);

        // Create a TuioClient instance
        _tuioClient = new TuioClient(3333);
        // Logs the connection state right after the client is built for port 3333; this class
        // makes no connect call.
        LoggingManager.info(this.getClass(), "TUIO is connected: " + _tuioClient.isConnected());
        _sound = new D20Sound(this);
        _gameSession = null;
    }

    /**
     * Returns the position the browser takes in the list, which is the size before adding: the
     * first registered browser gets 0 and the third gets 2. closeBrowsers never removes entries,
     * so an index stays valid for the life of the app.
     */
    public int registerBrowser(Browser browser) {
        int index = browsers.size();
        browsers.add(browser);
        return index;
    }

    public TuioClient accessTuioClient() {
        return _tuioClient;
    }

    public void setTuioClient(TuioClient tuioClient) {
        _tuioClient = tuioClient;
    }

    public void setGameSession(GameLobbySession gameSession) {
        _gameSession = gameSession;
    }

    public GameLobbySession getGameSession() {
        return _gameSession;
    }

    public boolean isPaused() {
        return _isPaused;
    }

    /**
     * Setter despite its name: the boolean overload stores the flag that isPaused() returns.
     */
    public void isPaused(boolean pause) {
        _isPaused = pause;
    }

    public boolean isPingMode() {
        return _isPingMode;
    }

    /**
     * Setter overload following the same pattern as isPaused(boolean).
     */
    public void isPingMode(boolean pingMode) {
        _isPingMode = pingMode;
    }

    /**
     * Library and manager accessors supplied by the subclass; accessLibray picks among them by
     * class.
     */
    public abstract AbstractFeatureBehaviorLibraryService accessFeatureBehaviorLibrary();

    public abstract AbstractFeatureBehaviorManager accessFeatureBehaviorManager();

    public abstract AbstractPoolLibraryService accessPoolLibrary();

    public abstract AbstractScriptLibraryService accessScriptLibrary();

    public abstract AbstractCreatureClassTemplateLibraryService accessCreatureClassTemplateLibrary();

    public abstract AbstractTriggerLibraryService accessFeatureTriggerLibrary();

    public abstract AbstractCommonDataSyncManager accessCommonDataSyncManager();

    /**
     * Loads the standalone bean definitions from the classpath. Because this runs first in the
     * constructor, a missing or invalid bean file throws out of the constructor before any other
     * state is built.
     */
    private void initSpringpplicationContext() {
        applicationContext = new ClassPathXmlApplicationContext("classpath:/webapp/WEB-INF/standalone-beans.xml");
    }

    /**
     * Delegates to the subclass's game model.
     */
    public ArrayList<AbstractCreatureInPlay> getAllCreaturesInPlay() {
        return accessGame().getAllCreatures();
    }

    public AbstractCreatureInPlay getUnderMouseCreature() {
        return underMouseCreature;
    }

    public void setUnderMouseCreature(AbstractCreatureInPlay underMouseCreature) {
        this.underMouseCreature = underMouseCreature;
    }

    public abstract MapTemplateCommands getTemplateCommands();

    public int getJettyPort() {
        return jettyPort;
    }

    public void setJettyPort(int jettyPort) {
        this.jettyPort = jettyPort;
    }

    /**
     * Always throws UnsupportedOperationException, so no plugin lifecycle is available through
     * this class.
     */
    public final PluginLifecycle peekPlugins() {
        throw new UnsupportedOperationException("plugins not happening in Classic");
    }

    /**
     * Must run on the event thread; the check throws otherwise.
     */
    protected final void pokeAdditionalRules(AdditionalRules rules) {
        SwingSafe.throwIfNotEventThread();
        _additionalRules = rules;
    }

    public FeatureScriptManager accessScriptManager() {
        return scriptManager;
    }

    public void assignCampaign(CampaignBootstrap_Abstract campaign) {
        _campaignBootstrap = campaign;
    }

    /**
     * Fails fast with a NullPointerException, after printing a line, when assignCampaign has not
     * run. Callers such as init_GameLog and saveGameLog depend on that call order.
     */
    public CampaignBootstrap_Abstract accessCampaign() {
        if (null == _campaignBootstrap) {
            System.out.println("assignCampaign never called -- null pointer exception in AbstractApp.accessCampaign");
            throw new NullPointerException("assignCampaign never called");
        }
        return _campaignBootstrap;
    }

    public final void assignHints(HintsManager hints) {
        _hintsContext = hints;
    }

    /**
     * Shows the hint only when the allowHints preference is on. _hintsContext must have been set
     * through assignHints.
     */
    public final void triggerHint(String key, Component anchor) {
        if (_preferences.accessBoolean("allowHints"))
            _hintsContext.triggerHint(key, anchor);
    }

    /**
     * Same as the two-argument form, with no anchor component.
     */
    public final void triggerHint(String key) {
        triggerHint(key, null);
    }

    public final void resetContextHints() {
        _hintsContext.resetSuppressionList();
    }

    public final void resetRandomHints() {
        _hintsRandom.resetSuppressionList();
    }

    /**
     * Returns true when hints are off, and otherwise whatever the random hint manager reports.
     * _hintsRandom exists only after doAppInit has built the main view.
     */
    public final boolean triggerRandomHint() {
        if (_preferences.accessBoolean("allowHints"))
            return _hintsRandom.triggerRandomHint();
        else
            return true;
    }

    public final D20ParticipantBundle accessParticipants() {
        return _participants;
    }

    public String accessGameSystem() {
        return _preferences.accessGameSystem();
    }

    public abstract String accessUnits();

    public abstract void assignUnits(String units);

    public abstract boolean accessCountDiagonalAsExtra();

    public abstract int accessUnitResolution();

    public abstract void assignCountDiagonalAsExtra(boolean countDiagonal);

    public abstract void assignUnitResolution(String resolution);

    public final MainMenu accessMenu() {
        return _mainMenu;
    }

    public final DiceLAF accessDiceLAF() {
        return _diceLAF;
    }

    /**
     * Both card methods wrap the card in a new ActionCardGump and hand it to the tabletop, this
     * one through demandGump and the next through supplyGump.
     */
    public final void demandCard(ActionCard card) {
        _tabletop.demandGump(new ActionCardGump(card));
    }

    public final void supplyCard(ActionCard card) {
        _tabletop.supplyGump(new ActionCardGump(card));
    }

    /**
     * Unboxes the UIN, so a null Long throws a NullPointerException before any lookup.
     */
    public final AbstractCreatureInPlay accessCreature(Long UIN) {
        return accessCreature(UIN.longValue());
    }

    /**
     * Looks up each UIN and keeps only the hits, in input order: three UINs of which one is
     * unknown yield a list of two.
     */
    public final List<AbstractCreatureInPlay> accessCreatures(Collection<Long> UINs) {
        List<AbstractCreatureInPlay> minis = new ArrayList<AbstractCreatureInPlay>(UINs.size());
        for (Long UIN : UINs) {
            AbstractCreatureInPlay mini = accessCreature(UIN);
            if (null != mini)
                minis.add(mini);
        }
        return minis;
    }

    /**
     * Asks the subclass's game model and casts the result to AbstractCreatureInPlay.
     */
    public AbstractCreatureInPlay accessCreature(long UIN) {
        return (AbstractCreatureInPlay) accessGame().accessCreatureByUIN(UIN);
    }

    public final String getAppName() {
        return _appName;
    }

    public final GameLog accessGameLog() {
        return _gameLog;
    }

    /**
     * Loads the game log from the campaign's file through a recovery chain. Incompatible serial
     * versions are retried with OldObjectDeserializer, and other read errors are logged. Whatever
     * happens, the log ends non-null, is wired to this app and gets a new-session entry, so each
     * launch appends one.
     */
    private void init_GameLog() {
        File file = accessCampaign().getGameLog();
        _gameLog = null;
        if (file.isFile())
            try {
                // InvalidClassException is an IOException subclass, so it is caught ahead of the
                // general IOException handler; otherwise the recovery path below could not be
                // reached.
                _gameLog = (GameLog) FileLibrary.readObjectFromFile(file);
            } catch (InvalidClassException ice) {
                AbstractApp.logger.warn("Old game log not compatible. Trying to recover...");
                try {
                    _gameLog = (GameLog) OldObjectDeserializer.readObjectIgnoreSerial(file);
                    AbstractApp.logger.warn("Recovering successful");
                } catch (IOException | ClassNotFoundException e) {
                    AbstractApp.logger.warn("Recovering failed");
                }
            } catch (IOException ioe) {
                AbstractApp.logger.warn("IOException in init_GameLog()", ioe);
            } catch (Throwable t) {
                String msg = "Unexpected exception in init_GameLog";
                AbstractApp.logger.error(msg, t);
            }
        else
            AbstractApp.logger.info("GameLog file not present: " + file.getAbsolutePath());

        // Reached with null after a missing file, a failed recovery, a read error or any other
        // throwable; a fresh empty log is used in those cases.
        if (_gameLog == null)
            _gameLog = new GameLog();

        _gameLog.setupLogging(this);

        _gameLog.addEntry(GameLogTokenFactory.buildNewSession());
    }

    /**
     * Maps a rules class to its library. Pool, FeatureBehavior, Script and CreatureClassTemplate
     * must match exactly, while any FeatureTrigger subclass also selects the trigger library. Any
     * other class, including a Pool subclass, returns null.
     */
    public CommonRulesLibrary accessLibray(Class c) {
        if (Pool.class == c) {
            return accessPoolLibrary();
        }
        if (FeatureBehavior.class == c) {
            return accessFeatureBehaviorLibrary();
        }
        if (FeatureTrigger.class.isAssignableFrom(c)) {
            return accessFeatureTriggerLibrary();
        }
        if (Script.class == c) {
            return accessScriptLibrary();
        }
        if (CreatureClassTemplate.class == c) {
            return accessCreatureClassTemplateLibrary();
        }
        return null;
    }

    /**
     * Overwrites the campaign's game log file with the in-memory log. Write errors are logged, not
     * thrown.
     */
    public final void saveGameLog() {
        File file = accessCampaign().getGameLog();
        try {
            FileLibrary.writeObjectToFile(_gameLog, file);
        } catch (IOException ioe) {
            AbstractApp.logger.warn("IOException in saveGameLog()", ioe);
        }
    }

    public GameLogStorageManager accessGameLogStorageManager() {
        return _gameLogStorageManager;
    }

    public final DeclareTargetBroadcaster accessBroadcaster_DeclareTarget() {
        return _broadcasterDeclareTarget;
    }

    /**
     * Main startup sequence, run after the constructor and assignCampaign. init loads preferences,
     * rules, license and game log; init_PreContent prepares effects and dice; ShowFrameTask builds
     * content and frame; init_PostContent is the subclass hook. The remaining UI restore runs
     * later on the event thread.
     */
    public final void doAppInit(BlockerView blocker, boolean isTouch) throws InitializationException, Exception {
        _isTouch = isTouch;
        // Pushed before anything else so every later mouse press goes through CustomEventQueue,
        // which dismisses the main menu on clicks outside it.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new CustomEventQueue());
        _isContentBuilt = false;

        _binderKeyTriggers = new KeyTriggerBinder();

        init();

        init_PreContent(blocker);

        // Creates (or reuses existing) JFrame + sets icons and layout settings
        D20LF.swingSafe(new ShowFrameTask(), true);
        // Made after the frame exists. _mainView, used for _hintsRandom just below, was built
        // inside ShowFrameTask.
        _mgrCreatureView = new CreatureViewManager(this);

        init_PostContent();

        _hintsRandom = new HintsManager(_mainView, "Random");

        // updateTitle reads _frame and, for DM instances, the map console view, so it must follow
        // ShowFrameTask. From here the binder also tracks the frame's window focus.
        updateTitle(accessPreferences().accessBoolean("showIP"));
        _frame.addWindowFocusListener(_binderKeyTriggers);

        // Queued on the event thread so it runs after the current startup work. It reopens
        // remembered gumps, enables map instruments, reads the docks file in docking mode,
        // refreshes the map, restores creature references and shows a random hint.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _mainMenu.recallPreviouslyActiveGumps();
                _mapConsoleView.allowInstruments();

                if (_useDocks)
                    readDocksMemory();

                initialMapRefresh();

                // Restore transient references of the creatures already on the map.
                try {
                    // Any exception while restoring creature references is swallowed, so the
                    // random hint below still runs.
                    for (Object c : _mapConsoleView.accessGenericMapView().accessCreatures()) {
                        if (c instanceof AbstractCreatureInPlay)
                            ((AbstractCreatureInPlay) c).getTemplate().restoreTransientReferences((AbstractApp) null);
                    }
                } catch (Exception e) {
                }

                triggerRandomHint();
            }
        });
    }

    /**
     * Called from buildContent and again from the deferred startup runnable in doAppInit.
     */
    public abstract void initialMapRefresh();

    /* Task to create various nodes on the new JFrame*/
    @Deprecated
    private class ShowFrameTask extends SafeRunnable {
        private ShowFrameTask() {
            super("ShowFrameTask");
        }

        /**
         * Builds or rebuilds the frame on the event thread, at startup and again on every
         * fullscreen toggle. Content and frame are made once and reused. Docking mode adds a new
         * CControl with a single Map View dockable and hidden Saved and Apply menus. The
         * fullscreen flag then decides between a normal window and a maximised undecorated one.
         */
        protected void safeRun() {
            MacHandler.initialize(new MacHandler.MainAppAdapter(AbstractApp.this));
            // Set first, so the exit methods treat the app as built even if the rest of this task
            // fails.
            AbstractApp.this._isContentBuilt = true;
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gs = ge.getDefaultScreenDevice();

            // buildContent needs the game log from init, the hints manager from assignHints, and a
            // map console view by the time buildContent_Maps returns.
            if (AbstractApp.this._content == null)
                AbstractApp.this._content = buildContent();

            AbstractApp.this._useDocks = accessPreferences().accessBoolean("useDockableUI");
            // Handle Docking UI toggle
            if (AbstractApp.this._useDocks) {
                // A frame left from an earlier run is kept, so only the docking controller and
                // menus are created again.
                if (_frame == null) {
                    AbstractApp.this._frame = new AbstractAppFrame(AbstractApp.this._appName, _content,
                            AbstractApp.this.getPrefFile_Frame(), AbstractApp.this, 0.8F);
                    AbstractApp.this._frame.setIconImages(LAF.Icons.frame());
                }
                // A new CControl is made on each docking run and bound to the same frame. Its
                // component collector is added to the default look-and-feel list so dockables
                // follow look-and-feel changes.
                AbstractApp.this._controller = new CControl(AbstractApp.this._frame);
                LookAndFeelList lafs = LookAndFeelList.getDefaultList();
                ComponentCollector collector = new DockableCollector(AbstractApp.this._controller.intern());
                lafs.addComponentCollector(collector);

                AbstractApp.this.accessPreferences().assignBoolean("enableExperimentalUI", false);
                boolean _useMaterialTheme = AbstractApp.this.accessPreferences()
                        .accessBoolean("enableExperimentalUI");
                if (_useMaterialTheme) {
                    try {
                        UIManager.setLookAndFeel(new MaterialLookAndFeel());
                        MaterialLookAndFeel.changeTheme(new JMarsDarkTheme());
                    } catch (UnsupportedLookAndFeelException e) {
                        e.printStackTrace();
                    }
                } else {
                    AbstractApp.this._controller.setTheme("smooth");
                    ThemeMap themes = AbstractApp.this._controller.getThemes();
                    themes.select("flat");
                }
                // Ties the docking controller to the frame, so closing the frame destroys the
                // controller.
                AbstractApp.this._frame.destroyOnClose(AbstractApp.this._controller);

                // Every dockable's close button becomes a DockableCloseButton, so closing a gump
                // dockable also closes its gump on the tabletop.
                AbstractApp.this._controller.putProperty(CControl.CLOSE_ACTION_FACTORY, new CloseActionFactory() {
                    @Override
                    public CAction create(CControl control, CDockable dockable) {
                        return new DockableCloseButton(control);
                    }
                });
                AbstractApp.this._perspectives = AbstractApp.this._controller.getPerspectives();
                AbstractApp.this._perspective = AbstractApp.this._perspectives.createEmptyPerspective();

                AbstractApp.this._frame.add(AbstractApp.this._controller.getContentArea());
                AbstractApp.this._gumpDockableFactory = new GumpDockableFactory();
                AbstractApp.this._panelFactory = new PanelFactory();

                // The map content is registered under "Map View", the same id used by the
                // perspective dockable below and by MapPanel, so the factory's includes and
                // createBackup resolve it.
                AbstractApp.this._mapFactory = new MapFactory();
                AbstractApp.this._mapFactory.addMapView("Map View", _content);
                AbstractApp.this._controller.addSingleDockableFactory(_mapFactory, _mapFactory);
                AbstractApp.this._controller.addMultipleDockableFactory("editors", _gumpDockableFactory);

                /*
                 * Create a grid perspective and put the map in the middle
                 */
                AbstractApp.this._gridPerspective = AbstractApp.this._perspective.getContentArea().getCenter();
                // The map dockable is added to the centre grid at x 1, y 1 with width and height
                // 1; as the only entry, it fills the centre.
                SingleCDockablePerspective dockable = new SingleCDockablePerspective("Map View");
                AbstractApp.this._gridPerspective.gridAdd(1, 1, 1, 1,
                        new CDockablePerspective[]{dockable});

                // The Saved and Apply menus each hold one item for the "default" layout. The bar
                // starts hidden, and toggleMenuBar shows it.
                AbstractApp.this._menuBar = new JMenuBar();
                AbstractApp.this._frame.setJMenuBar(AbstractApp.this._menuBar);
                JMenu saved = new JMenu("Saved");
                JMenu apply = new JMenu("Apply");
                saved.setForeground(Color.BLACK);
                apply.setForeground(Color.BLACK);
                AbstractApp.this._menuBar.add(saved);
                AbstractApp.this._menuBar.add(apply);
                PerspectiveBuilder builder = new LayoutBuilder("default");
                saved.add(AbstractApp.saveItem(AbstractApp.this._controller, AbstractApp.this._gridPerspective, builder));
                apply.add(AbstractApp.applyItem(AbstractApp.this._controller, AbstractApp.this._gridPerspective, builder));
                AbstractApp.this._menuBar.setVisible(false);

                // Activates the perspective and shows the frame; the shared tail of this method
                // shows it again after the fullscreen handling.
                AbstractApp.this._perspectives.setPerspective(AbstractApp.this._perspective, true);
                AbstractApp.this._frame.setVisible(true);
            } else {
                if (_frame == null) {
                    AbstractApp.this._frame = new AbstractAppFrame(AbstractApp.this._appName, _content,
                            AbstractApp.this.getPrefFile_Frame(), AbstractApp.this, 0.8F);
                    AbstractApp.this._frame.setIconImages(LAF.Icons.frame());
                }
            }

            // Closing the window goes through attemptExit, so exit confirmation and saving apply.
            AbstractApp.this._frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent we) {
                    attemptExit();
                }
            });
            if (AbstractApp._goFullscreen) {
                /*
                 * In the dockable case, the frame is restored to a normal,
                 * decorated and resizable window.
                 *
                 * Otherwise the frame is maximized and undecorated.
                 */
                if (AbstractApp.this._useDocks) {
                    // F8 does not toggle fullscreen in docking mode (see consumesKeyEvents), but a
                    // call to enterFullScreen still leads here.
                    _frame.setResizable(true);
                    _frame.setUndecorated(false);
                    _frame.setExtendedState(JFrame.NORMAL);
                    if (AbstractApp.this._frameSize != null)
                        AbstractApp.this._frame.setSize(AbstractApp.this._frameSize);
                    if (AbstractApp.this._frameLocation != null)
                        AbstractApp.this._frame.setLocation(AbstractApp.this._frameLocation);
                    gs.setFullScreenWindow(null);
                } else {
                    // Acts only when the screen supports fullscreen: the windowed bounds are saved
                    // for the way back. Otherwise nothing changes.
                    if (gs.isFullScreenSupported()) {
                        AbstractApp.this._frameExtendedState = AbstractApp.this._frame.getExtendedState();
                        AbstractApp.this._frameSize = AbstractApp.this._frame.getSize();
                        AbstractApp.this._frameLocation = AbstractApp.this._frame.getLocation();
                        // AWT refuses to change decoration on a displayable frame, so the frame is
                        // disposed first; it becomes visible again at the end of this method.
                        AbstractApp.this._frame.dispose();
                        AbstractApp.this._frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                        AbstractApp.this._frame.setUndecorated(true);
                        AbstractApp.this._frame.setResizable(false);
                    }
                }
            } else { // Make the windowed version of the app here
                // Non-docking frames are disposed so that setUndecorated(false) below is allowed.
                // A docking frame stays displayable, and the try around that call swallows the
                // exception AWT then raises.
                if (!AbstractApp.this._useDocks) {
                    AbstractApp.this._frame.dispose();
                }

                AbstractApp.this._frame.setIconImages(LAF.Icons.frame());
                AbstractApp.this._frame.setResizable(true);
                AbstractApp.this._frame.setExtendedState(JFrame.NORMAL);
                // Restores the size and location saved on entering fullscreen. Both are null until
                // then, so a first windowed run keeps the frame's own bounds.
                if (AbstractApp.this._frameSize != null) {
                    AbstractApp.this._frame.setSize(AbstractApp.this._frameSize);
                }
                if (AbstractApp.this._frameLocation != null) {
                    AbstractApp.this._frame.setLocation(AbstractApp.this._frameLocation);
                }
                try {
                    AbstractApp.this._frame.setUndecorated(false);
                } catch (Exception e) {

                }
                // Clears any exclusive fullscreen window on the default screen.
                gs.setFullScreenWindow(null);
            }
            // accessMapView needs _mapConsoleView, which buildContent relies on as well.
            AbstractApp.this._frame.setVisible(true);
            AbstractApp.this._frame.validate();
            accessMapView().requestFocus();
        }
    }

    /**
     * Null unless docking mode built the bar; toggleMenuBar has the same requirement.
     */
    public JMenuBar accessMenuBar() {
        return _menuBar;
    }

    public void toggleMenuBar() {
        _menuBar.setVisible(!_menuBar.isVisible());
    }

    /**
     * Re-reads the preference and updates the field. The answer can therefore differ from the mode
     * the frame was built with until ShowFrameTask runs again.
     */
    public boolean isUseDocks() {
        _useDocks = accessPreferences().accessBoolean("useDockableUI");
        return _useDocks;
    }

    /**
     * Builds a menu item titled with the builder's name. On click it saves the control's state and
     * then stores a freshly built perspective under that name through savePerspective.
     */
    private static JMenuItem saveItem(final CControl control, final CGridPerspective grid, final PerspectiveBuilder builder) {
        JMenuItem item = new JMenuItem(builder.getName());
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                control.save();
                System.out.println("CONTROLLER");
                for (String key : control.getPerspectives().getNames()) {
                    for (int i = 0; i < control.getCDockableCount(); i++) {
                        if (control.getCDockable(i) instanceof DefaultSingleCDockable)
                            ;
                        if (control.getCDockable(i) instanceof SingleGumpDockable)
                            ;
                    }
                }
                savePerspective(control.getPerspectives(), grid, builder);
            }
        });
        return item;
    }

    /**
     * Forwards every location query to the wrapped CLocation.
     */
    public static class SerializedCLocation extends CLocation implements Serializable {

        private CLocation _location;

        public SerializedCLocation(CLocation location) {
            _location = location;
        }

        @Override
        public CLocation getParent() {
            return _location.getParent();
        }

        @Override
        public String findRoot() {
            return _location.findRoot();
        }

        @Override
        public ExtendedMode findMode() {
            return _location.findMode();
        }

        @Override
        public DockableProperty findProperty(DockableProperty prop) {
            return _location.findProperty(prop);
        }

        @Override
        public CLocation aside() {
            return _location.aside();
        }

    }

    /**
     * Menu item that builds a perspective with the builder and makes it the active one.
     */
    private static JMenuItem applyItem(final CControl control, final CGridPerspective grid,
                                       final PerspectiveBuilder builder) {
        JMenuItem item = new JMenuItem(builder.getName());
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyPerspective(control.getPerspectives(), grid, builder);
            }
        });
        return item;
    }

    /**
     * Supplies a layout name and fills a freshly created perspective; saving and applying both go
     * through buildPerspective with it.
     */
    private static interface PerspectiveBuilder {
        public String getName();

        public void build(CPerspective perspective, CGridPerspective grid, CContentPerspective content,
                          CWorkingPerspective working);
    }

    /**
     * Stores the built perspective under the builder's name without showing it.
     */
    private static void savePerspective(CControlPerspective perspectives, CGridPerspective grid,
                                        PerspectiveBuilder builder) {
        CPerspective perspective = buildPerspective(perspectives, grid, builder);
        perspectives.setPerspective(builder.getName(), perspective);
    }

    /**
     * Builds the perspective and shows it at once.
     */
    private static void applyPerspective(CControlPerspective perspectives, CGridPerspective grid,
                                         PerspectiveBuilder builder) {
        CPerspective perspective = buildPerspective(perspectives, grid, builder);
        perspectives.setPerspective(perspective, true);
    }

    /**
     * Starts from an empty perspective, adds a working station named "work", then lets the builder
     * fill it. Each call yields a new perspective.
     */
    private static CPerspective buildPerspective(CControlPerspective perspectives, CGridPerspective grid,
                                                 PerspectiveBuilder builder) {
        CPerspective perspective = perspectives.createEmptyPerspective();
        CContentPerspective content = perspective.getContentArea();
        CWorkingPerspective working = new CWorkingPerspective("work");
        perspective.addStation(working);

        builder.build(perspective, grid, content, working);

        return perspective;
    }

    /**
     * Ignores the content and working areas it is given. It points the app's _perspective at the
     * new perspective and _gridPerspective at the grid passed in (the map grid from
     * ShowFrameTask), then deploys that grid.
     */
    private class LayoutBuilder implements PerspectiveBuilder {
        String name;

        public LayoutBuilder(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void build(CPerspective perspective, CGridPerspective grid, CContentPerspective rootPerspective,
                          CWorkingPerspective working) {
            _perspective = perspective;
            _gridPerspective = grid;
            _gridPerspective.gridDeploy();
        }
    }

    private static final ActionType<ButtonDockAction> FLAT_BUTTON = new ActionType<ButtonDockAction>("flat button");
    /**
     * Loaded on first use by accessStatsHTML.
     */
    private HTMLBundleWithTextInjector _statsHTML;

    /**
     * Close action installed for every dockable by the factory set in ShowFrameTask. The docking
     * control it needs is fixed at construction.
     */
    public class DockableCloseButton extends CDropDownItem<AbstractApp<P>.DockableCloseButton.Action> {
        private CControl control;
        /**
         * Follows the control's close key: while the action is bound, a change to that property
         * updates the button's accelerator.
         */
        private PropertyValue<KeyStroke> keyClose = new PropertyValue<KeyStroke>(CControl.KEY_CLOSE) {
            protected void valueChanged(KeyStroke oldValue, KeyStroke newValue) {
                setAccelerator(newValue);
            }
        };

        public DockableCloseButton(CControl control) {
            // A null control is rejected. The action is created only after control is stored,
            // because Action.bound reads it on the first binding.
            super(null);
            if (control == null)
                throw new NullPointerException("control is null");
            this.control = control;
            init(createAction());
        }

        /**
         * Creates an action to manage this button.
         *
         * @return the new action
         */
        protected Action createAction() {
            return new Action();
        }

        /**
         * Called when this button should close <code>dockable</code>.<br>
         * Subclasses can override this method to change the behavior of this
         * button.
         *
         * @param dockable the dockable to close, never <code>null</code>
         */
        public void close(CDockable dockable) {
            // Hides the dockable; one that is already hidden is left alone.
            if (dockable.isVisible())
                dockable.setVisible(false);
        }

        /**
         * The action that can close a {@link Dockable}.
         */
        public class Action extends CloseAction implements CommonDropDownItem {
            /**
             * The number of dockables this action is bound to.
             */
            private int count = 0;

            /**
             * Creates a new action.
             */
            public Action() {
                // Has no controller at construction; bound attaches the control's controller when
                // the first dockable binds.
                super((DockController) null);
            }

            /**
             * First closes the tabletop gump behind a SingleGumpDockable, then hides the common
             * dockable, or falls back to the inherited close. The dockable must be a
             * DefaultCommonDockable, because it is cast before any type check.
             */
            @Override
            protected void close(Dockable dockable) {
                if (((DefaultCommonDockable) dockable).getDockable() instanceof SingleGumpDockable) {
                    TabletopGump gump = ((SingleGumpDockable) ((DefaultCommonDockable) dockable).getDockable())
                            .getGump();
                    Rules.getInstance().getAbstractApp().accessTabletop().closeGump(gump);
                }
                if (dockable instanceof CommonDockable) {
                    DockableCloseButton.this.close(((CommonDockable) dockable).getDockable());
                } else {
                    super.close(dockable);
                }
            }

            /**
             * Counts bindings. The first one attaches the controller and the close-key property,
             * so one action serves many dockables that share a controller.
             */
            @Override
            protected void bound(Dockable dockable) {
                super.bound(dockable);
                if (count == 0) {
                    setController(DockableCloseButton.this.control.intern().getController());
                    keyClose.setProperties(DockableCloseButton.this.control.intern().getController());
                }
                count++;
            }

            /**
             * When the count drops back to zero, the controller and the close-key property are
             * detached, so bind and unbind calls must pair up.
             */
            @Override
            protected void unbound(Dockable dockable) {
                super.unbound(dockable);
                count--;
                if (count == 0) {
                    setController((DockController) null);
                    keyClose.setProperties((DockProperties) null);
                }
            }

            /**
             * Lets the docking framework map this item back to the surrounding close button.
             */
            public CAction getAction() {
                return DockableCloseButton.this;
            }
        }
    }

    public AbstractApp<P>.MapFactory accessMapFactory() {
        return _mapFactory;
    }

    public AbstractApp<P>.PanelFactory accessPanelFactory() {
        return _panelFactory;
    }

    public CGridPerspective accessGridManager() {
        return _gridPerspective;
    }

    public GumpDockableFactory accessGumpDockableFactory() {
        return _gumpDockableFactory;
    }

    /**
     * Null outside docking mode.
     */
    public CControl accessDockabelController() {
        return _controller;
    }

    /**
     * Keeps gumps by unique id for single dockables. includes reports whether an id is known, and
     * createBackup makes a dockable for the stored gump.
     */
    public class PanelFactory implements SingleCDockableFactory, Filter<String> {
        /**
         * The gumps known to this factory, by unique id.
         */
        private Map<String, TabletopGump> panels = new HashMap<>();

        /**
         * The first gump registered for an id wins; a later add with the same id is ignored.
         */
        public void addPanel(String uniqueId, TabletopGump gump) {
            if (!panels.containsKey(uniqueId))
                panels.put(uniqueId, gump);
        }

        /*
         * Registers the gump if its id is new and creates a dockable for the gump stored under that id.
         */
        public SingleGumpDockable createPanel(String uniqueId, TabletopGump gump) {
            // Example: addPanel("log", a) followed by createPanel("log", b) yields a dockable for
            // a, not b.
            addPanel(uniqueId, gump);
            return new SingleGumpDockable(panels.get(uniqueId));
        }

        // The filter -> check if the gump is in the list
        public boolean includes(String uniqueId) {
            return panels.containsKey(uniqueId);
        }

        // The create backup method - create a new dockable for the gump with the unique id.
        public SingleGumpDockable createBackup(String uniqueId) {
            return new SingleGumpDockable(panels.get(uniqueId));
        }
    }

    /**
     * Map views by id for the single map dockable. Unlike PanelFactory, adding under an existing
     * id replaces the view.
     */
    public class MapFactory implements SingleCDockableFactory, Filter<String> {
        private Map<String, JComponent> mapViews = new HashMap<String, JComponent>();

        public void addMapView(String id, JComponent newMapView) {
            mapViews.put(id, newMapView);
        }

        @Override
        public boolean includes(String item) {
            return mapViews.containsKey(item);
        }

        @Override
        public MapPanel createBackup(String id) {
            return new MapPanel(mapViews.get(id));
        }

        /**
         * Returns null for an unknown id.
         */
        public JComponent accessMapView(String id) {
            if (mapViews.containsKey(id))
                return mapViews.get(id);
            return null;
        }
    }

    /**
     * Single dockable holding the map content, with id and title "Map View", the key used by
     * MapFactory and the perspective. Its title colours come from the skin tints.
     */
    public class MapPanel extends DefaultSingleCDockable {
        /*
         * Components that are contained in the Map Panel
         */
        private JComponent content;

        public MapPanel(JComponent content) {
            super("Map View", new CAction[0]);
            this.content = content;
            setTitleText("Map View");
            add(content);

            ColorMap map = getColors();
            map.setColor("title.foreground", D20LF.C.Tint.dark());
            map.setColor("title.background", D20LF.C.Tint.gumpBG());
        }
    }

    /**
     * This class adapts {@link TabletopGump}s to {@link Dockable}s
     *
     */
    public static class SingleGumpDockable extends DefaultSingleCDockable {
        /**
         * The gump's title doubles as the dockable's unique id.
         */
        TabletopGump gump;

        public SingleGumpDockable(TabletopGump gump) {
            super(gump.accessTitle(), new CAction[0]);
            // A gump titled "all" in any letter case, "ALL" for instance, is shown as "Game Log"
            // instead.
            if (gump.accessTitle().equalsIgnoreCase("all"))
                setTitleText("Game Log");
            else
                setTitleText(gump.accessTitle());
            this.gump = gump;
            // Only a gump with content gets its tabletop frame added; otherwise the dockable stays
            // empty and a warning is logged. The frame is fetched with the tabletop of the app
            // held by Rules.
            if (gump.accessGumpContent() != null) {
                TabletopGumpFrame frame = gump.accessFrame(Rules.getInstance().getAbstractApp().accessTabletop());
                add(frame);

            } else {
                logger.warn("[warning] SingleGumpDockable failed for " + gump.accessTitle());
            }
        }

        public TabletopGump getGump() {
            return gump;
        }

    }

    /*
     * Factory for placeholder dockables.
     */
    public static class Factory extends EmptyMultipleCDockableFactory<MultipleCDockable> {

        /**
         * Each call yields a new placeholder through newDockable.
         */
        @Override
        public MultipleCDockable createDockable() {
            return newDockable(this);
        }

    }

    /**
     * Makes a closeable placeholder that is removed on close. One random number in [0, 255 × 255 ×
     * 255) = [0, 16581375) gives both its title and its colour, because Color(int) reads it as
     * 0xRRGGBB: 65280 gives pure green and the title "65280".
     */
    public static MultipleCDockable newDockable(Factory factory) {
        int random = (int) (Math.random() * 255 * 255 * 255);

        DefaultMultipleCDockable dockable = new DefaultMultipleCDockable(factory, new CAction[0]);
        dockable.setTitleText("" + random);
        dockable.setRemoveOnClose(true);
        dockable.setCloseable(true);
        JPanel panel = new JPanel();
        panel.setOpaque(true);
        panel.setBackground(new Color(random));
        dockable.add(panel);
        return dockable;
    }

    /**
     * Multiple dockable that shows the gump content directly, without the tabletop frame
     * SingleGumpDockable uses. The title and gump come from the layout it is built from.
     */
    public static class GumpDockable extends DefaultMultipleCDockable {
        private GumpDockableLayout layout;
        private TabletopGump gump;

        public GumpDockable(GumpDockableFactory factory, GumpDockableLayout layout) {
            super(factory, new CAction[0]);
            this.layout = layout;
            gump = layout.getGump();
            setTitleText(gump.accessTitle());

            add(gump.accessGumpContent());
        }

        /**
         * Returns the layout given at construction; the factory's match and write both use it.
         */
        public GumpDockableLayout getLayout() {
            if (layout == null) {
                return new GumpDockableLayout(getTitleText(), gump);
            } else
                return layout;
        }

        public TabletopGump getGump() {
            return gump;
        }
    }

    /**
     * Registered under "editors" in ShowFrameTask; pairs GumpDockables with GumpDockableLayouts.
     */
    public static class GumpDockableFactory implements MultipleCDockableFactory<GumpDockable, GumpDockableLayout> {

        // creates an empty layout
        public GumpDockableLayout create() {
            return new GumpDockableLayout();
        }

        // decides if given layout matches the given dockable
        public boolean match(GumpDockable dockable, GumpDockableLayout layout) {
            // Matches on title and gump class only (see GumpDockableLayout.equals), so two
            // dockables with the same title and class match the same layout.
            return dockable.getLayout().equals(layout);
        }

        // A layout read back has no gump (see GumpDockableLayout), so it gives no dockable.
        public GumpDockable read(GumpDockableLayout layout) {
            return null == layout.getGump() ? null : new GumpDockable(this, layout);
        }

        /**
         * Writes back the layout the dockable was built from.
         */
        public GumpDockableLayout write(GumpDockable dockable) {
            return dockable.getLayout();
        }

    }

    /**
     * Persists only the title and the gump class text. The gump itself lives only in memory, so a
     * layout read from a stream or from XML holds no gump.
     */
    public static class GumpDockableLayout implements MultipleCDockableLayout {
        String title;
        String gumpClass;
        TabletopGump gump;

        // a layout for a panel that already exists
        public GumpDockableLayout(String title, TabletopGump gump) {
            // gumpClass is Class.toString(), e.g. "class p.Foo" for a class Foo in package p.
            this.title = title;
            this.gump = gump;
            this.gumpClass = gump.getClass().toString();
        }

        /**
         * needed to create a new panel
         */
        public GumpDockableLayout() {

        }

        public String getTitle() {
            return title;
        }

        public TabletopGump getGump() {
            return gump;
        }

        public String getGumpClass() {
            return gumpClass;
        }

        @Override
        public boolean equals(Object obj) {
            // Two layouts are equal when title and gump class match; the gump reference is
            // ignored.
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            GumpDockableLayout other = (GumpDockableLayout) obj;
            return equals(title, other.title) && equals(gumpClass, other.gumpClass);
        }

        /**
         * Null-safe comparison: two nulls are equal, while a single null is not.
         */
        private boolean equals(Object a, Object b) {
            if (a == null) {
                return b == null;
            } else {
                return a.equals(b);
            }
        }

        /**
         * Writes the title, then the class; readStream must read them back in the same order.
         */
        public void writeStream(DataOutputStream out) throws IOException {
            out.writeUTF(title);
            out.writeUTF(gumpClass);
        }

        public void readStream(DataInputStream in) throws IOException {
            title = in.readUTF();
            gumpClass = in.readUTF();
        }

        /**
         * The XML form uses the child elements "title" and "gumpClass", which readXML reads back.
         */
        public void writeXML(XElement element) {
            element.addElement("title").setString(title);
            element.addElement("gumpClass").setString(gumpClass);
        }

        public void readXML(XElement element) {
            title = element.getElement("title").getString();
            gumpClass = element.getElement("gumpClass").getString();
        }
    }

    /**
     * Looked up once and cached, so later calls return the same configuration even if the screens
     * change.
     */
    public GraphicsConfiguration getGraphicsConfiguration() {
        if (_gfxConfig == null)
            _gfxConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDefaultConfiguration();

        return _gfxConfig;
    }

    /**
     * Event-thread only; reports the shared static flag.
     */
    public final boolean isFullScreen() {
        D20LF.throwIfNotEventThread();
        return _goFullscreen;
    }

    /**
     * Sets the flag and reruns ShowFrameTask, which rebuilds the frame as a maximised undecorated
     * window in non-docking mode.
     */
    public final void enterFullScreen() {
        D20LF.throwIfNotEventThread();
        _goFullscreen = true;
        D20LF.swingSafe(new ShowFrameTask(), true);
    }

    /**
     * Clears the flag and reruns ShowFrameTask for the windowed frame, restoring the saved size
     * and location.
     */
    public final void exitFullScreen() {
        D20LF.throwIfNotEventThread();
        _goFullscreen = false;
        D20LF.swingSafe(new ShowFrameTask(), true);
    }

    /**
     * Event queue pushed by doAppInit. Once the frame exists, every mouse press dismisses the main
     * menu unless the press is over it; every event is still dispatched as usual.
     */
    private class CustomEventQueue extends EventQueue {
        @Override
        protected void dispatchEvent(AWTEvent event) {
            if (null != _frame && event instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) event;
                if (me.getID() == MouseEvent.MOUSE_PRESSED) {
                    Point mouseAt = me.getPoint();
                    Insets insets = _frame.getInsets();
                    // The point is shifted by the frame insets before the hit test: with left 8
                    // and top 31, a press at (108, 131) is tested as (100, 100).
                    mouseAt.x -= insets.left;
                    mouseAt.y -= insets.top;
                    if (!_mainMenu.isOverMainMenu(mouseAt))
                        _mainMenu.dismissMainMenu();
                }
            }

            super.dispatchEvent(event);
        }
    }

    /*
     * Handles the global function-key shortcuts and tells whether the source
     * component keeps the key event for itself.
     */
    private boolean consumesKeyEvents(KeyEvent ke, Object source) {
        // A source marked with SurrendersSpecialKeyEvents never keeps its keys, so they reach the
        // global handling.
        if (source instanceof SurrendersSpecialKeyEvents)
            return false;

        // While the binder reports a special key engaged, none of the shortcuts below run and the
        // source does not keep the key.
        if (_binderKeyTriggers.isSpecialKeyEngaged())
            return false;

        int keyCode = ke.getKeyCode();
        isCtrPressed = ke.isControlDown();
        isAltPressed = ke.isAltDown();

        // page down, force layer refresh
        if (keyCode == KeyEvent.VK_PAGE_DOWN && ke.getID() == KeyEvent.KEY_RELEASED) {
            _tabletop.toggleForceLayerRefresh();
        }

        // End, on release, toggles muting of all browser layers.
        if (keyCode == KeyEvent.VK_END && ke.getID() == KeyEvent.KEY_RELEASED) {
            _tabletop.toggleMuteAllBrowserLayers();
        }

        // F7, on press or release, zooms the map using the scaleToX, scaleToY and scaleToDiag
        // preferences, with 1920, 1080 and 21 for any that are empty. A value that is not an
        // integer throws NumberFormatException.
        if (keyCode == KeyEvent.VK_F7) {
            int x = 1920;
            String keyX = String.valueOf(accessPreferences().accessObject("scaleToX"));
            String keyY = String.valueOf(accessPreferences().accessObject("scaleToY"));
            String diag = String.valueOf(accessPreferences().accessObject("scaleToDiag"));

            if (keyX != null && !keyX.isEmpty())
                x = Integer.parseInt(keyX);

            int y = 1080;
            if (keyY != null && !keyY.isEmpty())
                y = Integer.parseInt(keyY);

            int d = 21;
            if (diag != null && !diag.isEmpty())
                d = Integer.parseInt(diag);

            accessMapConsoleView().zoomToScale(x, y, d);
        }

        // F8, on release and only outside docking mode, toggles fullscreen through ShowFrameTask.
        if (keyCode == KeyEvent.VK_F8 && ke.getID() == KeyEvent.KEY_RELEASED
                && !accessPreferences().accessBoolean("useDockableUI")) {
            if (_goFullscreen)
                exitFullScreen();
            else
                enterFullScreen();
        }

        // The source never keeps F1 to F12. Other keys are kept when they come from a text
        // component, tree, combo box or JavaFX panel, so typing there does not fire global
        // triggers.
        return keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12 ? false
                : source instanceof JTextComponent || source instanceof JTree || source instanceof JComboBox
                || source instanceof JFXPanel;
    }

    /**
     * Process-wide key filter: returning true consumes the event, and false lets normal dispatch
     * continue. Clipboard and select-all handling come before the full-fledged test. Only keys
     * from this frame that their source does not keep reach the map console, the Z and Y shortcuts
     * and the trigger binder.
     */
    @SuppressWarnings("unused")
    @Override
    public final boolean dispatchKeyEvent(KeyEvent ke) {
        // Keys arriving before the map console view is assigned are ignored and left to normal
        // dispatch.
        if (_mapConsoleView == null) {
            AbstractApp.logger.info("Ignoring premature keystroke");
            return false;
        }
        if (MacHandler.redirectClipboardKeys(ke))
            return false;

        Object source = ke.getSource();

        // Ctrl+C, Ctrl+V and Ctrl+X in text components go straight to the component.
        if (source instanceof JTextComponent) {
            if (ke.isControlDown())
                switch (ke.getKeyCode()) {
                    case KeyEvent.VK_C:
                        return false;
                    case KeyEvent.VK_V:
                        return false;
                    case KeyEvent.VK_X:
                        return false;
                }
        }

        // Ctrl+A on a table or text component selects everything there and consumes the event.
        if (trapSelectAll(ke))
            return true;

        // Delete and page keys on tables are left to the table.
        if (trapTableDeleteAndScroll(ke))
            return false;

        boolean isFullFledged = true;
        AbstractApp.logger.debug("Dispatching key event: " + ke);
        if (consumesKeyEvents(ke, source))
            isFullFledged = false;
        else if (source instanceof Component) {
            // Keys from any other window, such as a dialog, are not full-fledged.
            Window win = SwingUtilities.windowForComponent((Component) source);
            if (win != _frame)
                isFullFledged = false;
        }

        // Runs for every event that gets this far, full-fledged or not.
        prepareForKeyEvent();

        if (!isFullFledged)
            return false;

        // The map console gets the first chance at a full-fledged key.
        if (_mapConsoleView.interceptKeystroke(ke))
            return true;

        else if (ke.getExtendedKeyCode() == KeyEvent.VK_Z
                && accessPreferences().accessBoolean("enableDiscordNative")) {
            // When Z arrives with that preference on, the HTML gump for the creature under the
            // mouse is reused or created. With no creature under the mouse, the key is not
            // consumed.
            if (getUnderMouseCreature() != null) {

                TabletopGump gump = _tabletop.retrieveGump(new HTMLGump.Fido(getUnderMouseCreature()));
                _tabletop.demandGump(null != gump ? gump : new HTMLGump(this, getUnderMouseCreature()));
                return true;
            } else {
                AbstractApp.logger.info("No creature selected");
            }
            return false;
        } else if (ke.getExtendedKeyCode() == KeyEvent.VK_Y) {
            TabletopGump gump = _mainMenu.accessGameBoard();
            _tabletop.demandGump(null != gump ? gump : new VTIOGump(this));
            return true;
        }
        else {
            AbstractApp.logger.debug("passing KeyEvent to triggers");
            try {
                // The key is consumed when a trigger handled it, that is, when dispatch returns
                // non-null. Exceptions are logged and the key is passed on.
                return null != _binderKeyTriggers.dispatch(ke, isFullFledged);
            } catch (Exception e) {
                logger.error("Unexpected exception in dispatchKeyEvent()", e);
            }
            return false;
        }
    }

    /**
     * Reuses the creature's existing dice gump, found through its Fido, or makes a new one, and
     * demands it on the tabletop. With no creature under the mouse it only logs.
     */
    public void launchDiceBoxGump() {
        if (getUnderMouseCreature() != null) {
            TabletopGump gump = _tabletop.retrieveGump(new CustomDiceGump.Fido(getUnderMouseCreature()));
            _tabletop.demandGump(null != gump ? gump : new CustomDiceGump(this, getUnderMouseCreature()));
        } else {
            AbstractApp.logger.info("No creature selected");
        }
    }

    /**
     * Like launchDiceBoxGump, but returns the gump it demanded, or null when no creature is under
     * the mouse.
     */
    public TabletopGump accessDiceBoxGumpForCreature() {
        if (getUnderMouseCreature() != null) {
            TabletopGump gump = _tabletop.retrieveGump(new CustomDiceGump.Fido(getUnderMouseCreature()));
            if (null == gump) {
                gump = new CustomDiceGump(this, getUnderMouseCreature());
            }
            _tabletop.demandGump(gump);
            return gump;
        }

        AbstractApp.logger.info("No creature selected");
        return null;
    }

    /**
     * Same reuse-or-create pattern, for the card gump of the creature under the mouse.
     */
    public void launchCardGump() {
        if (getUnderMouseCreature() != null) {
            TabletopGump gump = _tabletop.retrieveGump(new CardGump.Fido(getUnderMouseCreature()));
            _tabletop.demandGump(null != gump ? gump : new CardGump(this, getUnderMouseCreature()));
        } else {
            AbstractApp.logger.info("No creature selected");
        }
    }

    /**
     * The editor stage is built and shown on the JavaFX thread; the two-argument form uses the
     * "Public" type.
     */
    public void launchMapMarkerGump(MapMarker marker, Point2D.Float at, String type) {
        MapMarkerEditorGump gump = new MapMarkerEditorGump(marker, at, type);

        JFXThread.runSafe(() -> {
            Stage stage = gump.build();
            stage.show();
        });

    }

    public void launchMapMarkerGump(MapMarker marker, Point2D.Float at) {
        MapMarkerEditorGump gump = new MapMarkerEditorGump(marker, at, "Public");

        JFXThread.runSafe(() -> {
            Stage stage = gump.build();
            stage.show();
        });

    }

    /**
     * Returns true for the delete and page up/down keys on tables, so those
     * keys are left to the table itself.
     */
    private boolean trapTableDeleteAndScroll(KeyEvent ke) {
        Object source = ke.getSource();
        if (source instanceof JTable)
            switch (ke.getKeyCode()) {
                case KeyEvent.VK_DELETE:
                    return true;
                case KeyEvent.VK_PAGE_DOWN:
                    return true;
                case KeyEvent.VK_PAGE_UP:
                    return true;
            }

        return false;
    }

    /**
     * Handles Ctrl+A on a table or text component by selecting everything in it; other sources and
     * keys return false.
     */
    private boolean trapSelectAll(KeyEvent ke) {
        if (ke.isControlDown() && ke.getKeyCode() == KeyEvent.VK_A) {
            Object source = ke.getSource();
            if (source instanceof JTable) {
                ((JTable) source).selectAll();
                return true;
            }
            if (source instanceof JTextComponent) {
                ((JTextComponent) source).selectAll();
                return true;
            }
        }

        return false;
    }

    /**
     * Subclass hook that dispatchKeyEvent runs before the full-fledged check.
     */
    protected abstract void prepareForKeyEvent();

    public final KeyTriggerBinder binderKeyTrigger() {
        return _binderKeyTriggers;
    }

    /**
     * Returns the trigger it registered so the caller can keep it, as init does for the escape
     * trigger.
     */
    public AbstractKeyTrigger registerKeyTrigger(AbstractKeyTrigger keyTrigger) {
        _binderKeyTriggers.addTrigger(keyTrigger);
        return keyTrigger;
    }

    /**
     * Binds a hot key to a button; the trigger clicks the button programmatically.
     */
    public void registerKeyTrigger(KeyStroke hotKey, final AbstractButton button) {
        registerKeyTrigger(new AbstractKeyTrigger(hotKey) {
            protected void trigger() {
                button.doClick();
            }
        });
    }

    /**
     * Passes a child file name under path to FileLibrary.ensurePathExists. Failures are logged,
     * not thrown.
     */
    public static void ensurePath(String path) {
        try {
            AbstractApp.logger.debug("Ensuring path: " + path + "...");
            FileLibrary.ensurePathExists(new File(path, "__1270__"));
        } catch (IOException ioe) {
            AbstractApp.logger.error("Failed to ensure path: " + path);
        }
    }

    /**
     * The subclass supplies the file for a ManualGameCategory code. The loaders below either let
     * its exceptions through or catch them, case by case.
     */
    public abstract File accessGameFile(short typeCode) throws Exception;

    public abstract File accessGameFile(String pathPrefix, short typeCode) throws Exception;

    /**
     * Loaded only once: if loading fails, the empty bundle is kept and returned from then on,
     * because the field is already set.
     */
    public HTMLBundleWithTextInjector accessStatsHTML() {
        if (null == _statsHTML) {
            _statsHTML = new HTMLBundleWithTextInjector();
            try {
                File file = accessGameFile(ManualGameCategory.STATS);
                _statsHTML.load(file);
            } catch (Exception e) {
                AbstractApp.logger.error("Failed to load stats HTML", e);
            }
        }

        return _statsHTML;
    }

    /**
     * Returns null when the subclass throws for the code.
     */
    private File getFile(short gameFileTypeCode) {
        try {
            return accessGameFile(gameFileTypeCode);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads a UTF-8 list, trimming each line and skipping blank lines and lines starting with #.
     * With duplicates false, only the first copy of a line is kept, in file order: " a ", "#x",
     * "a", "b" gives [a, b]. A read error ends the loop and returns what was read so far.
     */
    private List<String> readListFile(short gameFileTypeCode, boolean duplicates) {

        List<String> result = new ArrayList<String>();
        File file = getFile(gameFileTypeCode);
        FileCommon.BufferedReaderProvider readerProvider = FileCommon.BuffereReaderProvider_UTF_8();
        BufferedReader reader = null;

        try {

            String line;
            reader = readerProvider.provide(file);

            Set<String> duplicateNamePreventer = new HashSet<String>();

            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (line.isEmpty() || line.startsWith("#"))
                    continue;

                if (duplicates)
                    result.add(line);
                else {
                    if (!duplicateNamePreventer.contains(line)) {
                        result.add(line);
                        duplicateNamePreventer.add(line);
                    }
                }
            }
        } catch (IOException ex) {
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (Exception e) {
                }
        }

        return result;
    }

    /**
     * Load errors for skills, feats and spells propagate out of init_GameCategory.
     */
    private SkillBinder loadSkillBinder() throws Exception {
        SkillBinder binderSkills = new SkillBinder();
        binderSkills.load(accessGameFile(ManualGameCategory.SKILLS));
        return binderSkills;
    }

    private FeatBinder loadFeatBinder() throws Exception {
        FeatBinder binderFeats = new FeatBinder();
        binderFeats.load(accessGameFile(ManualGameCategory.FEATS));
        return binderFeats;
    }

    private SpellBinder loadSpellBinder() throws Exception {
        SpellBinder binderSpells = new SpellBinder();
        binderSpells.load(accessGameFile(ManualGameCategory.SPELLS));
        return binderSpells;
    }

    /**
     * Needs _binderSpells already loaded. If the classes file fails, the error is logged and an
     * empty binder is returned.
     */
    private CreatureClassBinder loadCreatureClassBinder() throws Exception {
        CreatureClassBinder binderClasses = new CreatureClassBinder(_binderSpells);
        try {
            binderClasses.load(accessGameFile(ManualGameCategory.CLASSES));
        } catch (Exception e) {
            AbstractApp.logger.warn("RES could not find classes file");
        }
        return binderClasses;
    }

    /**
     * Built with the campaign. If the status file fails, the error is logged and the binder is
     * returned unloaded.
     */
    private CreatureStatusBinder loadCreatureStatusBinder() throws Exception {
        CreatureStatusBinder binderStatus = new CreatureStatusBinder(_campaignBootstrap);
        try {
            binderStatus.load(accessGameFile(ManualGameCategory.STATUS), this);
        } catch (Exception e) {
            AbstractApp.logger.warn("Creature Status image file not valid", e);
        }
        return binderStatus;
    }

    /**
     * Optional SRD plugin; hasSRD reports whether one was given.
     */
    private SRDPlugin _srd;

    public final void pokeSRD(SRDPlugin srd) {
        _srd = srd;
    }

    public final SRDPlugin peekSRD() {
        return _srd;
    }

    public final boolean hasSRD() {
        return null != _srd;
    }

    /**
     * Builds the UI tree once, in this order: map area and its blocker, tabletop, participants
     * under the current username, main menu with the subclass extensions, then the main view. Map
     * instruments, combat commands, game log refresh, escape target and a map refresh follow. It
     * returns the app blocker that wraps the main view.
     */
    private JComponent buildContent() {
        _blockableApp = new BlockerView();
        _blockableApp.setAnimated(true);
        JComponent areaMaps = buildContent_Maps();
        _blockableGame = D20LF.Spcl.blocker(areaMaps);
        _tabletop = new TabletopAndGumpView(this, _blockableGame);
        _participants = new D20ParticipantBundle(accessUsername());
        _mainMenu = new MainMenu(this, buildMainMenuExt());
        _mainView = new MainView(this, _mainMenu, _tabletop);
        // Needs assignHints to have run; the context hints anchor on the main view.
        _hintsContext.assignAnchor(_mainView);

        _mapConsoleView.initInstruments();

        accessOptionsControlPanel().intializeCombatCommands();

        _gameLog.refresh();

        _blockableApp.setContent(_mainView);

        // Escape goes to the map console view by default.
        assignGlobalEscapeTarget(accessMapConsoleView());
        initialMapRefresh();
        return _blockableApp;
    }

    public void buildJFXMainView(final MainMenu mainMenu,
                                 final TabletopAndGumpView tabletop) {

    }

    /**
     * Acts only when reset is true.
     */
    public void resetMaskOverlay(Long mapUIN, boolean reset) {
        if (reset)
            accessMapView().resetMaskOverlay();
    }

    public void stampMaskOverlay(Long mapUIN, Polygon poly) {

    }

    public abstract MapAccess buildDefaultMapAccess();

    public abstract MapAccess buildDefaultMapAccess(Optional<ShadowCaster> shadowCaster);

    protected abstract MainMenu.Extensions buildMainMenuExt();

    public final MainView accessMainView() {
        return _mainView;
    }

    public final TabletopGumpPersistModel accessFramesPersistModel() {
        return _framesPersistModel;
    }

    public final TabletopAndGumpView accessTabletop() {
        return _tabletop;
    }

    protected abstract D20OptionsControlPanel buildMVC_OptionsControlPanel();

    /**
     * Built by the subclass on first access and cached.
     */
    public final D20OptionsControlPanel accessOptionsControlPanel() {
        if (null == _options)
            _options = buildMVC_OptionsControlPanel();
        return _options;
    }

    public final Provider_CreatureByUIN buildProvider_Creature(AbstractCreatureInPlay creature) {
        return new Provider_CreatureByUIN(creature);
    }

    protected final void assignMapConsoleView(GenericMapConsoleView mapConsoleView) {
        _mapConsoleView = mapConsoleView;
    }

    public final GenericMapConsoleView accessMapConsoleView() {
        return _mapConsoleView;
    }

    /**
     * Needs the map console view to be assigned.
     */
    public final GenericMapView accessMapView() {
        return _mapConsoleView.accessGenericMapView();
    }

    /**
     * Schedules the animation on the map view for the given duration in milliseconds.
     */
    public final void playMapAnimation(MapAnimation_Abstract animation, int durationInMillis) {
        _mapConsoleView.accessGenericMapView().scheduleAnimation(animation, durationInMillis);
    }

    /**
     * Reuses the creature's open console gump, found through its Fido, or builds one with content
     * from the subclass.
     */
    public final void demandCreatureConsole(AbstractCreatureInPlay ctr) {
        TabletopGump gump = _tabletop.retrieveGump(new CreatureConsoleGump.Fido(ctr));
        _tabletop.demandGump(
                null != gump ? gump : new CreatureConsoleGump(this, buildContentForCreatureGump(ctr), ctr));
    }

    public abstract void addRESImageUpdateListener(RESImageUpdateListener listener);

    public abstract void removeRESImageUpdateListener(RESImageUpdateListener listener);

    public abstract Time accessTime();

    public abstract ImageProvider accessImageProvider();

    public BlockerView accessAppBlockerView() {
        return _blockableApp;
    }

    public BlockerView accessGameBlockerView() {
        return _blockableGame;
    }

    public D20Sound accessSound() {
        return _sound;
    }

    public FilePathMemory accessPathMemory() {
        return _pathMemory;
    }

    public abstract GenericInitModel accessGame();

    public SkillBinder accessBinder_Skill() {
        return _binderSkills;
    }

    public FeatBinder accessBinder_Feat() {
        return _binderFeats;
    }

    public CreatureClassBinder accessBinder_CreatureClass() {
        return _binderClasses;
    }

    public void updateBinder_CreatureClass(CreatureClassBinder ccb) {
        _binderClasses = ccb;
    }

    public SpellBinder accessBinder_Spell() {
        return _binderSpells;
    }

    public CreatureStatusBinder accessBinder_Status() {
        return _binderStatus;
    }

    public CreatureViewManager accessManager_CreatureView() {
        return _mgrCreatureView;
    }

    public MobSelectionModel accessSelectedCreatures() {
        return _selectedCreatures;
    }

    public EffectCatalogModel accessSavedEffects() {
        return _savedEffects;
    }

    /**
     * A delay of zero or less shows the decision at once; otherwise a background thread waits
     * first.
     */
    public final void demandDecision(DecisionVC decision, int delay) {

        if (delay <= 0)
            demandDecision(decision);
        else
            new DelayedDecisionThread(decision, delay);
    }

    /**
     * With force set, the delayed path commits the decision instead of showing it.
     */
    public final void demandDecision(DecisionVC decision, int delay, boolean force) {
        logger.debug("delay " + delay);
        if (delay <= 0)
            demandDecision(decision);
        else
            new DelayedDecisionThread(decision, delay, force);
    }

    /**
     * Starts itself in its constructor and sleeps for the delay in milliseconds. It then either
     * shows the decision or, when forced, waits another 500 ms and commits it directly: a delay of
     * 2000 with force commits about 2500 ms after construction.
     */
    private class DelayedDecisionThread extends SafeThread {
        private final DecisionVC _decision;
        private final int _delay;
        private final boolean _forced;

        public DelayedDecisionThread(DecisionVC decision, int delay) {
            super(DelayedDecisionThread.class.getName());
            _decision = decision;
            _delay = delay;
            _forced = false;
            start();
        }

        public DelayedDecisionThread(DecisionVC decision, int delay, boolean forced) {
            super(DelayedDecisionThread.class.getName());
            _decision = decision;
            _delay = delay;
            _forced = forced;
            start();
        }

        protected void safeRun() {

            try {
                // An interrupt is logged, and the thread carries on as if the wait had ended.
                Thread.sleep(_delay);
            } catch (InterruptedException ie) {
                AbstractApp.logger.error("Unexpected interrupt", ie);
            }
            AbstractApp.logger.debug("broadcaster is forced: " + _forced);
            if (_forced) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    AbstractApp.logger.error("Unexpected interrupt", ie);
                }
                _decision.doClick_Commit();
            } else
                demandDecision(_decision);
        }
    }

    /**
     * The decision is queued on the map view through D20LF.swingSafe.
     */
    public final void demandDecision(DecisionVC decision) {
        D20LF.swingSafe(new DemandDecisionLogic(decision), false);
    }

    private class DemandDecisionLogic extends com.calsatro.common.threading.SafeRunnable {
        private final DecisionVC _decision;
        private final String _type;

        private DemandDecisionLogic(DecisionVC decision) {
            super(DemandDecisionLogic.class.getName() + ':' + decision.getClass().getName());
            _type = decision.getClass().getName();
            _decision = decision;
        }

        /**
         * User-visible errors from the decision queue are shown as an error dialog over the frame.
         */
        protected void safeRun() {
            try {
                accessMapView().accessDecisionQueue().demandDecision(_decision);
            } catch (UserVisibleException uve) {
                D20LF.Dlg.showError(accessFrame(), uve);
            }
        }
    }

    /**
     * Adds a text entry attributed to "System"; needs the game log from init.
     */
    public final void displaySystemMessage(String message) {
        _gameLog.addEntry(new GameLogEntry(GameLogTokenFactory.buildText(message), "System"));
    }

    protected abstract JComponent buildContent_Maps();

    public abstract String getPath();

    public JFrame accessFrame() {
        return _frame;
    }

    public final void assignUsername(String username) {
        _username = username;
    }

    /**
     * Returns frame.prp in the campaign preference folder, which is given to the frame when
     * ShowFrameTask creates it.
     */
    private File getPrefFile_Frame() {
        return new File(_campaignBootstrap.getPrefFolder(), "frame.prp");
    }

    /**
     * Adds the "user/" prefix: "maps" becomes "user/maps".
     */
    public String makeUserPath(String subpath) {
        return "user/" + subpath;
    }

    public final File getFixedPrefFolder() {
        return new File(getFixedPrefParentFolder(), "pref");
    }

    public abstract File getFixedPrefParentFolder();

    protected File getPropFile_Misc() {
        return new File(_campaignBootstrap.getPrefFolder(), "misc.prp");
    }

    protected File getPropFile_PathMemory() {
        return new File(_campaignBootstrap.getPrefFolder(), "pathmemory.prp");
    }

    /**
     * Reads defaults.prp from the resource path when the file exists. Otherwise the properties
     * stay empty and callers fall back to their own defaults.
     */
    protected static final Properties getDefaultProperties() {
        Properties defaults = new Properties();
        File defaultsFile = new File(D20LF.Pth.res() + "defaults.prp");
        if (defaultsFile.isFile())
            FileLibrary.loadProperties(defaults, defaultsFile);

        return defaults;
    }

    /**
     * Parses LogSize with an optional K, M or G suffix in either case. "10M" gives 10 × 1048576 =
     * 10485760, "512" gives 512, and "abcK" fails to parse and gives 1048576. The value must be
     * non-empty, since its last character is read.
     */
    public static final long getLogFileSize() {
        Properties defaults = getDefaultProperties();
        String sizeStr = defaults.getProperty(DEFAULTS_LOGSIZE_KEY, String.valueOf(DEFAULTS_LOGSIZE_DEFAULT));

        int len = sizeStr.length();
        String sizeUpper = sizeStr.toUpperCase();
        char lastChar = sizeUpper.charAt(len - 1);
        long scaler = 1;
        if (lastChar == 'G')
            scaler = 1024 * 1024 * 1024;
        else if (lastChar == 'M')
            scaler = 1024 * 1024;
        else if (lastChar == 'K')
            scaler = 1024;
        if (scaler > 1)
            sizeStr = sizeStr.substring(0, len - 1);

        try {
            long size = Long.parseLong(sizeStr);
            return size * scaler;
        } catch (NumberFormatException ex) {
            return DEFAULTS_LOGSIZE_DEFAULT;
        }
    }

    protected abstract void validateLicenseContent() throws InitializationException;

    /**
     * Throws InitializationException unless the verifier's truth flag agrees with the parity of
     * the key length. It then runs the subclass's own content check.
     */
    private void validateLicense() throws InitializationException {
        LicenseVerifier licenceVerifier = LicenseVerifier.getInstance();
        LicenseVerifier.KeyValueVerification verifier = licenceVerifier.verify();
        if (verifier.truth != (verifier.key.length() % 2 == 0))
            throw new InitializationException("Invalid License File!");

        validateLicenseContent();
        AbstractApp.logger.info("License file double-checked");
    }

    /**
     * Returns the licensed username only when both parity checks on the verification agree. Any
     * other outcome, including a null value, throws VerificationException.
     */
    public static String getUsernameFromLicenseFile() throws VerificationException {
        String username = null;
        LicenseVerifier licenceVerifier = LicenseVerifier.getInstance();
        LicenseVerifier.KeyValueVerification verifier = licenceVerifier.verify("USERNAME");
        if (verifier.truth == (verifier.key.length() % 2 == 0)) {
            licenceVerifier.verify(verifier);
            if (verifier.value != null && verifier.truth == (verifier.value.length() % 3 != 0))
                username = verifier.value;
        }
        if (username == null) {
            throw new VerificationException("Invalid USERNAME specified in license file.");
        }
        return username;
    }

    /**
     * Loads preferences, resolves the game system and sets the rules. "Default" is replaced by the
     * first distinct entry of the SYSTEM list when there is one, and "Default" is used if setting
     * the rules throws. Preferences are then loaded again with the chosen system stored in them,
     * so only the second instance is kept.
     */
    private void loadGameSystem() {
        _preferences = loadPreferences();
        String system = (String) _preferences.accessObject("gameSystem");
        try {
            if ("Default".equals(system)) {
                List<String> systems = readListFile(ManualGameCategory.SYSTEM, false);
                if (!systems.isEmpty())
                    system = systems.get(0);
            }
            Rules.getInstance().setRules(system, this);
        } catch (Exception e) {
            Rules.getInstance().setRules("Default", this);
            system = "Default";
        }

        _preferences = loadPreferences();
        _preferences.assignObject("gameSystem", system);
    }

    /**
     * Runs inside doAppInit before any content exists and needs the campaign assigned. It sets up
     * the game system and preferences, sound, path memory, key dispatcher and shortcuts, license,
     * game log, target broadcaster and gump memory, and finally the REST server.
     */
    private void init() throws InitializationException {
        loadGameSystem();

        _sound.setOn(_preferences.accessBoolean("soundOn"));

        _pathMemory = new FilePathMemory(getPropFile_PathMemory());
        // From here on this app sees every key event in the process; dispatchKeyEvent ignores them
        // until the map console view is set.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
        // Kept in a field so that assignGlobalEscapeTarget can retarget it.
        registerKeyTrigger(_keyTrigger_GlobalEscape = new GlobalEscapeKeyTrigger());
        CommonKeyboardShortcuts.apply(this);

        // The license is validated only when isTestLaunch is explicitly false.
        if (Boolean.FALSE.toString().equals(System.getProperty("isTestLaunch"))) {
            validateLicense();
        }
        init_GameLog();
        _broadcasterDeclareTarget = new DeclareTargetBroadcaster();
        // Replaces the constructor's empty model with the saved one.
        _framesPersistModel = readGumpMemory();
        try {
            jettyGUIRest = new JettyServer(this);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Order matters: spells load before classes, because the class binder is built from
     * _binderSpells.
     */
    protected final void init_GameCategory(BlockerView blocker) throws Exception {
        _binderSkills = loadSkillBinder();
        _binderFeats = loadFeatBinder();
        _binderSpells = loadSpellBinder();
        _binderClasses = loadCreatureClassBinder();
        _binderStatus = loadCreatureStatusBinder();
    }

    /**
     * Needs init to have created the escape trigger.
     */
    public void assignGlobalEscapeTarget(CanBeCancelled target) {
        _keyTrigger_GlobalEscape.setTarget(target);
    }

    /**
     * The effect catalog tag must be assigned before load; the dice look reads the campaign's dice
     * file.
     */
    protected void init_PreContent(BlockerView blocker) throws InitializationException, Exception {
        GameLogColors.initialize(this);
        EffectCatalogModel.assignTag(_appName);
        _savedEffects = EffectCatalogModel.load();

        _diceLAF.initialize(getPrefFile_DiceDir());

        CryptUtil.setMissingImage(LAF.Icons.UNAVAIL_CONTENT);
    }

    protected abstract void addPluginsToLifecycle(PluginLifecycle lifecycle);

    protected abstract void init_PostContent() throws InitializationException;

    public void updateTitle(boolean isOn) {
        StringBuilder title = new StringBuilder("D20PRO - ");
        // apply the title of the map file to the front of the window heading
        // during runtime if a map is loaded.
        if (this instanceof DM)
            if (_mapConsoleView.accessGenericMapView().accessMap() != null) {
                title.append(_mapConsoleView.accessGenericMapView().accessMap().getName());
                title.append(" - ");
            }
        title.append(defineName());
        if (!isOn) {
            title.append(' ');
        } else {
            title.append(' ').append(_titleIP);
        }
        _frame.setTitle(LiveFrameWRP.decorateTitle(title.toString()));
    }

    public void pokeTitleIP(String titleIP) {
        _titleIP = titleIP;
    }

    public abstract void declareItemForCreatureToTake(AbstractCreatureInPlay creature,
                                                      Map<Long, Integer> unitRefAmountMap);

    public abstract void dropItems(long creatureUIN, List<ItemTemplate> items, List<Integer> quantities);

    private String _titleIP;

    /**
     * Repaints the frame and every registered ID listener.
     */
    public void recognizeCreatureIDShowing() {
        _frame.repaint();
        if (null != _listenersShowID) {
            Iterator i = _listenersShowID.iterator();
            while (i.hasNext())
                ((JComponent) i.next()).repaint();
        }
    }

    public boolean isCreatureIDShowing() {
        return _preferences.accessBoolean("imageIDOn");
    }

    /**
     * Creates the list on first use; the same component may be added more than once.
     */
    public void addCreatureIDRepaintListener(JComponent listener) {
        if (null == _listenersShowID)
            _listenersShowID = new ArrayList();

        _listenersShowID.add(listener);
    }

    /**
     * Logs instead of throwing when nothing is registered or the component is missing. Removing
     * the last one sets the list back to null.
     */
    public void removeCreatureIDRepaintListener(JComponent listener) {
        if (null == _listenersShowID) {
            AbstractApp.logger.error("Failed to remove listener because no listeners are registered");
            return;
        }

        if (_listenersShowID.remove(listener)) {
            if (_listenersShowID.isEmpty())
                _listenersShowID = null;
        } else
            AbstractApp.logger.error("Failed to remove listener because it is not registered");
    }

    public abstract AttackRollListener useAsAttackRollListener();

    public abstract SkillRollListener useAsSkillRollListener(GenericCreatureModel creature);

    public abstract SpellBeingCastListener useAsSpellBeingCastListener(GenericCreatureModel creature);

    public abstract SavingThrowRollListener useAsSavingThrowListener(GenericCreatureModel creature);

    public abstract TouchAttackListener useAsTouchAttackListener(AbstractCreatureInPlay caster);

    public abstract void recognizeSkillRoll(GenericCreatureModel creature, GenericSkill skill);

    public abstract void recognizePassiveSkillRoll(GenericCreatureModel creature, GenericSkill skill);

    public abstract void recognizeAttack(DeclaredCreatureAttack attack);

    public abstract void recognizeAction(DeclaredCreatureAction action);

    public abstract void recognizeSpellBeingCast(GenericCreatureModel caster, SpellBeingCast spell);

    public abstract void recognizeSave(GenericCreatureModel creature, SavingThrow roll);

    public abstract void recognizeTouchAttack(AbstractCreatureInPlay creature, TouchAttack roll);

    public abstract void recognizeGrapple(AbstractCreatureInPlay creature);

    public abstract void recognizeCreatureTemplateChange(CreatureTemplateChange<?> change);

    private File getPrefFile_Preferences() {
        return new File(_campaignBootstrap.getPrefFolder(), "prefs.xml");
    }

    public final File getPrefFile_GumpMemory() {
        return new File(_campaignBootstrap.getPrefFolder(), "desktop.dat");
    }

    public final File getPrefFile_PluginMemory() {
        return new File(_campaignBootstrap.getPrefFolder(), "plugin.dat");
    }

    /**
     * Calls D20LF.throwIfEventThread first. A missing file is silent and any other failure is
     * logged; both give a fresh empty model.
     */
    public final TabletopGumpPersistModel readGumpMemory() {
        D20LF.throwIfEventThread();
        TabletopGumpPersistModel memory;
        try {
            memory = (TabletopGumpPersistModel) XML.fromXML(getPrefFile_GumpMemory());
        } catch (Exception e) {
            if (!(e instanceof FileNotFoundException))
                AbstractApp.logger.error("Failed to read floating frame memory", e);
            memory = new TabletopGumpPersistModel();
        }
        return memory;
    }

    /**
     * Asks the tabletop to persist its frames first. A failure there is printed, and the file is
     * still written after its path is ensured.
     */
    public final void writeGumpMemory(TabletopGumpPersistModel memory) {
        try {
            try {
                accessTabletop().persistFrames();
            } catch (Exception e) {
                System.out.println(
                        "[TODO] Investigate why writeGumpMemory() is throwing an error for JFXPanel/JXBrowser handling.");
            }
            File file = getPrefFile_GumpMemory();
            FileLibrary.ensurePathExists(file);
            XML.toXML(memory, file);
        } catch (Exception e) {
            AbstractApp.logger.error("Failed to write floating frame memory", e);
        }
    }

    public File getPrefFile_DocksMemory() {
        return new File(_campaignBootstrap.getPrefFolder(), "docks.dat");
    }

    /**
     * Reads the dock layout into the controller. Errors are logged, so this is meant for docking
     * mode, where the controller exists.
     */
    public final void readDocksMemory() {
        try {
            File file = getPrefFile_DocksMemory();
            _controller.read(file);
        } catch (Exception e) {
            AbstractApp.logger.error("Failed to read docks memory", e);
        }
    }

    /**
     * Counterpart of readDocksMemory; shutdown calls it in docking mode.
     */
    public final void writeDocksMemory() {
        try {
            File file = getPrefFile_DocksMemory();
            _controller.write(file);
        } catch (Exception e) {
            AbstractApp.logger.error("Failed to write docks memory", e);
        }
    }

    public File getPrefFile_DiceDir() {
        return new File(_campaignBootstrap.getPrefFolder(), "dice_choice.dat");
    }

    /**
     * A missing file gives the subclass defaults. An existing file is passed to
     * PreferencesConverter first, then read as XML and cast to P; any failure is logged and also
     * gives defaults.
     */
    @SuppressWarnings("unchecked")
    private P loadPreferences() {
        File file = getPrefFile_Preferences();
        if (!file.exists()) {
            return buildDefaultPreferences();
        }
        try {
            PreferencesConverter.convert(file);
            return (P) XML.fromXML(file);
        } catch (Exception e) {
            AbstractApp.logger.error("Failed to load preferences", e);
            return buildDefaultPreferences();
        }
    }

    /**
     * Writes the current preferences to prefs.xml; errors are logged, not thrown.
     */
    public final void savePreferences() {
        File file = getPrefFile_Preferences();
        try {
            XML.toXML(_preferences, file);
        } catch (Exception e) {
            AbstractApp.logger.error("Failed to save preferences", e);
        }
    }

    protected abstract P buildDefaultPreferences();

    /**
     * Loads the preferences on first access when loadGameSystem has not run yet.
     */
    public final P accessPreferences() {
        if (_preferences == null) {
            _preferences = loadPreferences();
        }
        return _preferences;
    }

    /**
     * Needs preferences loaded; delegates to the preferences model.
     */
    public final void loadPrefsFromRules() {
        _preferences.loadAddOnPrefsFromRules();
    }

    public abstract JPopupMenu accessCreatureMenu(AbstractCreatureInPlay creature);

    public abstract Menu_Creature_Abstract getCreatureMenu();

    public abstract JPopupMenu accessMapMenu(Point location);

    public abstract void modifyMapMarker(MapMarker.MarkerKey key, MapMarker marker) throws UserVisibleException;

    /**
     * Shows the marker on the map and plays a 600 ms find-marker animation.
     */
    public void demandMapMarkerOnMap(MapMarker marker) {
        accessMapView().demandMapMarker(marker);
        playMapAnimation(new MapAnimation_FindMarker(marker), 600);
    }

    /**
     * Opens no gump: it takes the marker console from the Game Tools gump and makes that console's
     * instrument the map's active one.
     */
    public final void demandMapMarkerInstrument() {
        FixedTabGump accessTools = accessMenu().accessTools("Game Tools");
        Console_Abstract console = accessTools.accessConsole(Console_MapMarker_Abstract.class);
        accessMapConsoleView().assignInstrument(((Console_MapMarker_Abstract) console).getInstrument());
    }

    /**
     * Opens the marker console in Game Tools and shows the marker there when the console exists.
     */
    public final void demandMapMarkerConsole(MapMarker marker) {
        Console_MapMarker_Abstract<?> console = demandToolConsole(Console_MapMarker_Abstract.class);
        if (null != console)
            console.demandMarker(marker);
    }

    public final <C extends Console_Abstract> C demandToolConsole(Class<C> clazz) {
        return demandSection(accessMenu().accessTools("Game Tools"), clazz);
    }

    /**
     * Demands the gump on the tabletop, then activates the section of the given class and casts it
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    public final <C extends Console_Abstract> C demandSection(FixedTabGump gump, Class<C> clazz) {
        _tabletop.demandGump(gump);
        C result = (C) gump.activateSection(clazz);
        return result;
    }

    public abstract String[] accessCustomDefense();

    public abstract String accessCustomSheet();

    /**
     * Divides the square count by the map's grid scale before formatting: 10 squares at a scale of
     * 2 format as 5 units.
     */
    public String formatUnits(int squareCount) {
        return _preferences.accessUnits().formatUnits(squareCount / accessMapView().getGridScale());
    }

    public String formatUnits(double units) {
        return _preferences.accessUnits().formatUnits(units);
    }

    /**
     * Returns null unless a subclass overrides it; the same holds for the library, rules-library
     * and additional-gump definitions below.
     */
    public JComponent buildContent_MainMenu() {
        return null;
    }

    public FixedTabGumpSection[] defineLibrary() {
        return null;
    }

    public FixedTabGumpSection[] defineRulesLibrary() {
        return null;
    }

    public AbstractTabletopGump[] defineAdditionalGumps() {
        return null;
    }

    public abstract Map<String, FixedTabGumpSection[]> defineTools();

    public final String accessUsername() {
        return _username;
    }

    public abstract String accessRole();

    /**
     * Gives the role, a space and the username, so role R and user U give "R U". It also serves as
     * the default tooltip.
     */
    public String defineName() {
        return accessRole() + ' ' + accessUsername();
    }

    /**
     * The default image is creature image code 0 from the provider.
     */
    public Image defineImage(ImageProvider imgProvider) {
        return imgProvider.getCreatureImage((short) 0);
    }

    public Color defineColor() {
        return Color.GRAY;
    }

    @SuppressWarnings("rawtypes")
    public String defineTooltip(AbstractApp app) {
        return defineName();
    }

    public abstract Console_Abstract buildOptionsConsole();

    public abstract Console_CreatureTemplate buildContentForCreatureGump(GenericCreatureModel creature);

    public JComponent[] buildAdditionalTopNorthControls() {
        return null;
    }

    protected abstract EnhancedGameLogInputPanel.Controller buildGameLogInputController();

    public final EnhancedGameLogInputPanel.Controller accessGameLogInputController() {
        return _gameLogInputController;
    }

    public abstract RosterGump.Control[] buildRosterControls();

    public abstract void rotateCreatures(AbstractCreatureInPlay[] creature, int amount);

    public abstract void setCreatureRotation(AbstractCreatureInPlay[] creature, int degrees);

    public abstract boolean isRotatePic();

    public abstract boolean isRotateArrow();

    public abstract boolean isRotateInverted();

    public boolean isShowCreatureBorder() {
        return accessPreferences().accessBoolean("showCreatureBorder");
    }

    public boolean isDamageRevealedInRoster() {
        return true;
    }

    /**
     * Keeps the given list itself, so later changes to it are seen here.
     */
    public void initializeActionSkillTriggers(List<CreatureTrigger_SpecificSkill> actionTriggers) {
        _actionSkillTriggers = actionTriggers;
    }

    /**
     * Renames the skill of the trigger at the given index.
     */
    public void updateActionSkillTrigger(int index, String nativeName) {
        _actionSkillTriggers.get(index).setSkillName(nativeName);
    }

    public abstract CryptPacket getCryptPacket();

    public abstract String getDLCKey();

    public abstract void clearImageCache();

    protected final RESCommon.Retainers buildRetainers() {
        RESCommon.Retainers retainers = new RESCommon.Retainers();

        return retainers;
    }

    public final AdditionalRules getAdditionalRules() {
        return _additionalRules;
    }

    public abstract void addToGameLog(GameLogEntry entry);

    /**
     * If video streaming is on, it first waits for the recorder. It then writes gump memory, docks
     * memory in docking mode, the game log and the storage models, and queues extension disposal
     * on the JavaFX thread. Next it deletes the temp campaign folder, destroys the docking
     * controller and stops the rule thread pools; the stream and browser engine close later on the
     * JavaFX thread.
     */
    protected void shutdown() {

        if (accessTabletop()._useVideoStreamer) {
            XugglerRTMP.ScreenRecorder.shutdownNow();
            // Spins, logging on every pass, until the recorder reports it has shut down.
            while (!XugglerRTMP.ScreenRecorder.isShutdown)
                LoggingManager.info(this.getClass(), "waiting on video capture xuggler shutdown");
        }

        writeGumpMemory(_framesPersistModel);
        if (_useDocks)
            writeDocksMemory();
        saveGameLog();
        _gameLogStorageManager.saveGameLogStorageModels();

        // Dispose the extensions, if they were initialized.
        JFXThread.runSafeLater(() -> _mainMenu.accessExtensions().disposeExtensions());

        // A failed delete is logged with the folder path, and shutdown continues.
        File tempCampaignFolder = _campaignBootstrap.getTempRootFolder();
        try {
            FileLibrary.deleteEntireTreeOrThrow(tempCampaignFolder);
        } catch (Exception e) {
            AbstractApp.logger.warn("Failed to delete temp folder: " + tempCampaignFolder.getAbsolutePath(), e);
        }

        // Null outside docking mode.
        if (null != _controller) {
            _controller.destroy();
        }

        Rules.getInstance().shutdownThreadPools();
        JFXThread.runSafeLater(() -> {
            D20.doShutdownStream();
            JxBrowserFactory.getEngine().close();
        });

    }

    /**
     * For every registered browser still open: removes the JS injection callback, closes the
     * browser and clears the engine's HTTP cache. Entries stay in the list.
     */
    public void closeBrowsers() {
        for (int i = 0; i < browsers.size(); i++) {
            if (null != browsers.get(i)) {
                Browser b = browsers.get(i);

                if (b != null && !b.isClosed()) {
                    b.remove(InjectJsCallback.class);
                    if (!b.isClosed()) {
                        b.close();
                    }
                    b.engine().httpCache().clear();
                }
            }
        }
    }

    /**
     * Exit without the confirmation dialog. Once content is built, allowExit can still veto.
     * Otherwise it saves the config, clears movement during initiative and runs shutdown, logging
     * any failure. The process then exits with 0.
     */
    public void forceShutdown() {
        if (_isContentBuilt) {
            if (!allowExit())
                return;

            AbstractApp.logger.info("Executing forced shutdown");

            if (_frame instanceof AbstractAppFrame) {
                _frame.ensureConfigSaved();
                AbstractApp.logger.info("Configuration saved.");
            }

            // During initiative, every creature's movement is cleared before saving.
            if (accessGame().isInInit()) {
                for (Object ctr : accessMapView().accessCreatures())
                    if (ctr instanceof AbstractCreatureInPlay)
                        ((AbstractCreatureInPlay) ctr).setMovement(null);
                AbstractApp.logger.info("Movement locked down for save.");
            }

            try {
                shutdown();
                AbstractApp.logger.info("Shutting down.");
            } catch (Exception e) {
                AbstractApp.logger.fatal("Unexpected failure during shutdown.", e);
            }
        }
        D20.doExit(0);
    }

    /**
     * Normal exit path for a window close. After allowExit, the confirmExit preference asks for
     * confirmation outside docking mode, and declining returns without exiting. It then saves the
     * config, clears movement during initiative and runs shutdown.
     */
    public void attemptExit() {
        if (_isContentBuilt) {
            if (!allowExit())
                return;

            AbstractApp.logger.info("Attempting to exit the application normally.");

            if (_preferences.accessBoolean("confirmExit")) {
                if (!_preferences.accessBoolean("useDockableUI")) {
                    if (!D20LF.Dlg.showConfirmation(accessTabletop(), "Are you sure you wish to exit D20PRO?")) {
                        return;
                    }
                } else {
                    AbstractApp.logger.info("Skipping confirmation dialog. In Dockable UI mode.");
                }
            }

            if (_frame instanceof AbstractAppFrame) {
                _frame.ensureConfigSaved();
                AbstractApp.logger.info("Configuration saved.");
            }

            if (accessGame().isInInit()) {
                for (Object ctr : accessMapView().accessCreatures())
                    if (ctr instanceof AbstractCreatureInPlay)
                        ((AbstractCreatureInPlay) ctr).setMovement(null);
                AbstractApp.logger.info("Movement locked down for save.");
            }

            try {
                shutdown();
                AbstractApp.logger.info("Shutting down.");
            } catch (Exception e) {
                AbstractApp.logger.fatal("Unexpected failure during shutdown.", e);
                // A failing shutdown falls back to forceShutdown, which runs shutdown again and
                // exits.
                forceShutdown();
            }
        }
        D20.doExit(0);
    }

    /**
     * Static emergency exit on the instance held in _surpriseThis. It shows the message and runs
     * shutdown, and exits in finally even if either step throws.
     */
    public static void surpriseExit(String message) {
        try {
            D20LF.Dlg.showError(_surpriseThis._blockableApp, message);
            _surpriseThis.shutdown();
        } finally {
            D20.doExit(0);
        }
    }

    /**
     * Subclass hook; returning false makes attemptExit and forceShutdown return without exiting.
     */
    protected boolean allowExit() {
        return true;
    }

    public final boolean showTooltips() {
        return _preferences.accessBoolean("showTooltips");
    }

    public static final boolean isTouch() {
        return _isTouch;
    }

    public abstract void recognizeAbilityRoll(AbstractCreatureInPlay creature, AbilityRoll abilityRoll);

    public abstract SRDServices peekSRDServices();

    /**
     * An empty link gets an info dialog and nothing else. RemoteOnly skips the local browse,
     * LocalOnly skips the remote trigger, and any other mode does both. Each fired link is logged
     * with its URI and added to the game log as a system message.
     */
    public final void triggerHyperlink(D20Hyperlink link) {
        if (!link.hasUri()) {
            D20LF.Dlg.showInfo(_frame, "This Trigger is empty. Please edit the URI and try again.");
            return;
        }

        HyperlinkTriggerMode mode = (HyperlinkTriggerMode) accessPreferences()
                .accessObject("triggerHyperlink");

        if (mode != HyperlinkTriggerMode.RemoteOnly)
            link.browseLocal();

        if (mode != HyperlinkTriggerMode.LocalOnly)
            triggerRemoteHyperlink(link);

        String msg = mode + " Trigger: " + link.getName();
        AbstractApp.logger.info(msg + " (" + link.getUri() + ')');
        displaySystemMessage(msg);
    }

    protected abstract void triggerRemoteHyperlink(D20Hyperlink link);

    /**
     * As recognizeDemand(creature); with broadcast, the creature's map is broadcast to the players first.
     */
    public abstract void recognizeDemand(AbstractCreatureInPlay creature, boolean broadcast);

    /**
     * Returns the first gump, in accessAllGumps order, whose class is clazz or a subclass of it;
     * returns empty when none matches.
     */
    @SuppressWarnings("unchecked")
    public final <G extends TabletopGump> Optional<G> peekGump(Class<? extends G> clazz) {
        for (TabletopGump gump : accessMenu().accessAllGumps()) {
            Class<? extends TabletopGump> gumpClass = gump.getClass();
            if (clazz.isAssignableFrom(gumpClass)) {
                return Optional.of((G) gump);
            }
        }
        return Optional.empty();
    }

    /**
     * Needs the REST server that init builds.
     */
    public WebApplicationContext accessWebContext() {
        return jettyGUIRest.accessWebApplicationContext();
    }

    public ApplicationContext accessSpringContext() {
        return applicationContext;
    }

    /**
     * Marker interface: key events from a component that implements it bypass the keep-in-source
     * rule in consumesKeyEvents.
     */
    public interface SurrendersSpecialKeyEvents {
    }

    public AbstractAppliedFeatureBehaviorManager accessAppliedFeatureBehaviorManager() {
        return appliedFeatureEffectManager;
    }

    public abstract void broadcastMap(boolean force, boolean showTokens);
}
