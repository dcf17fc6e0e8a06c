/*
 * Runs the game-master side of a session: it builds the resource server, the stored-object store,
 * the game state and the network server, then routes rolls, initiative actions and creature
 * changes into the game log and out to connected players. Startup has two phases: init_PreContent
 * creates _res, _storedObjManager, _game and _transport, in that order, and init_PostContent
 * starts the server and does the UI wiring later on the event thread. buildContent_Maps must run
 * before buildContent_MainMenu and before that wiring, because both use _maps. A lifecycle marker
 * file is created at startup and deleted on a successful shutdown save; if it is still there at
 * the next start, recovery from the autosave is offered and autosave can be started. Most actions
 * follow the same path: change the GameModel, add a GameLogEntry, then broadcast through _channels
 * or a SendGameTask.
 */
package com.calsatro.d20.dm;

import com.ralvavia.common.hyperlink.Console_HyperlinkTrigger;
import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.plugin.api.ImageImportService;
import com.ralvavia.plugin.api.srd.SRDServices;
import com.ralvavia.temp_extraction.plugin.feature.model.StoredFeatureBehaviorReference;
import com.ralvavia.temp_extraction.plugin.feature.service.effect.manager.AppliedFeatureEffectManager_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.FeatureBehaviorLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.manager.FeatureBehaviorManager_DM;
import com.evrenix.common.FileCommon;
import com.calsatro.common.gui.VerticalFlowLayout;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.GameTimeView;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.console.creature.Console_CreatureTemplate;
import com.calsatro.d20.common.console.creature.DecisionVC_EditSpecialAbility;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Abilities;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.SavingThrowRollListener;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.dice.TouchAttackListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.common.lf.RelaxedButtonGroup;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.library.FixedTabGumpSection;
import com.calsatro.d20.common.live.LiveCreds;
import com.calsatro.d20.common.live.LivePanel_Splash;
import com.calsatro.d20.common.live.LiveTask_DownloadLicense;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.map.animation.MapAnimation_FindCreature;
import com.calsatro.d20.common.options.D20OptionsControlPanel;
import com.calsatro.d20.common.plugin.PluginLifecycle;
import com.calsatro.d20.common.plugin.StoredPluginReference;
import com.calsatro.d20.common.rules.AdditionalRules;
import com.calsatro.d20.common.rules.DeathConditionRule;
import com.calsatro.d20.common.rules.DeathConditionRule.DeathCondition;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.common.util.XMLUtil;
import com.calsatro.d20.dm.actioncard.ResolveAttackCard;
import com.calsatro.d20.dm.console.Console_Draw;
import com.calsatro.d20.dm.console.Console_MapMarker_Judge;
import com.calsatro.d20.dm.console.Console_Story;
import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.console.creature.Console_CreatureTemplate_GM;
import com.calsatro.d20.dm.console.creature.DecisionVC_ApplyEffect;
import com.calsatro.d20.dm.console.handout.Console_HandoutLibrary;
import com.calsatro.d20.dm.console.mapeditor.Console_ColorPainter;
import com.calsatro.d20.dm.console.mapeditor.Console_ImageScaler;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.console.mapeditor.Console_TilePainter;
import com.calsatro.d20.dm.console.mapeditor.fow.Console_FogOfWar;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.creature.menu.JudgeMenu_Creature_Main;
import com.calsatro.d20.dm.decision.DecisionVC_CreaturePickupItem;
import com.calsatro.d20.dm.dlc.DownloadedContentGump;
import com.calsatro.d20.dm.dlc.LiveCoupling;
import com.calsatro.d20.dm.game.ActiveEffectsGump;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.EffectInPlayMonitor;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.game.event.SendGameTask;
import com.calsatro.d20.dm.gamelog.DMGameLogInputController;
import com.calsatro.d20.dm.handout.HandoutMemory;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.init.DMRosterInitControl;
import com.calsatro.d20.dm.init.DMRosterStandbyControl;
import com.calsatro.d20.dm.item.Console_ItemLibrary;
import com.calsatro.d20.dm.item.ItemCatalogModel;
import com.calsatro.d20.dm.map.BroadcastArea;
import com.calsatro.d20.dm.map.CombatToggleArea;
import com.calsatro.d20.dm.map.DMManyMapView;
import com.calsatro.d20.dm.map.DMMapConsoleView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.map.FogOfWarUtil;
import com.calsatro.d20.dm.map.MapAccess;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.dm.map.ToggleFogOfWarArea;
import com.calsatro.d20.dm.map.ToggleRollVisibilityArea;
import com.calsatro.d20.dm.map.ToggleScaleArea;
import com.calsatro.d20.dm.map.instrument.MapInstrument_ImageScaler;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.calsatro.d20.dm.menu.map.SynchronizePlayerMapFocusTask;
import com.calsatro.d20.dm.options.Console_DMOptions;
import com.calsatro.d20.dm.options.CustomDefenseMVC;
import com.calsatro.d20.dm.options.D20OptionsControlPanel_DM;
import com.calsatro.d20.dm.options.D20PreferenceModel_AdditionalRules;
import com.calsatro.d20.dm.options.D20PreferencesModel_DM;
import com.calsatro.d20.dm.options.MapTemplateCommands_DM;
import com.calsatro.d20.dm.options.ModifyTimeGump;
import com.calsatro.d20.dm.options.RecognizesResourceRefresh;
import com.calsatro.d20.dm.product.ProductPublisherWRP;
import com.calsatro.d20.dm.srd.SRDServices_DM;
import com.calsatro.d20.dm.transport.BridgeFromPC;
import com.calsatro.d20.dm.transport.DMAuthenticator;
import com.calsatro.d20.dm.transport.MasterConnectionListener;
import com.calsatro.d20.dm.transport.PCStubOnDM;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.mainmenu.MainMenu;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESServer;
import com.calsatro.res.server.RESServerImpl;
import com.calsatro.storedobject.StoredObjectManager;
import com.calsatro.storedobject.UnknownReferenceException;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient.ClientKey;
import com.calsatro.transport.server.TransportServer;
import com.calsatro.util.CryptPacket;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.NameCollisionException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.exception.ObjectNotFoundException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public final class DM extends AbstractApp<D20PreferencesModel_DM> implements RecognizesResourceRefresh,
	ImageImportService {
    /**
     * Relative prefix used to locate the manually specified classes file and to name the stored
     * directories in error messages.
     */
    public static final String PATH = "dm/";
    public static int MASK_ALL = 0;
    public static int MASK_FOW = -1;
    public static int MASK_NONE = Integer.MAX_VALUE;

    /**
     * Category keys passed to StoredObjectManager; each stored-object getter and adder below uses
     * exactly one of them.
     */
    public static class StoredCategory {
	public static final String MAPS = "maps";
	public static final String CREATURE = "creature";
	public static final String HANDOUT = "handout";
	public static final String PLUGIN = "plugin";
	public static final String FEATURE = "feature";
    }

    /**
     * Created in init_PreContent but started only in init_PostContent, so no client can connect
     * until the second startup phase.
     */
    private TransportServer _transport;
    private BridgeFromPC _bridgeFromPC;
    /**
     * Built in init_PreContent_RES; accessDLCKey, updateDecryptKey and getDLCKey all read it, so
     * RES setup has to come before the stored-object setup.
     */
    private RESServerImpl _res;
    private ImageProvider _imgProvider;
    private ChannelBoxMulticaster _channels;
    /**
     * Package-private and assigned in buildContent_Maps, not in either init phase.
     */
    DMManyMapView _maps;
    /**
     * Replaced by attemptToRecover or loadGame during init_PreContent; the feature managers and
     * listeners are attached to whichever model ends up here.
     */
    private GameModel _game;
    private final DMAuthenticator _authenticator = new DMAuthenticator();
    private Time _time;
    private ItemCatalogModel _items;
    private FeatureBehaviorLibraryService_DM featureBehaviorLibraryHolder;

    /**
     * Stays 0 unless assignServerPort is called before init_PostContent starts the server.
     */
    private int _port;

    private StoredObjectManager _storedObjManager;
    private D20OptionsControlPanel_DM _options;
    private JudgeMenu_Creature_Main _creatureMenu;
    private BroadcastArea _areaBroadcast;
    private HandoutMemory _handoutMemory;
    private DownloadedContentGump _dlc;
    /**
     * Set only through preventPlayerConnections; in the shown code its only reader is the license
     * check.
     */
    private boolean _preventPlayers;
    private final LiveCoupling _liveCoupling = new LiveCoupling(this);
    /**
     * Started in init_PostContent only when the marker exists and the autoSave preference is on;
     * stopped first thing in shutdown.
     */
    private final AutoSaver _autoSaver = new AutoSaver(this);

    public DM() {
		super("GM");
    }

    /**
     * Has effect on the license outcome only if it is called before validateLicenseContent runs.
     */
    public void preventPlayerConnections() {
		_preventPlayers = true;
    }

    public boolean arePlayerConnectionsPrevented() {
		return _preventPlayers;
    }

    @Override
    public String accessRole() {
		return "GM";
    }

    @Override
    public HandoutData provideHandoutData(final HandoutIdentifier id) throws UserVisibleException {
		for (final StoredHandoutReference ref : accessStoredHandouts()) {
	    	if (ref.accessID() == id.getID()) {
				return new HandoutData(ref.accessTemplate());
	    	}
		}
		throw new UserVisibleException("Handout not found: " + id);
    }

    /**
     * Assumes each client ID is a LogonID; any other client ID type fails with a
     * ClassCastException.
     */
    public static String resolveUsername(final ClientKey key) {
		return ((LogonID) key.getClientID()).getUsername();
    }

    /**
     * Returns one name per connected client key, in the order the transport lists them; the list
     * is presized to that count.
     */
    public List<String> resolveAllPlayerUsernames() {
		final List<ClientKey> keys = _transport.getClientKeys();

		final List<String> names = new ArrayList<String>(keys.size());
		for (final ClientKey k : keys) {
	    	names.add(resolveUsername(k));
		}
		return names;
    }

    @Override
    public FeatureBehaviorLibraryService_DM accessFeatureBehaviorLibrary() {
		return this.featureBehaviorLibraryHolder;
    }

    @Override
    public FeatureBehaviorManager_DM accessFeatureBehaviorManager() {
		// Casts the field inherited from the superclass; it returns null until init_PreContent
		// assigns the manager.
		return (FeatureBehaviorManager_DM) this.abstractFeatureBehaviorManager;
    }

    @Override
    public AppliedFeatureEffectManager_DM accessAppliedFeatureEffectManager() {
		// Same cast pattern as above, and also null before init_PreContent.
		return (AppliedFeatureEffectManager_DM) this.appliedFeatureEffectManager;
    }

    @Override
    public final String getPath() {
		return PATH;
    }

    @Override
    protected final void validateLicenseContent() throws InitializationException {
		boolean productVerified = false;

		final LicenseVerifier verifier = LicenseVerifier.getInstance();

		final LicenseVerifier.KeyValueVerification verProduct = verifier.verify("PRODUCT");

		// The entry's key length parity must agree with its truth flag, or the entry is treated as
		// faux and left unverified.
		if (verProduct.truth != ((verProduct.key.length() % 2) == 0)) {
			// ignore faux data
		} else {
			verifier.verify(verProduct);
			if (verProduct.value != null) {
				// The value's length checked against the truth flag the same way; a null value
				// also leaves the product unverified.
				if (verProduct.truth != ((verProduct.value.length() % 3) != 0)) {
					// ignore faux data
				} else {
					final String product = verProduct.value;

					// Full and GM products are accepted with no further check.
					if (product.equals("d20Pro_Full")
						|| product.equals("D20_DM") || product.equals("D20_DM_AND_PC"))
					{
						productVerified = true;
					} else if (product.equals("d20Pro_Trial")
						|| product.equals("D20_DM_AND_PC_TRIAL"))
					{
						// Additional verification for Trial version...
						final String handShake = System.getProperty("TrialSuccessTS");
						System.getProperty("TrialSuccessTS2");
						final String handShake3 = System.getProperty("TrialSuccessTS3");

						// The trial passes when the flag and the remainder agree: with
						// TrialSuccessTS3 true the timestamp must divide by 4, and with it false
						// or missing (Boolean.valueOf gives false) the remainder must be nonzero.
						// Long.parseLong throws NumberFormatException on a missing or non-numeric
						// TrialSuccessTS, and that escapes outside InitializationException.
						final boolean t = Boolean.valueOf(handShake3);
						final long tts = Long.parseLong(handShake);
						if ((t && tts % 4 == 0) || (!t && Math.abs(tts % 4) > 0)) {
							productVerified = true;
						} else {
							// Trial not verified...
							throw new InitializationException("Trial license could not be verified.");
						}
					}
				}
			}
		}

		// With players prevented, an unverified product still lets startup continue.
		if (!productVerified && !_preventPlayers) {
			throw new InitializationException("Invalid PRODUCT specified in license file.");
		}
	}

	/**
	 * Registers the rules categories defined by the campaign bootstrap as manually specified
	 * entries in RES.
	 */
	private void init_PreContent_RES_Manual() throws IOException, UnknownEntityException {
		final HashMap<String, Short> manuals = CampaignBootstrap_DM.defineResRulesCategory();
		_res.initializeManuallySpecifiedCategory(manuals);
	}

	private void init_PreContent_RES() throws InitializationException {
		// Runs before RESServerImpl is created, so any spelling correction is already on disk by
		// then.
		sanityCheckClassesFile();

		// Accepts encoded image files in addition to the usual image types
		class RESImageFilenameFilter extends D20LF.ImageFilenameFilter {
			@Override
			public boolean accept(final File dir, final String name) {
				if (CryptUtil.isEncoded(name))
					return true;

				return super.accept(dir, name);
			}
		}

		try {
			// Any failure while building RES, registering the manual categories or setting the
			// shaper is wrapped as InitializationException and aborts startup.
			_res = new RESServerImpl(accessCampaign().getRES(), (short) 512, false, new RESImageFilenameFilter(), accessUsername(),
				resolveDecryptKey());
			init_PreContent_RES_Manual();
			// The preference's image shaper is pushed after the manual categories are registered.
			_res.pokeImageShaper(accessPreferences().peekImageShaper());
		} catch (final Exception e) {
			throw new InitializationException("Failed to initialize RES", e);
		}
	}

	/**
	 * Rewrites the classes file only when at least one line changed. A read failure leaves lines
	 * null and skips the write, and a write failure is only logged.
	 */
	private void sanityCheckClassesFile() {
		final File file = new File(PATH + "res/ManuallySpecified/classes.txt");
		String[] lines = null;
		boolean changed = false;
		try {
			lines = FileCommon.readLinesFromFile(file, Character.MAX_VALUE);
			int i = lines.length;
			while (i-- > 0) {
				final String header = "CreatureClass=";
				// replaceAll treats its first argument as a regex, but the header and class name
				// contain no special characters, so the match is literal here.
				final String result = lines[i].replaceAll(header + "Sorceror", header + "Sorcerer");
				if (!lines[i].equals(result)) {
					LoggingManager.info(DM.class, "Fixed Sorcerer typo in: " + lines[i]);
					changed = true;
					lines[i] = result;
				}
			}
		} catch (final IOException ioe) {
			final String warning = "Failed to read lines from: " + file.getAbsolutePath();
			LoggingManager.warn(DM.class, warning);
		}

		if (changed && null != lines) {
			try {
				FileLibrary.writeLinesToFile(lines, file);
			} catch (final IOException ioe) {
				final String warning = "Failed to write lines to: " + file.getAbsolutePath();
				LoggingManager.warn(DM.class, warning);
			}
		}
	}

	/**
	 * Runs the legacy handout upgrade, then the item upgrade, then records the current version. If
	 * either upgrade throws, the version is not committed and the exception reaches
	 * init_PreContent_StoredObjects, which wraps it.
	 */
	private void handleStoredObjectUpgrade(final File storedObjDir, final String currentVersion, final String storedVersion) throws Exception {
		boolean upgradeSuccessful = false;
		final CampaignBootstrap_DM campaign = accessCampaignConcrete();

		UpgradeLegacyHandoutsLogic.process(campaign);
		UpgradeLegacyItemsLogic.process(campaign);
		
		upgradeSuccessful = true;

		if (upgradeSuccessful) {
			StoredObjectManager.commitUpgradedVersion(storedObjDir, currentVersion);
		}
	}

    /**
     * Throws ClassCastException if the campaign object is not a CampaignBootstrap_DM.
     */
    public final CampaignBootstrap_DM accessCampaignConcrete() {
		return (CampaignBootstrap_DM) accessCampaign();
    }

    private void init_PreContent_StoredObjects(final BlockerView blocker) throws InitializationException {
		try {
			final File storedObjDir = accessCampaignConcrete().getStored();
			final String currentVersion = D20.VERSION;
			final String storedVersion = StoredObjectManager.detectVersionOnFileSystem(storedObjDir);

			// A null stored version, as in a fresh store, skips the upgrade; only an existing,
			// different version triggers it.
			if (storedVersion != null && !storedVersion.equals(currentVersion)) {
				handleStoredObjectUpgrade(storedObjDir, currentVersion, storedVersion);
			}
			// The DLC key may be null here when the user cancels the password prompt in
			// accessDLCKey.
			_storedObjManager = StoredObjectManager.init(storedObjDir, currentVersion, accessDLCKey(blocker));
		} catch (final Exception e) {
			throw new InitializationException("Unable to initialize the Stored Object sub-system.", e);
		}
    }

    /**
     * Loops until RES holds a key for this user. Each attempt asks for the password, downloads the
     * key file and reloads the decrypt key; errors are shown and the prompt repeats. Cancelling
     * shows an explanation and returns null.
     */
    private String accessDLCKey(final BlockerView blocker) {
		String key = getDLCKey();
		if (null == key) {
	    	do {
				try {
					final String pw = LiveCreds.obtainPassword(
						"Your Marketplace access key is missing. Please log in with your D20PRO password: ", blocker);
					LiveTask_DownloadLicense.connectToWriteDLCKeyFile(this, pw, blocker);
					// Reloads the key from disk into RES so that the getDLCKey call just below can
					// see the downloaded key.
					updateDecryptKey();
					key = getDLCKey();
				} catch (final UserCancelledException uce) {
					D20LF.Dlg
						.showInfo(
							blocker,
							"If you have never downloaded Marketplace content you may safely ignore this message.\n\nIf you have downloaded from the Marketplace and any of your images show as lock icons, please connect to the Internet, restart D20PRO, and supply your password.");
					return null;
				} catch (final Exception e) {
		    		D20LF.Dlg.showError(blocker, "Failed to access Marketplace", e);
				}
				// Reached after every attempt that was not cancelled, so a wrong password is not
				// reused on the next pass.
				LiveCreds.clearPassword();
	    	} while (null == key);
		}
		return key;
    }

    public DMAuthenticator accessAuthenticator() {
    	return _authenticator;
	}

	@Override
    protected final void init_PreContent(final BlockerView blocker) throws InitializationException {
		super.init_PreContent(blocker);
	
		// Time is created first so it exists before the game model later registers it as a round
		// listener.
		_time = new Time(this);
		init_PreContent_RES();
	
		init_PreContent_StoredObjects(blocker);
	
		init_GameCategory(blocker);
		init_AdditionalRules();
	
		_handoutMemory = HandoutMemory.read(this);
	
		_bridgeFromPC = new BridgeFromPC(this);
		// Connections are authenticated by _authenticator and dispatched to _bridgeFromPC, with
		// PCStubOnDM as the per-client stub type.
		_transport = new TransportServer(_authenticator, _bridgeFromPC, PCStubOnDM.class);
	
		_imgProvider = new DMImageProvider(_res);
	
		// A model recovered from the autosave replaces loading the normal game file.
		final boolean recovered = attemptToRecover(blocker);
		if (!recovered) {
			loadGame(blocker);
		}
	
		// Created only once _game exists, because the next lines attach the applied-effect manager
		// and an effect monitor to it.
		featureBehaviorLibraryHolder = new FeatureBehaviorLibraryService_DM(this);
		abstractFeatureBehaviorManager = new FeatureBehaviorManager_DM(this);
		appliedFeatureEffectManager = new AppliedFeatureEffectManager_DM(this);
		_game.setAppliedFeatureEffectManager(accessAppliedFeatureEffectManager());
		_game.addEffectChangedListener(new EffectInPlayMonitor(this));
	
		loadItems();
	
		// Time is registered before the applied-effect manager, so on each round event they are
		// notified in that registration order.
		_game.addGameRoundListener(_time);
		_game.addGameRoundListener(appliedFeatureEffectManager);
	
		_creatureMenu = new JudgeMenu_Creature_Main(this);
		_creatureMenu.initialize();
	
		try {
			// The marker is created last; if startup fails earlier, no marker is left for the next
			// start to read as a crash.
			accessCampaignConcrete().getAutoSaveLifecycleMarker().createNewFile();
		} catch (final IOException e) {
			LoggingManager.warn(DM.class, "Failed to create lifecycle marker");
		}
	}

    private void init_AdditionalRules() {
		// Copies the power-attack and death-condition preferences into the shared AdditionalRules
		// object, which explainCreatureCondition later reads.
		final D20PreferenceModel_AdditionalRules rules = accessPreferences().peekAdditonalRules();
	
		final AdditionalRules rule = getAdditionalRules();
		rule.setPowerAttack(rules.getPowerAttack());
		rule.pokeDeathCondition(rules.getDeathCondition());
    }

    @Override
    protected D20PreferencesModel_DM buildDefaultPreferences() {
		return new D20PreferencesModel_DM();
    }

    /**
     * Re-reads the key file and replaces the packet RES keeps for the current username.
     */
    public void updateDecryptKey() {
		final CryptPacket packet = resolveDecryptKey();
		_res.putClientKey(accessUsername(), packet);
    }

    /**
     * Takes the DLC owner from the license USERNAME entry, using the same consistency checks as
     * PRODUCT, and reads the owner's key file if present. Every failure, including a missing
     * username, is logged and yields a packet with a null key, so callers never receive null.
     */
    private CryptPacket resolveDecryptKey() {
		String dlcOwner = null;
		try {
	    	dlcOwner = null;
	    	final LicenseVerifier verifier = LicenseVerifier.getInstance();
	    	final LicenseVerifier.KeyValueVerification verUsername = verifier.verify("USERNAME");
	    	if (verUsername.truth != ((verUsername.key.length() % 2) == 0)) {
				// ignore faux data
	    	} else {
				verifier.verify(verUsername);
				if (verUsername.value != null) {
		    		if (verUsername.truth != ((verUsername.value.length() % 3) != 0)) {
						// ignore faux data
		    		} else {
						dlcOwner = verUsername.value;
		    		}
				}
	    	}
	    	if (dlcOwner == null) {
				throw new VerificationException("Invalid USERNAME specified in license file.");
	    	}
	
	    	final File dlcKeyFile = D20.getDLCKeyFile(dlcOwner);
	    	if (dlcKeyFile.isFile()) {
				// The key file bytes are decoded with the platform default charset.
				final String key = new String(FileLibrary.getBytesFromSmallFile(dlcKeyFile));
				return new CryptPacket(key, dlcOwner);
	    	}
	    	LoggingManager.warn(DM.class, "No key found for: " + dlcKeyFile);
	    	return new CryptPacket(null, dlcOwner);
		} catch (final Exception e) {
	    	LoggingManager.severe(DM.class, "Failed to obtain decryptKey", e);
	    	return new CryptPacket(null, dlcOwner);
		}
    }

    @Override
    public JPopupMenu accessCreatureMenu(final AbstractCreatureInPlay creature) {
		// _creatureMenu is null before init_PreContent builds it.
		return _creatureMenu.accessMenu(creature);
    }

    /**
     * Replaces the current menu with a newly initialized one; the old instance is dropped.
     */
    public void initializeCreatureMenu() {
		_creatureMenu = new JudgeMenu_Creature_Main(this);
		_creatureMenu.initialize();
    }

	/**
	 * Offers recovery only when both the lifecycle marker and the autosave file exist and the
	 * session is not an automatic logon. A recovered model goes straight into _game; sanityCheck
	 * and JPGRepair run only on the loadGame path.
	 */
	private boolean attemptToRecover(final BlockerView blocker) {
		final CampaignBootstrap_DM camp = accessCampaignConcrete();
		final File gameStateForAutoSave = camp.getGameStateForAutoSave();
		if (!camp.getAutoSaveLifecycleMarker().exists() || !gameStateForAutoSave.exists()) {
			return false;
		}
	
		if (LivePanel_Splash.isAutoLogon()) {
			return false;
		}
		if (D20LF.Dlg.showConfirmation(blocker, "This Campaign did not appear to shut down properly. Would you like to attempt a recovery?")) {
			try {
				_game = (GameModel) XML.fromXML(gameStateForAutoSave);
			} catch (final Exception e) {
				D20LF.Dlg.showError(blocker, "Unable to recover", e);
				return false;
			}
			return true;
		}
		return false;
	}

	private void loadGame(final BlockerView blocker) {
		// Null on first start; it is non-null only when an earlier model is being replaced.
		if (_game != null) {
			_game.dispose();
		}
	
		// Custom handling for JPG
		final File fileGame = accessCampaignConcrete().getGameState();
		if (fileGame.exists()) {
			try {
				// Any failure to decode, sanity-check or repair falls back to an empty model at
				// the current version, after logging and an error dialog.
				_game = (GameModel) XMLUtil.decode(fileGame);
				_game.sanityCheck(this, blocker);
	
				if (JPGRepair.requiresRepair(_game)) {
					JPGRepair.repair(this, _game, blocker);
				}
	
			} catch (final Exception e) {
				final String msg = "Failed to load GameModel";
				LoggingManager.severe(DM.class, msg, e);
				D20LF.Dlg.showError(blocker, msg, e);
				_game = new GameModel(D20.VERSION, "");
			}
		} else {
			LoggingManager.info(DM.class, "Creating new GameModel");
			_game = new GameModel(D20.VERSION, "");
		}
	}

    /**
     * If the catalog cannot be loaded, an empty catalog is installed so accessItems never returns
     * null after this call.
     */
    public final void loadItems() {
		try {
	    	_items = ItemCatalogModel.load(accessCampaignConcrete().getItemCatalogFile());
		} catch (final UserVisibleException uve) {
	    	this._items = new ItemCatalogModel();
	    	D20LF.Dlg.showError(accessFrame(), uve);
		}
    }

    @Override
    protected final void init_PostContent() throws InitializationException {
		// The multicaster and connection listener are wired into the transport and authenticator
		// before startup, so the first client connection is already observed.
		_channels = new ChannelBoxMulticaster(this);
		final MasterConnectionListener mcp = new MasterConnectionListener(this);
	
		_transport.addConnectionListener(mcp);
		_authenticator.bridgeMCP(mcp);
	
		final int serverPort = accessServerPort();
		try {
			LoggingManager.info(DM.class, "Starting server listening on port: " + serverPort);
			_transport.startup(serverPort);
		} catch (final IOException ioe) {
			throw new InitializationException("Failed to start GM Server on port: " + serverPort
				+ ". Check: " + "\r\n1) That the GM is not already running, "
				+ "\r\n2) If another application is using this port, or "
				+ "\r\n3) That the server is not being blocked by firewall or anti-virus software.", ioe);
		}
	
		// Activity listening is added only after the server has started successfully.
		_transport.addActivityListener(_channels);
	
		// UI wiring is deferred to the event thread. It needs _maps from buildContent_Maps and
		// instruments supplied through pokeFowInstrument and pokeScaleInstrument.
		SwingUtilities.invokeLater(new Runnable() {
	    	@Override
	    	public void run() {
				JudgeKeyboardShortcuts.apply(DM.this);
	
				_game.notifyPopulationChanged();
				initTimeAndStopwatch();
				_maps.applyMapMemory();
	
				final JFrame frame = accessFrame();
				frame.addWindowFocusListener(peekFowInstrument().getBinderKeyTriggers());
				frame.addWindowFocusListener(peekScaleInstrument().getBinderKeyTriggers());
	    	}
		});
	
		JudgeTempDir.cleanTempDirs();
	
		// Autosave starts only when the marker from init_PreContent exists and the autoSave
		// preference is set.
		if (accessCampaignConcrete().getAutoSaveLifecycleMarker().exists() && accessPreferences().accessBoolean("autoSave")) {
			_autoSaver.start();
		}
    }

    /**
     * Makes the game-time display act as a button that opens ModifyTimeGump. The tooltip is set
     * only when tooltips are enabled, and the display starts with the current formatted time.
     */
    private void initTimeAndStopwatch() {
		final GameTimeView time = accessMainView().accessGameTime();
		new ButtonMimicAdapter(time, new ChangeTimeAction());
		time.setCursor(new Cursor(Cursor.HAND_CURSOR));
		if (showTooltips()) {
			time.setToolTipText("Click here to modify the game time");
		}
		time.refresh(accessTime().formatTime());
    }

    private class ChangeTimeAction implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent ae) {
	    	new ModifyTimeGump(DM.this).showWindow(DM.this, accessMainView());
		}
    }

    @Override
    protected final JComponent buildContent_Maps() {
		// The console view is registered before _maps is built, and buildContent_MainMenu returns
		// that _maps, so this method must run first.
		final DMMapConsoleView consoleView = new DMMapConsoleView(this);
		assignMapConsoleView(consoleView);
		_maps = new DMManyMapView(this);
		return consoleView;
    }

    @Override
    public JComponent buildContent_MainMenu() {
		return _maps;
    }

    @Override
    protected D20OptionsControlPanel buildMVC_OptionsControlPanel() {
		_options = new D20OptionsControlPanel_DM(this);
		return _options;
    }

    /**
     * Stops the autosaver before anything is written, then saves the game, the items and the
     * handout memory. The lifecycle marker is deleted last, and only when the game was saved, so a
     * crash or a failure while saving still leaves it behind and recovery is offered on the next
     * start.
     */
    @Override
    protected final void shutdown() {
		_autoSaver.snuff();
	
		super.shutdown();
	
		final boolean saved = shutdown_SaveGame();
		saveItems();
		_handoutMemory.write(this);
	
		// Short-circuit: deletion is tried only after a successful save, so one warning covers
		// both a failed save and a failed delete.
		final boolean deleted = saved && accessCampaignConcrete().getAutoSaveLifecycleMarker().delete();
		if (deleted) {
	    	LoggingManager.debug(DM.class, "Deleted lifecycle marker");
		} else {
	    	LoggingManager.warn(DM.class, "Failed to delete lifecycle marker");
		}
    }

    /**
     * Creates the backup's parent path, then copies; a failure is only logged and the caller still
     * goes on to save.
     */
    private void makeBackup(final String name, final File file, final File fileBackup) {
		try {
	    	FileLibrary.ensurePathExists(fileBackup);
	    	FileLibrary.copyFile(file, fileBackup);
		} catch (final IOException ioe) {
	    	LoggingManager.warn(DM.class, "Failed to backup " + name + " file", ioe);
		}
    }

	/**
	 * Copies the existing game file into the backup folder under the same name, then saves. The
	 * save is attempted even when no file existed yet, and the result is true only if saveGame
	 * returned normally.
	 */
	private boolean shutdown_SaveGame() {
		final File fileGame = accessCampaignConcrete().getGameState();
		if (fileGame.exists()) {
			final File fileBackup = new File(accessCampaignConcrete().getGameStateBackupFolder(), fileGame.getName());
			
			try {
				FileLibrary.ensurePathExists(fileBackup);
				FileLibrary.copyFile(fileGame, fileBackup);
			} catch (final IOException ioe) {
				LoggingManager.warn(DM.class, "Failed to backup game file", ioe);
			}
		}
	
		try {
			_game.saveGame(fileGame);
			return true;
		} catch (final IOException ioe) {
			LoggingManager.warn(DM.class, "Failed to save game file", ioe);
			return false;
		}
	}

    /**
     * Same backup-then-save order as the game file, but a failed save is only logged and not
     * reported to the caller.
     */
    public final void saveItems() {
		final CampaignBootstrap_DM strap = accessCampaignConcrete();
	
		final File fileItems = strap.getItemCatalogFile();
		if (fileItems.exists()) {
			final File fileBackup = new File(strap.getGameStateBackupFolder(), fileItems.getName());
			makeBackup("Items", fileItems, fileBackup);
		}
	
		try {
	    	ItemCatalogModel.save(_items, fileItems);
		} catch (final UserVisibleException uve) {
	    	LoggingManager.warn(DM.class, "Failed to save items");
		}
    }

    public final Time accessTime() {
    	return _time;
	}

    /**
     * Returns the first connected client whose resolved username equals the argument, or null if
     * none does; a null username fails on equals.
     */
    public final ClientKey accessClientKey(final String username) {
		final List<?> keys = _transport.getClientKeys();
		for (final Iterator<?> i = keys.iterator(); i.hasNext();) {
	    	final ClientKey key = (ClientKey) i.next();
	
	    	if (username.equals(resolveUsername(key))) {
				return key;
	    	}
		}
	
		return null;
    }

    public final TransportServer accessTransport() {
    	return _transport;
	}

    public final ChannelBoxMulticaster accessChannels() {
    	return _channels;
	}

    @Override
    public final RESServer accessRES() {
    	return _res;
	}

    public final StoredObjectManager accessStoredObjManager() {
		return _storedObjManager;
    }

    @Override
    public File accessGameFile(final short id) throws Exception {
		return _res.getEntityFile("ManuallySpecified", id);
    }

    @Override
    public final ImageProvider accessImageProvider() {
    	return _imgProvider;
	}

    public final DMManyMapView accessMaps() {
    	return _maps;
	}

    @Override
    public final GenericInitModel accessGame() {
    	return _game;
	}

    public final GameModel accessGameNative() {
    	return _game;
	}

    public DMMapView accessMapViewNative() {
		return (DMMapView) accessMapView();
    }

    public final ItemCatalogModel accessItems() {
    	return _items;
	}

    public final int accessServerPort() {
    	return _port;
	}

    public final void assignServerPort(final int port) {
    	_port = port;
	}

    /**
     * Plays locally and sends to every player channel; the null exclusion key leaves no one out.
     */
    public void playSoundOnGMandPCs(final byte soundID) {
		accessSound().play(soundID);
		_channels.playSound(soundID, null);
    }

    // Same as above, but the given client does not receive the sound command
    public void playSoundOnGMandPCs(final byte soundID, final ClientKey excludeClientKey) {
    	accessSound().play(soundID);
    	_channels.playSound(soundID, excludeClientKey);
    }

    @Override
    public void recognizeDemand(final AbstractCreatureInPlay creatureToDemand) {
	// Assumes the creature is a CreatureInPlay. If the map view cannot place it, only a system
	// message is shown and no animation is played.
	CreatureInPlay demanded = (CreatureInPlay) creatureToDemand;
		if (_maps.recognizeDemand(demanded)) {
	    	playMapAnimation(new MapAnimation_FindCreature(creatureToDemand), 1500);
		} else {
	    	displaySystemMessage(creatureToDemand.getName() + " is in Limbo.");
		}
    }

    @Override
    public AttackRollListener useAsAttackRollListener() {
		// Each use* method returns a small adapter that forwards to this instance, closing over
		// the given creature where one is passed.
		return new AttackRollListener() {
	    	@Override
	    	public void recognizeAttack(final DeclaredCreatureAttack attack) {
				DM.this.recognizeAttack(attack);
	    	}
		};
    }

    @Override
    public SkillRollListener useAsSkillRollListener(final GenericCreatureModel creature) {
		return new SkillRollListener() {
	    	@Override
	    	public void recognizeSkillRoll(final GenericSkill skill) {
				DM.this.recognizeSkillRoll(creature, skill);
	    	}
		};
    }

	@Override
    public SpellBeingCastListener useAsSpellBeingCastListener(final GenericCreatureModel creature) {
		return new SpellBeingCastListener() {
	    	@Override
	    	public void recognizeSpellBeingCast(final SpellBeingCast spell) {
				DM.this.recognizeSpellBeingCast(creature, spell);
	    	}
		};
    }

    @Override
    public SavingThrowRollListener useAsSavingThrowListener(final GenericCreatureModel creature) {
		return new SavingThrowRollListener() {
	    	@Override
	    	public void recognizeSavingThrow(final SavingThrow save) {
				DM.this.recognizeSave(creature, save);
	    	}
		};
    }

    @Override
    public TouchAttackListener useAsTouchAttackListener(final AbstractCreatureInPlay creature) {
		return new TouchAttackListener() {
	    	@Override
	    	public void recognizeTouchAttack(final TouchAttack touchAttack) {
				DM.this.recognizeTouchAttack(creature, touchAttack);
	    	}
		};
    }

    @Override
    public void recognizeAttack(final DeclaredCreatureAttack attack) {
		if (attack.getTarget() == null)
			throw new IllegalArgumentException("attack must have a target");
	
		final ResolveAttackCard card = new ResolveAttackCard(this, attack);
	
		if (attack.isMarkedPlayer()) {
			supplyCard(card);
		} else {
			demandCard(card);
		}
    }

    /**
     * A roll by a creature players can see makes the sound on every client; a hidden creature's
     * roll is heard only by the GM.
     */
    private void playDiceSound(final CreatureInPlay ctr) {
		if (ctr.determineIfCreatureIsVisible(this)) {
			playSoundOnGMandPCs((byte) 10);
		} else {
			accessSound().play((byte) 10);
		}
    }

    @Override
    public void recognizeSkillRoll(final GenericCreatureModel creature, final GenericSkill skill) {
		recognizeSkillRoll(creature, skill, showRolls());
    }

    public void recognizeSkillRoll(final GenericCreatureModel creature, final GenericSkill skill, final boolean isPublic) {
		final CreatureInPlay ctr = (CreatureInPlay) creature;
		addToGameLog(GameLogTokenFactory.buildSkill(ctr, skill, isPublic));
		playDiceSound(ctr);
    }

    @Override
    public void recognizeSave(final GenericCreatureModel creature, final SavingThrow save) {
		recognizeSave(creature, save, showRolls());
    }

    public void recognizeSave(final GenericCreatureModel creature, final SavingThrow save, final boolean isPublic) {
		final CreatureInPlay ctr = (CreatureInPlay) creature;
		addToGameLog(GameLogTokenFactory.buildSave(ctr, save, isPublic));
		playDiceSound(ctr);
    }

    @Override
    public void recognizeAbilityRoll(final AbstractCreatureInPlay creature, final AbilityRoll roll) {
		recognizeAbilityRoll((CreatureInPlay) creature, roll, showRolls());
    }

    /**
     * Already typed as CreatureInPlay, so unlike the sibling overloads no cast is needed.
     */
    public void recognizeAbilityRoll(final CreatureInPlay creature, final AbilityRoll roll, final boolean isPublic) {
		final CreatureInPlay ctr = creature;
		addToGameLog(GameLogTokenFactory.buildAbilityRoll(ctr, roll, isPublic));
		playDiceSound(ctr);
    }

    @Override
    public void recognizeTouchAttack(final AbstractCreatureInPlay creature, final TouchAttack touchAttack) {
		recognizeTouchAttack(creature, touchAttack, showRolls());
    }

    public void recognizeTouchAttack(final AbstractCreatureInPlay creature, final TouchAttack touchAttack, final boolean isPublic) {
		final CreatureInPlay ctr = (CreatureInPlay) creature;
		addToGameLog(GameLogTokenFactory.buildTouchAttack(this, ctr, touchAttack, isPublic));
		playDiceSound(ctr);
    }

    @Override
    public void recognizeGrapple(final AbstractCreatureInPlay creature) {
		recognizeGrapple(creature, showRolls());
    }

    public void recognizeGrapple(final AbstractCreatureInPlay creature, final boolean isPublic) {
		final CreatureInPlay ctr = (CreatureInPlay) creature;
		addToGameLog(GameLogTokenFactory.buildGrapple(this, ctr, isPublic));
		playDiceSound(ctr);
    }

    @Override
    public void recognizeSpellBeingCast(final GenericCreatureModel creature, final SpellBeingCast spell) {
		try {
	    	spell.assignCaster(creature.getUIN());
	    	spell.assignCreatureProvider_Caster();
	    	final CreatureCapability_SpellCaster spellcasting = spell.accessSpellcasting(_game);
	    	if (spellcasting != null) {
	        	if (accessFeatureBehaviorManager().demandUseSpellDecision(spell)) {
					// done, userChoiceReceived
	        	} else {
					demandDecision(DecisionVC_UseSpecialAbility.buildSpellCast(this, spell));
	        	}
	    	} else {
				// A null capability means the creature has no matching spellcasting, so the cast
				// is only logged.
				LoggingManager.severe(DM.class, "Spell " + spell + " mistakenly cast for " + creature);
	    	}
		} catch (final ObjectNotFoundException onfe) {
	    	LoggingManager.warn(DM.class,
				"Failed to find creature class: " + spell.accessCreatureClass() + " for creature: " + creature.getName());
		}
    }

    /**
     * Always plays locally; players see the animation only when broadcastToPCs is true.
     */
    public final void playMapAnimation(final MapAnimation_Abstract animation, final int duration, final boolean broadcastToPCs) {
		super.playMapAnimation(animation, duration);
	
		if (broadcastToPCs)
			_channels.playMapAnimation(animation, duration);
    }

    @Override
    public void addToGameLog(final GameLogEntry entry) {
		try {
			accessGameLog().addEntry(entry);
			_channels.sendGameLogEntry(entry);
		} catch (final Exception e) {
			LoggingManager.severe(DM.class, "Failed to add to game log", e);
		}
    }

    public void addToGameLogFastHeal(final AbstractCreatureInPlay ctr) {
		addToGameLog(GameLogTokenFactory.buildCtr(ctr, " fast heals."));
    }

    public void addToGameLogDOT(final AbstractCreatureInPlay ctr) {
		addToGameLog(GameLogTokenFactory.buildCtr(ctr, " takes Damage Over Time."));
    }

    /**
     * Plain text entries are attributed to "System"; the boxed variant below uses "Story" and a
     * white outline.
     */
    public void addToGameLog(final String text) {
		addToGameLog(new GameLogEntry(GameLogTokenFactory.buildMultiple_Text(text), "System"));
    }

    public void addBoxedTextToGameLog(final String text) {
		final GameLogEntry entry = new GameLogEntry(GameLogTokenFactory.buildMultiple_Text(text),
			"Story");
		entry.setOutline(Color.WHITE);
		addToGameLog(entry);
    }

    @Override
    public void recognizeDialog_Speech(final GameLogEntry entry) {
		addToGameLog(entry);
		accessChannels().playSoundOnAll((byte) 18);
		accessSound().play((byte) 18);
    }

    /**
     * Must run on the event thread. It assumes the UIN names a creature in the current game, and
     * every branch ends by refreshing the instrument drop bar.
     */
    public void initActionRequested(final String action, final long mobUIN) {
    	
    	D20LF.throwIfNotEventThread();
		
		final CreatureInPlay creature = (CreatureInPlay) _game.accessCreatureByUIN(mobUIN);
		if ("Done".equals(action)) {
	    	// Done releases any delay or ready state, applies on-stay effects and advances
	    	// initiative; then the new current creature is selected and gets one tick of fast
	    	// healing and of damage over time.
	    	creature.initReleaseDelayAndReady(_game);
	    	addToGameLog(GameLogTokenFactory.buildCtr(creature, " is done."));
	    	accessAppliedFeatureEffectManager().handleOnStay(creature);
	    	advanceInitiative();
	
	    	final CreatureInPlay currentCreature = (CreatureInPlay) _game.accessCurrentCreature();
	    	if (currentCreature != null) {
				boolean dirty = false;
				accessSelectedCreatures().select(currentCreature, 0);
	
				final int baseFast = 1;
				// A positive result means healing happened and is logged; a negative result from
				// the damage step below means damage was taken, so the creature's condition is
				// re-explained.
				if (currentCreature.applyFastHealing(baseFast, this) > 0) {
		    		addToGameLogFastHeal(currentCreature);
		    		dirty = true;
				}
	
				if (currentCreature.applyDamageOverTime(1) < 0) {
		    		addToGameLogDOT(currentCreature);
		    		explainCreatureCondition(currentCreature);
		    		dirty = true;
				}
	
				// Actives are notified once, even when both healing and damage applied.
				if (dirty) {
		    		accessGameNative().notifyActivesChanged();
				}
	    	}
	
		} else if ("Ready".equals(action)) {
	    	// Ready and Delay also advance initiative; Charge only marks the creature and
	    	// broadcasts, and the turn stays with it.
	    	creature.initReady(_game);
	    	addToGameLog(GameLogTokenFactory.buildCtr(creature, " readies."));
	    	advanceInitiative();
		} else if ("Delay".equals(action)) {
	    	creature.initDelay(_game);
	    	addToGameLog(GameLogTokenFactory.buildCtr(creature, " delays."));
	    	advanceInitiative();
		} else if ("Charge".equals(action)) {
	    	creature.initCharge(_game);
	    	addToGameLog(GameLogTokenFactory.buildCtr(creature, " charges."));
	    	broadcastGame();
		} else {
	    	LoggingManager.severe(DM.class, "Failed to recognize init action: " + action);
		}
	
		_maps.accessConsoleView().accessGenericMapView().refreshInstrumentDropBar();
    }

    /**
     * Skips creatures in limbo (no map UIN) and creatures whose map is not open; otherwise it
     * raises the creature on that map.
     */
    private void bringActiveMobToFront(final CreatureInPlay mobUp) {
		final Long mobMapUIN = mobUp.getMapUIN();
	
		// ignore creatures in limbo
		if (null == mobMapUIN)
			return;
	
		final DMMapModel map = _maps.accessOpenMap(mobMapUIN);
		// ignore active creature on an unopened map
		if (null == map)
			return;
	
		map.creatureToFront(mobUp);
    }

    public void advanceInitiative() {
		// Advance control to next Creature and increment timing.
		final int roundBefore = _game.accessCurrentRound();
	
		final CreatureInPlay mobUp = _game.advanceInitiative(true);
	
		if (null != mobUp) {
			bringActiveMobToFront(mobUp);
		}
		_maps.accessConsoleView().accessGenericMapView().repaint();
		// The task is created and not kept; constructing it is all this line relies on, the same
		// as in broadcastGame.
		new SendGameTask(this);
	
		final int roundNow = _game.accessCurrentRound();
		if (roundNow > roundBefore) {
			addToGameLog(GameLogTokenFactory.buildNewRound(roundNow));
		}
		if (mobUp != null) {
			// With no creature up, no effects are reapplied, no next-up entry is logged and no
			// sound plays.
			accessAppliedFeatureEffectManager().reapplyEffectsOnNewActiveCreature(mobUp);
			addToGameLog(GameLogTokenFactory.buildNextUpInInitiative(mobUp));
			playSoundOnGMandPCs((byte) 20);
		}
    }

    public void broadcastGame() {
		new SendGameTask(this);
    }

    public void broadcastGameAndMap() {
		broadcastGameAndMap(null);
    }

    /**
     * The no-argument overload passes null for the set of moved creatures.
     */
    public void broadcastGameAndMap(final Set<Long> creaturesThatJustMoved) {
		_maps.broadcast(creaturesThatJustMoved);
    }

    /**
     * Maps current HP to a condition under the active death rule and compares it with the
     * condition at the prior HP, so each transition is announced once. For example, if prior HP
     * maps to Alive and current to Dying, "drops" is logged; a further hit that is still Dying
     * logs nothing.
     */
    public void explainCreatureCondition(final AbstractCreatureInPlay mob) {
		final CreatureTemplate template = mob.getTemplate();
		final DeathConditionRule rule = getAdditionalRules().getDeathCondition();
		final DeathCondition condition = rule.resolve(this, template.getHP(), template);
		// Disabled logs a stagger every time, and Alive logs nothing.
		if (condition == DeathCondition.Disabled) {
	    	addToGameLog(GameLogTokenFactory.buildCtr(mob, " is staggered."));
		} else if (condition != DeathCondition.Alive) {
	    	final DeathCondition conditionPrior = rule.resolve(this, template.getHPPrior(), template);
	
	    	if (condition == DeathCondition.Dead) {
				// Death is announced only on the transition into Dead, with a sound, and the
				// creature is moved behind others on its map.
				if (conditionPrior != DeathCondition.Dead) {
		    		addToGameLog(GameLogTokenFactory.buildCtr(mob, " dies instantly."));
		    		playSoundOnGMandPCs((byte) 77);
		    		moveCreatureToBack((CreatureInPlay) mob);
				}
	    	} else {
				if (conditionPrior == DeathCondition.Dying || conditionPrior == DeathCondition.Dead) {
					// already acknowledged
				} else {
		    		addToGameLog(GameLogTokenFactory.buildCtr(mob, " drops."));
		    		playSoundOnGMandPCs((byte) 75);
		    		moveCreatureToBack((CreatureInPlay) mob);
				}
	    	}
		}
    }

    /**
     * Creatures in limbo have no map and are left alone.
     */
    private void moveCreatureToBack(final CreatureInPlay mob) {
		if (!mob.inLimbo()) {
	    	final DMMapModel map = _maps.getMapByUIN(mob.getMapUIN());
	    	map.creatureToBack(mob);
		}
    }

    /**
     * Each stored-object getter and adder must be called off the event thread. Any store failure
     * is logged with its cause and rethrown as a UserVisibleException with a short message.
     */
    public final ArrayList<StoredMapReference> accessStoredMaps() throws UserVisibleException {
		D20LF.throwIfEventThread();
	
		try {
	    	return _storedObjManager.getReferencesForCategory(StoredCategory.MAPS);
		} catch (final Exception e) {
	    	final String msg = "Failed to accessStoredMaps";
	    	LoggingManager.warn(DM.class, msg, e);
	    	throw new UserVisibleException(msg);
		}
    }

    public final void addStoredMap(final StoredMapReference reference) throws UserVisibleException {
		D20LF.throwIfEventThread();
	
		try {
	    	_storedObjManager.addStoredObject(StoredCategory.MAPS, reference, true);
		} catch (final Exception e) {
	    	final String msg = "Failed to addStoredMap." + "  Your map files appear to be corrupt or from a prior version."
				+ "  Please delete your " + PATH + "stored/maps directory and restart.";
	    	LoggingManager.warn(DM.class, msg, e);
	    	throw new UserVisibleException(msg);
		}
    }

    public final ArrayList<StoredPluginReference> peekStoredPlugins() throws UserVisibleException {
    	D20LF.throwIfEventThread();
    	try {
    		return _storedObjManager.getReferencesForCategory(StoredCategory.PLUGIN);
		} catch (final Exception e) {
    		final String msg = "Failed to accessStoredPlugins";
    		LoggingManager.warn(DM.class, msg, e);
    		throw new UserVisibleException(msg);
    	}
    }

    public final void addStoredPlugin(final StoredPluginReference ref) throws UserVisibleException {
    	D20LF.throwIfEventThread();
    	try {
    		_storedObjManager.addStoredObject(StoredCategory.PLUGIN, ref, true);
		} catch (final Exception e) {
    		final String msg = "Failed to addStoredPlugin." + "  Your Plugin appear to be corrupt or from a prior version."
    				+ "  Please remove and reinstall this Plugin.";
    		LoggingManager.warn(DM.class, msg, e);
    		throw new UserVisibleException(msg);
    	}
	}

    /**
     * An UnknownReferenceException is passed through unchanged, so callers can tell a missing id
     * from other failures; this refresh lookup does not check the thread.
     */
    public final StoredMapReference refreshStoredMapReference(final Short id) throws UserVisibleException {
		try {
	    	return (StoredMapReference) _storedObjManager.getReference(StoredCategory.MAPS, id);
		} catch (final UnknownReferenceException ure) {
	    	throw ure; // throw this
						// original Exception
		} catch (final Exception e) {
	    	final String msg = "Failed to refreshStoredMapReference";
	    	LoggingManager.warn(DM.class, msg, e);
	    	throw new UserVisibleException(msg);
		}
    }

    public final ArrayList<StoredCreatureTemplateReference> accessStoredCreatures() throws UserVisibleException {
		D20LF.throwIfEventThread();
	
		try {
	    	return _storedObjManager.getReferencesForCategory(StoredCategory.CREATURE);
		} catch (final Exception e) {
	    	final String msg = "Failed to accessStoredCreatures";
	    	LoggingManager.warn(DM.class, msg, e);
	    	throw new UserVisibleException(msg);
		}
    }

    public final void addStoredCreature(final StoredCreatureTemplateReference reference) throws UserVisibleException {
		D20LF.throwIfEventThread();
	
		try {
	    	_storedObjManager.addStoredObject(StoredCategory.CREATURE, reference, true);
		} catch (final Exception e) {
	    	final String msg = "Failed to addStoredCreature." + "  Your creature files appear to be corrupt or from a prior version."
				+ "  Please delete your " + PATH + "stored/creature directory and restart.";
	    	LoggingManager.warn(DM.class, msg, e);
	    	throw new UserVisibleException(msg);
		}
    }

    public final void addStoredFeatureBehavior(final StoredFeatureBehaviorReference reference) throws UserVisibleException {
		D20LF.throwIfEventThread();

		try {
	    	_storedObjManager.addStoredObject(StoredCategory.FEATURE, reference, true);
		} catch (final Exception e) {
	    	final String msg = "Failed to addStored Feature Behavior." + "  Your files appear to be corrupt or from a prior version."
				+ "  Please delete your " + PATH + "stored/feature directory and restart.";
	    	LoggingManager.warn(DM.class, msg, e);
	    	throw new UserVisibleException(msg);
		}	
    }

    public final ArrayList<StoredFeatureBehaviorReference> accessStoredFeatureBehavior() throws UserVisibleException {
		D20LF.throwIfEventThread();

		try {
	    	return _storedObjManager.getReferencesForCategory(StoredCategory.FEATURE);
		} catch (final Exception e) {
	    	final String msg = "Failed to accessStoredFeatureBehavior";
	    	LoggingManager.warn(DM.class, msg, e);
	    	throw new UserVisibleException(msg);
		}
    }

    /**
     * Same pass-through rule as refreshStoredMapReference, for creature references.
     */
    public final StoredCreatureTemplateReference refreshStoredCreatureReference(final Short id) throws UserVisibleException {
		try {
	    	return (StoredCreatureTemplateReference) _storedObjManager.getReference(StoredCategory.CREATURE, id);
		} catch (final UnknownReferenceException ure) {
	    	throw ure; // throw this
						// original Exception
		} catch (final Exception e) {
	    	final String msg = "Failed to refreshStoredCreatureReference";
	    	LoggingManager.warn(DM.class, msg, e);
	    	throw new UserVisibleException(msg);
		}
    }

    public final List<StoredHandoutReference> accessStoredHandouts() throws UserVisibleException {
    	D20LF.throwIfEventThread();
	
		try {
	    	return _storedObjManager.getReferencesForCategory(StoredCategory.HANDOUT);
		} catch (final Exception e) {
	    	final String msg = "Failed to accessStoredHandouts";
	    	LoggingManager.warn(DM.class, msg, e);
	    	throw new UserVisibleException(msg);
		}
    }

    public final void addStoredHandout(final StoredHandoutReference reference) throws UserVisibleException {
		D20LF.throwIfEventThread();
	
		try {
	    	_storedObjManager.addStoredObject(StoredCategory.HANDOUT, reference, true);
		} catch (final Exception e) {
	    	final String msg = "Failed to addStoredHandout." + "  Your handout files appear to be corrupt or from a prior version."
				+ "  Please delete your " + PATH + "stored/handout directory and restart.";
	    	LoggingManager.warn(DM.class, msg, e);
	    	throw new UserVisibleException(msg);
		}
    }

    /**
     * Same pass-through rule, for handout references.
     */
    public final StoredHandoutReference refreshHandoutReference(final Short id) throws UserVisibleException {
		try {
	    	return (StoredHandoutReference) _storedObjManager.getReference(StoredCategory.HANDOUT, id);
		} catch (final UnknownReferenceException ure) {
	    	throw ure; // throw this
						// original Exception
		} catch (final Exception e) {
	    	final String msg = "Failed to refreshStoredHandoutReference";
	    	LoggingManager.warn(DM.class, msg, e);
	    	throw new UserVisibleException(msg);
		}
    }

    @Override
    public void declareItemForCreatureToTake(final AbstractCreatureInPlay creature, final PublicItemInPlay item) {
		demandDecision(new DecisionVC_CreaturePickupItem(this, (CreatureInPlay) creature, (ItemInPlay) item));
    }

    /**
     * The item must be off-map (null UIN) or on the creature's map. The item is removed only when
     * the creature's pickup footprint intersects the item's footprint, and a non-intersecting
     * request does nothing.
     */
    public void takeItem(final AbstractCreatureInPlay creature, final PublicItemInPlay item, final boolean consume) {
		final Long mapUIN = creature.getMapUIN();
		final Long itemUIN = item.getMapUIN();
	
		if ((itemUIN == null) || mapUIN.equals(itemUIN)) {
			// begin
		} else {
			LoggingManager.warn(DM.class, "aborted takeItem because item not on same map as creature");
			return;
		}
	
		final GenericMapView mapView = accessMapView();
	
		final DMMapModel map = _maps.accessCurrentMap();
	
		final CreatureInPlay nativeCreature = (CreatureInPlay) creature;
	
		if (nativeCreature == null) {
			LoggingManager.warn(DM.class, "Item not taken because creature does not exist");
			return;
		}
	
		final ItemInPlay nativeItem = (ItemInPlay) item;
	
		if (item != null) {
	    	if (mapView.resolveCreatureFootprintForTakingItems(nativeCreature).intersects(item.getFootprint())) {
				// The item is taken off the current map model, which is the one shown in the map
				// view.
				map.removeItem(nativeItem);
	
				// A consumed item leaves the map without reaching the creature's inventory.
				if (!consume) {
		    		nativeCreature.getTemplate().getItems().addItem(item.accessItem());
		    		_game.notifyPopulationChanged();
				}
	
				addToGameLog(GameLogTokenFactory.Item.buildTakeItem(nativeCreature, nativeItem));
	
				mapView.repaint();
				broadcastGameAndMap();
	    	}
		} else {
	    	LoggingManager.info(DM.class, "Item not taken because it no longer exists");
		}
    }

    public MapAccess buildDefaultMapAccess() {
		return buildDefaultMapAccess(Optional.empty());
    }

	/**
	 * The lookup resolves only maps that are currently open, plus the map view's repair object.
	 */
	public MapAccess buildDefaultMapAccess(final Optional<ShadowCaster> optShadows) {
		return new MapAccess((uin) -> {
			return DM.this._maps.accessOpenMap(uin);
		}, accessMapView().peekRepair());
	}

    /**
     * Event-thread only. Builds a default map access and delegates to the two-argument form.
     */
    public boolean isHiddenByFogOfWar(final GenericMapObject unit) {
		SwingSafe.throwIfNotEventThread();
	
		return isHiddenByFogOfWar(unit, buildDefaultMapAccess());
    }

	public boolean isHiddenByFogOfWar(final GenericMapObject unit, final MapAccess mapAccess) {
		final Long mapUIN = unit.getMapUIN();
		// A unit not on any map is never reported as hidden.
		if (null == mapUIN)
			return false;
	
		return FogOfWarUtil.doesFogOfWarCompleteCoverUnit(unit, mapUIN, mapAccess, accessMainView());
	}

	@Override
    protected void prepareForKeyEvent() {
		// Clears any creature left as the menu target before a key event is handled; skipped while
		// the menu does not exist yet.
		if (null != _creatureMenu) {
			_creatureMenu.assignTarget((AbstractCreatureInPlay) null);
		}
    }

    public void synchronizePlayerMapFocus() {
		// Without an open map only a message is shown and nothing is sent.
		if (accessMapView().hasMap()) {
			new SynchronizePlayerMapFocusTask(this);
		} else {
			displaySystemMessage("Open a map before synchronizing view.");
		}
    }

    @Override
    public void recognizeResourceRefresh() {
	
		// A null retainer list clears the whole image cache, unlike clearImageCache, which keeps
		// the retainers.
		accessRES().clearImageCache(null);
	
		// Every open gump that implements RecognizesResourceRefresh is told to refresh too.
		for (final TabletopGump gump : accessMenu().retrieveGumps(RecognizesResourceRefresh.class)) {
			((RecognizesResourceRefresh) gump).recognizeResourceRefresh();
		}
    }

    @Override
    public void addSpecialAbility(final long ctrUIN, final SpecialAbility ability) {
		final AbstractCreatureInPlay ctr = accessCreature(ctrUIN);
		if (null != ctr) {
	    	final CreatureTemplate_Abilities specials = ctr.getTemplate().getSpecialAbilities();
	    	try {
				specials.addAbility(ability);
				accessGameNative().notifyPopulationChanged();
				broadcastGame();
	    	} catch (final NameCollisionException nce) {
				demandDecision(DecisionVC_EditSpecialAbility.add(this, ctrUIN, ability, nce.getMessage()));
	    	}
		} else {
	    	LoggingManager.warn(DM.class, "createSpecialAbility called on unknown ctrUIN: " + ctrUIN);
		}
    }

    @Override
    public void deleteSpecialAbility(final long ctrUIN, final String name) {
		final AbstractCreatureInPlay ctr = accessCreature(ctrUIN);
	
		if (null != ctr) {
	    	final CreatureTemplate_Abilities specials = ctr.getTemplate().getSpecialAbilities();
	    	specials.deleteAbility(name);
	    	accessGameNative().notifyPopulationChanged();
	    	broadcastGame();
		} else {
	    	LoggingManager.warn(DM.class, "createSpecialAbility called on unknown ctrUIN: " + ctrUIN);
		}
    }

    @Override
    public void modifySpecialAbility(final long ctrUIN, final String fromName, final SpecialAbility ability) {
		final AbstractCreatureInPlay ctr = accessCreature(ctrUIN);
		if (null != ctr) {
	    	final CreatureTemplate_Abilities specials = ctr.getTemplate().getSpecialAbilities();
	    	try {
				specials.modifyAbility(fromName, ability);
				accessGameNative().notifyPopulationChanged();
				broadcastGame();
	    	} catch (final NameCollisionException nce) {
				// The ability is given back its original name before the editor reopens, so the
				// dialog edits the entry still stored under fromName.
				ability.setName(fromName);
				demandDecision(DecisionVC_EditSpecialAbility.edit(this, ctrUIN, ability, nce.getMessage()));
	    	}
		} else {
	    	LoggingManager.warn(DM.class, "modifySpecialAbility called on unknown ctrUIN: " + ctrUIN);
		}
    }

    @Override
    public void useSpecialAbility(final SpecialAbilityInProgress inProgress) {
		final DecisionVC_ApplyEffect vc = new DecisionVC_ApplyEffect(this, inProgress);
		demandDecision(vc);
    }

	@Override
	public void modifyMapMarker(final MapMarker.MarkerKey key, final MapMarker marker) throws UserVisibleException {
		MapMarkerControl.modifyMapMarker(this, key, marker);
	
		broadcastGameAndMap();
	}

	@Override
	public String[] accessCustomDefense() {
		return CustomDefenseMVC.access(this).accessNames();
	}

	public boolean showRolls() {
		return accessPreferences().accessBoolean("showRolls");
	}

	@Override
	public void recognizeRoll(final Dice dice) {
		addToGameLog(
			GameLogTokenFactory.buildDice(GameLogTokenFactory.buildJudge(accessUsername()), dice.roll(), showRolls()));
		playSoundOnGMandPCs((byte) 10);
	}

	@Override
	public FixedTabGumpSection[] defineLibrary() {
		@SuppressWarnings("rawtypes")
		final Console_Abstract[] consoles = { new Console_MapLibrary(this), new Console_CreatureLibrary(this),
				new Console_ItemLibrary(this), new Console_HandoutLibrary(this) };
	
		final String[] buttonNames = { "libraryMap", "libraryCreature", "libraryItem", "libraryHandout", "libraryFeature" };
	
		return FixedTabGump.buildSections(consoles, buttonNames);
	}

	@Override
	public Map<String, FixedTabGumpSection[]> defineTools() {
		// Game Tools
		this.fowConsole = new Console_FogOfWar(this);
		final Console_Abstract<?>[] consolesGame = { this.fowConsole, new Console_MapTemplate(this, getTemplateCommands()),
				new Console_MapMarker_Judge(this), new Console_Story(this), new Console_HyperlinkTrigger(this) };
	
		final String[] buttonNamesGame = { "gameToolFoW", "gameToolTemplate", "gameToolMarker", "gameToolStory", "libraryHandout" };
	
		// Draw Tools
		this.scaleConsole = new Console_ImageScaler(this);
		final Console_Abstract<?>[] consolesDraw = { this.scaleConsole, new Console_Draw(this),
			new Console_TilePainter(this), new Console_ColorPainter(this) };
	
		final String[] buttonNamesDraw = { "drawToolScale", "drawToolDraw", "drawToolTile", "drawToolPaint" };
	
		// LinkedHashMap keeps "Game Tools" ahead of "Draw Tools" in the order they are put.
		final Map<String, FixedTabGumpSection[]> tools = new LinkedHashMap<>();
	
		tools.put("Game Tools", FixedTabGump.buildSections(consolesGame, buttonNamesGame));
		tools.put("Draw Tools", FixedTabGump.buildSections(consolesDraw, buttonNamesDraw));
	
		return tools;
	}

	@Override
	public MapTemplateCommands_DM getTemplateCommands() {
		return new MapTemplateCommands_DM(this);
	}

	private Console_FogOfWar fowConsole;

	/**
	 * Returns null before the main menu exists; a console that is found is refreshed before being
	 * returned.
	 */
	public final Console_FogOfWar demandFogOfWarConsole() {
		final MainMenu menu = accessMenu();
		if (null == menu)
			return null;

		final Console_FogOfWar console = demandToolConsole(Console_FogOfWar.class);
		if (null != console) {
			console.refresh();
		}
		return console;
	}

	public final <C extends Console_Abstract> C demandLibraryConsole(final Class<C> clazz) {
		return demandSection(accessMenu().accessLibrary(), clazz);
	}

	private ActiveEffectsGump _gumpActiveEffects;

    @Override
    public AbstractTabletopGump[] defineAdditionalGumps() {
		_gumpActiveEffects = new ActiveEffectsGump(this);
		_dlc = new DownloadedContentGump(this);
		return new AbstractTabletopGump[] { _gumpActiveEffects, _dlc };
    }

    public DownloadedContentGump accessMyContent() {
		return _dlc;
    }

    @Override
    public Console_Abstract buildOptionsConsole() {
		return new Console_DMOptions(this);
    }

    @Override
    public Console_CreatureTemplate buildContentForCreatureGump(final GenericCreatureModel ctr) {
		try {
	    	return new Console_CreatureTemplate_GM(this, ctr);
		} catch (final ClassNotFoundException | IllegalAccessException | InstantiationException e) {
	    	e.printStackTrace();
	    	return null;
		}
    }

    /**
     * Rebuilds the console's view when it is no longer valid, so callers always get a built view.
     */
    public Console_FogOfWar peekFowConsole() {
		if (!fowConsole.isViewValid()) {
	    	fowConsole.buildView();
		}
		return fowConsole;
    }

    private Console_ImageScaler scaleConsole;

    public Console_ImageScaler peekScaleConsole() {
		if (!scaleConsole.isViewValid()) {
	    	scaleConsole.buildView();
		}
		return scaleConsole;
    }

    @Override
    public JComponent[] buildAdditionalTopNorthControls() {
		final ToggleFogOfWarArea areaFoW = new ToggleFogOfWarArea(this);
		final ToggleScaleArea areaScale = new ToggleScaleArea(this);
		
		// add them to same mutex group
		final RelaxedButtonGroup group = new RelaxedButtonGroup();
		areaFoW.add(group);
		areaScale.add(group);
	
		return new JComponent[] { accessBroadcast(), areaFoW, areaScale, new CombatToggleArea(this),
				new ToggleRollVisibilityArea(this) };
    }

    /**
     * Synchronized lazy creation, so concurrent callers share a single BroadcastArea.
     */
    public synchronized BroadcastArea accessBroadcast() {
		if (null == _areaBroadcast) {
	    	_areaBroadcast = new BroadcastArea(this);
		}
		return _areaBroadcast;
    }

    @Override
    public boolean accessCountDiagonalAsExtra() {
		return accessPreferences().accessBoolean("countExtra");
    }

    @Override
    public void assignCountDiagonalAsExtra(final boolean countExtra) {
		accessPreferences().assignBoolean("countExtra", countExtra);
		savePreferences();
    }

    @Override
    public String accessUnits() {
		return accessPreferences().accessUnits().accessMode();
    }

    @Override
    public void assignUnits(final String units) {
		accessPreferences().accessUnits().assignMode(units);
		accessMapView().refresh();
		savePreferences();
    }

    /**
     * Needs defineAdditionalGumps to have run, since it refreshes the active-effects gump.
     */
    public void updateDueToTimeChange() {
		accessMenu().updateCreatureConsoles();
		_gumpActiveEffects.refresh();
    }

    @Override
    protected EnhancedGameLogInputPanel.Controller buildGameLogInputController() {
		return new DMGameLogInputController(this);
    }

    @Override
    public void addRESImageUpdateListener(final RESImageUpdateListener listener) {
		// No-op at this time
    }

    @Override
    public void removeRESImageUpdateListener(final RESImageUpdateListener listener) {
		// No-op at this time
    }

    public final CreatureInPlay accessCreatureNative(final Long UIN) {
		return (CreatureInPlay) accessCreature(UIN);
    }

    @Override
    public RosterGump.Control[] buildRosterControls() {
		return new RosterGump.Control[] { new DMRosterInitControl(this), new DMRosterStandbyControl(this) };
    }

	/**
	 * Resets image IDs for every creature in the game and every open map; each failure is logged
	 * and skipped so the rest still get processed.
	 */
	public void resetMissingImageIDs() {
		final GameModel game = accessGameNative();
	
		for (final AbstractCreatureInPlay mini : game.getAllCreatures()) {
	    	try {
				DMImageProvider.resetMissingImageIDs(_res, mini);
	    	} catch (final Exception e) {
				LoggingManager.warn(DM.class, "Failed to resetMissingImageIDs for " + mini, e);
	    	}
		}
	
		for (final DMMapModel map : _maps.accessOpenMaps()) {
	    	try {
				DMImageProvider.resetMissingImageIDs(_res, map);
	    	} catch (final Exception e) {
				LoggingManager.warn(DM.class, "Failed to resetMissingImageIDs for " + map, e);
	    	}
		}
    }

    @Override
    public File getFixedPrefParentFolder() {
		return new File("judge");
    }

    public HandoutMemory accessHandoutMemory() {
		return _handoutMemory;
    }

    @Override
    public void rotateCreatures(final AbstractCreatureInPlay[] creatures, final int delta) {
		for (int i = 0; i < creatures.length; i++) {
	    	((CreatureInPlay) creatures[i]).getTemplate().rotate(delta);
		}
		accessMapView().refresh();
    }

    @Override
    public void setCreatureRotation(final AbstractCreatureInPlay[] creatures, final int facing) {
		for (int i = 0; i < creatures.length; i++) {
	    	((CreatureInPlay) creatures[i]).getTemplate().setFacing(facing);
		}
		accessMapView().refresh();
    }

    @Override
    public boolean isRotateArrow() {
		return accessPreferences().accessBoolean("showRotatedArrow");
    }

    @Override
    public boolean isRotatePic() {
		return accessPreferences().accessBoolean("showRotatedPic");
    }

    @Override
    public boolean isRotateInverted() {
		return accessPreferences().accessBoolean("invertedRotate");
    }

    @Override
    public boolean isDamageRevealedInRoster() {
    	final Object mode = accessPreferences().accessObject("damageReveal");
		return !"None".equals(mode);
    }

    @Override
    public File getRESLocation() {
    	return accessCampaignConcrete().getRES();
	}

    @Override
    public String getDLCKey() {
    	final String judgeDecryptKey = _res.findClientKey(accessUsername());
    	if (null == judgeDecryptKey) {
    		LoggingManager.warn(DM.class, "GM does not have DLC key");
    	}
    	return judgeDecryptKey;
    }

    @Override
    public CryptPacket getCryptPacket() {
    	final CryptPacket packet = _res.findCryptPacket(accessUsername());
    	if (null == packet) {
    		LoggingManager.warn(DM.class, "GM does not have CryptPacket");
    	}
		return packet;
	}

    @Override
    public void clearImageCache() {
    	_res.clearImageCache(buildRetainers());
    }

    @Override
    protected boolean allowExit() {
		if (_liveCoupling.isAcquired()) {
			D20LF.Dlg.showInfo(accessAppBlockerView(),
	    		"D20PRO is currently connected to the Live Server. Please wait for the operation to complete and try again.");
			return false;
		}
	
		if (ProductPublisherWRP.isCurrentlyShowing()) {
			D20LF.Dlg.showInfo(accessAppBlockerView(),
	    		"You must close the Product Publishing before exiting D20PRO.");
			ProductPublisherWRP.demand(this);
			return false;
		}
	
		return true;
    }

    /**
     * Sends only to a connected client with that exact username; unknown names and transport
     * failures are logged.
     */
    public void sendDiscreetMessage(final String username, final String txt) {
		final ClientKey key = accessClientKey(username);
		if (key != null) {
	    	try {
				final PCStubOnDM stub = (PCStubOnDM) accessTransport().accessStubForClient(key);
				stub.discreteMessage(txt);
	    	} catch (final TransportException te) {
				LoggingManager.warn(DM.class, "Failed to discreteMessage", te);
	    	}
		} else {
	    	LoggingManager.warn(DM.class, "There is no Player found named: " + username);
		}
    }

    /**
     * Both instruments are supplied from outside through the poke methods; the deferred UI wiring
     * in init_PostContent reads them.
     */
    private MapInstrument_FogOfWar _fowInstrument;
    private MapInstrument_ImageScaler _scaleInstrument;

    public MapInstrument_FogOfWar peekFowInstrument() {
    	return _fowInstrument;
	}

    public void pokeFowInstrument(final MapInstrument_FogOfWar fowInstrument) {
    	_fowInstrument = fowInstrument;
	}

    public MapInstrument_ImageScaler peekScaleInstrument() {
    	return _scaleInstrument;
	}

    public void pokeScaleInstrument(final MapInstrument_ImageScaler scaleInstrument) {
    	_scaleInstrument = scaleInstrument;
	}

    @Override
    protected MainMenu.Extensions buildMainMenuExt() {
		return new MainMenu.Extensions() {
	    	@Override
	    	public JComponent buildContent_AgainstMainButton() {
				final JButton buttonSave = LAF.Button.png("save", new SaveMapAction(DM.this));
				final JButton buttonProp = LAF.Button.png("properties", new EditMapPropertiesAction(DM.this));
				// Both buttons start disabled and follow the map listener: any non-null map
				// enables them and a null map disables them again.
				buttonSave.setEnabled(false);
				buttonProp.setEnabled(false);
	
				JComponent area = LAF.Area.clear(new VerticalFlowLayout(0, 0, 4));
				area.setBorder(D20LF.Brdr.padded(4));
				area.add(buttonSave);
				area.add(buttonProp);
	
				_maps.addListener(new DMManyMapView.MapListener() {
		    		@Override
		    		public void mapUpdated(final DMMapModel map) {
						boolean hasMap = null != map;
						buttonSave.setEnabled(hasMap);
						buttonProp.setEnabled(hasMap);
		    		}
				});
	
				area = LAF.Area.Floating.vertical(LAF.Area.Hugging.right(area));
				return area;
	    	}
		};
    }

    @Override
    protected void addPluginsToLifecycle(final PluginLifecycle plugins) {
		try {
	    	final ArrayList<StoredPluginReference> storedPlugins = peekStoredPlugins();
	    	for (final StoredPluginReference ref : storedPlugins) {
				LoggingManager.info(DM.class, "Adding plugin: " + ref);
				try {
		    		final String byteKey = ref.peekByteKey();
		    		final byte[] data = ref.peekRawBytes(null);
		    		peekPlugins().add(byteKey, data, accessAppBlockerView());
				} catch (final Exception e) {
		    		LoggingManager.severe(DM.class, "Failed to load plugin", e);
				}
	    	}
		} catch (final UserVisibleException uve) {
	    	D20LF.Dlg.showError(accessFrame(), uve);
		}
    }

    public String peekLicenseHolder() {
    	return accessRES().getServerOwner();
    }

    @Override
    public void recognizeCreatureTemplateChange(final CreatureTemplateChange<?> change) {
		final long uin = change.getTargetUIN();
		final GenericCreatureModel ctr = _game.accessCreatureByUIN(uin);
		if (null != ctr) {
	    	change.apply(ctr.getTemplate());
	    	
			accessFeatureBehaviorLibrary().syncCreatureWithLibrary(ctr.getTemplate());
	    	
	    	accessChannels().sendCreature((CreatureInPlay) ctr);
	    	_game.notifyPopulationChanged();
	    	accessMapView().refresh();
		} else {
	    	LoggingManager.severe(DM.class, "Creature not present: " + uin);
		}
    }

    @Override
    public SRDServices peekSRDServices() {
    	return new SRDServices_DM(this);
    }

	@Override
	public void triggerRemoteHyperlink(final D20Hyperlink link) {
		accessChannels().triggerHyperlink(link, null);
	}
	
	public LiveCoupling peekLive() {
		return this._liveCoupling;
	}
	
	@Override
    public Optional<Short> assimilateImage(final String name, final File file, final String category
    	, final String path, final boolean requireSquare) throws UserVisibleException {
		return new ImageAssimilator(this).assimilateImage(name, file, category, path, requireSquare);
	}
	
}
