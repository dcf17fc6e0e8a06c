/*
 * Hosts the game master side of the tabletop: it extends the shared application base with the GM's
 * game model, resource server, stored-object libraries and the transport server that player
 * clients connect to. Start-up runs in a fixed order: init_PreContent opens resources and stored
 * objects, recovers or loads the game model and creates the feature services, and init_PostContent
 * then starts the network server and defers UI wiring to the Swing event thread. At runtime, dice,
 * skill, attack and initiative events become game log entries, which are written on a background
 * pool and sent to players through the channel multicaster. The game model, map views, channels,
 * transport and resource server are shared fields that nearly every method reads. Shutdown stops
 * the transport and auto-saver, saves the game and handouts, and removes the lifecycle marker that
 * signals a clean exit.
 */
package com.calsatro.d20.dm;

import com.calsatro.d20.common.target.MobSelectionModel;
import com.ralvavia.common.hyperlink.Console_HyperlinkTrigger;
import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.plugin.api.ImageImportService;
import com.ralvavia.plugin.api.srd.SRDServices;
import com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.Console_CreatureClassTemplateLibrary;
import com.ralvavia.temp_extraction.feature.library.ui.fx.feature.Console_FeatureLibrary;
import com.ralvavia.temp_extraction.feature.library.ui.fx.feature.Console_SpellFeatureLibrary;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.Console_TemplateLibrary;
import com.ralvavia.temp_extraction.feature.library.ui.fx.script.Console_ScriptLibrary;
import com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.Console_ItemsLibrary;
import com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.Console_TraitLibrary;
import com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.merge.FeatureTriggerMergeWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.StoredFeatureBehaviorReference;
import com.ralvavia.temp_extraction.plugin.feature.model.creatureclasstemplate.StoredCreatureClassTemplateReference;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.StoredPoolReference;
import com.ralvavia.temp_extraction.plugin.feature.model.script.StoredScriptReference;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.StoredFeatureTriggerReference;
import com.ralvavia.temp_extraction.plugin.feature.service.common.sync.CommonDataSyncManager_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.effect.manager.AppliedFeatureBehaviorManager_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate.CreatureClassTemplateLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.FeatureBehaviorLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.feature.LibraryCommonDataBuilder;
import com.ralvavia.temp_extraction.plugin.feature.service.library.pool.PoolLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.script.ScriptLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.trigger.FeatureTriggerLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.manager.FeatureBehaviorManager_DM;
import com.evrenix.common.FileCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.borland.jbcl.layout.VerticalFlowLayout;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.GameTimeView;
import com.calsatro.d20.common.Rules;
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
import com.calsatro.d20.common.creature.action.DeclaredCreatureAction;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.creature.skill.DeclaredCreatureSkill;
import com.calsatro.d20.common.creature.skill.ResolvedCreatureSkill;
import com.calsatro.d20.common.creature.skill.SkillOptionsMemory;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.SavingThrowRollListener;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.dice.TouchAttackListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GameModelListener;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.lf.RelaxedButtonGroup;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.library.FixedTabGumpSection;
import com.calsatro.d20.common.live.LiveCreds;
import com.calsatro.d20.common.live.LivePanel_Splash;
import com.calsatro.d20.common.live.LiveTask_DownloadLicense;
import com.calsatro.d20.common.live.lobby.GameLobbySession;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.map.animation.MapAnimation_FindCreature;
import com.calsatro.d20.common.options.BasicPreferenceToggleAction;
import com.calsatro.d20.common.options.D20OptionsControlPanel;
import com.calsatro.d20.common.plugin.PluginLifecycle;
import com.calsatro.d20.common.plugin.StoredPluginReference;
import com.calsatro.d20.common.rules.AdditionalRules;
import com.calsatro.d20.common.rules.DeathConditionRule;
import com.calsatro.d20.common.transport.DMRemote;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.common.util.XMLUtil;
import com.calsatro.d20.dm.actioncard.ResolveAttackCard;
import com.calsatro.d20.dm.actioncard.ResolveSkillCard;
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
import com.calsatro.d20.dm.game.event.SendGameAndMapTask;
import com.calsatro.d20.dm.game.event.SendGameTask;
import com.calsatro.d20.dm.game.event.SendMapTask;
import com.calsatro.d20.dm.gamelog.DMGameLogInputController;
import com.calsatro.d20.dm.handout.HandoutMemory;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.init.DMRosterInitControl;
import com.calsatro.d20.dm.init.DMRosterStandbyControl;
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
import com.calsatro.d20.dm.map.menu.MapMenu_DM;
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
import com.calsatro.d20.dm.transport.channel.ChannelBox;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.d20.dm.transport.channel.ChannelBoxUnavailableException;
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
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.transport.server.TransportServer;
import com.calsatro.transport.server.TransportServerImpl;
import com.calsatro.util.CryptPacket;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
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
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class DM extends AbstractApp<D20PreferencesModel_DM> implements RecognizesResourceRefresh, ImageImportService {
	/**
	 * Relative root of the GM's data; getPath hands it to the base class and
	 * sanityCheckClassesFile builds the classes file path from it.
	 */
	public static final String PATH = "dm/";

	public static int MASK_ALL = 0;
	public static int MASK_FOW = -1;
	public static int MASK_NONE = Integer.MAX_VALUE;

	private static final Logger lg = Logger.getLogger(DM.class);

	/**
	 * Read by isGameSession, which reports a game session only when this is non-null, and by
	 * getChannel.
	 */
	private String _gameChannel = null;
	private TransportServer _transport;
	/**
	 * Receives calls arriving from player clients; it is handed to the transport server when that
	 * server is built in init_PreContent.
	 */
	private DMRemote _bridgeFromPC;
	/**
	 * Created in init_PreContent_RES. getDLCKey, getCryptPacket, accessGameFile and
	 * updateDecryptKey dereference it, so none of them may run before that step.
	 */
	private RESServerImpl _res;

	private ImageProvider _imgProvider;

	/**
	 * Created at the start of init_PostContent; any broadcast, sound or sendCreature call made
	 * before then would dereference null.
	 */
	private ChannelBoxMulticaster _channels;
	/**
	 * Built in buildContent_Maps, which must run before buildContent_MainMenu returns it and
	 * before init_PostContent applies map memory.
	 */
	DMManyMapView _maps;
	/**
	 * Replaced wholesale by attemptToRecover or loadGame; each replacement needs initGameListeners
	 * so changes are broadcast again.
	 */
	private GameModel _game;
	private ItemCatalogModel _items;
	/**
	 * The same instance is passed to the transport server and later linked to the
	 * MasterConnectionListener, so both sides of authentication share its state.
	 */
	private final DMAuthenticator _authenticator;

	/**
	 * Created first in init_PreContent and registered as a round listener only after the game
	 * model exists.
	 */
	private Time _time;

	private FeatureBehaviorLibraryService_DM featureBehaviorLibraryHolder;

	/**
	 * Must be set through assignServerPort before init_PostContent, which starts the server on it;
	 * an unset port stays 0.
	 */
	private int _port;
	private StoredObjectManager _storedObjManager;

	private D20OptionsControlPanel_DM _options;
	private JudgeMenu_Creature_Main _creatureMenu;

	private BroadcastArea _areaBroadcast, _areaBroadcastAndCenter;

	private HandoutMemory _handoutMemory;

	/**
	 * Once set it also lets validateLicenseContent finish without a verified product; nothing in
	 * this class clears it.
	 */
	private boolean _preventPlayers;


	private final LiveCoupling _liveCoupling;
	/**
	 * Started in init_PostContent only when the lifecycle marker exists and the autoSave
	 * preference is on; stopped in shutdown before the final save.
	 */
	private final AutoSaver _autoSaver;

	private JudgeFolderManager judgeFolderManager;

	private JToggleButton togglePause;

	// logged in GM
	private AbstractCreatureInPlay _dmCreature;

	/**
	 * Builds a four-thread pool named "DM" and the GM's own creature before any content is
	 * initialized, since both are needed by later start-up steps.
	 */
	public DM(){
		super("GM");
		threadExecutor = Rules.getInstance().getFixedThreadPool("DM", 4, new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				// Each thread is named "DM" plus the current epoch milliseconds, so threads
				// created within the same millisecond share a name, e.g. two started at
				// 1700000000000 are both "DM1700000000000".
				Instant instant = Instant.now();
				long eventID = instant.toEpochMilli(); 
				return new Thread(r, "DM"+ eventID );
			}
		});
		judgeFolderManager = new JudgeFolderManager();
		_authenticator = new DMAuthenticator();

		_liveCoupling = new LiveCoupling( this );

		_autoSaver = new AutoSaver( this );

		// The GM is represented by a creature with UIN 0 and name "GM" built from an empty
		// template; setDMCreature can replace it.
		_dmCreature = new CreatureInPlay(new CreatureTemplate());
		_dmCreature.setUIN(0L);
		_dmCreature.getTemplate().setName("GM");
	}

	public AbstractCreatureInPlay accessDMCreature() {
		return _dmCreature;
	}

	public void setDMCreature(AbstractCreatureInPlay creature) {
		_dmCreature = creature;
	}
	
	public void initializeDMCreature(){
	}

	/**
	 * initialize gamemodel listeners in one place
	 */
	public void initGameListeners() {
		// Must be called after every assignment of _game. Calling it twice on the same model adds
		// a second listener, and every change would then broadcast the game twice.
		_game.addGameModelListener(new SendGameModelChangedListener());
	}

	/**
	 * default game listeners for judge client
	 * only sends broadcasts for now
	 */
	public class SendGameModelChangedListener implements GameModelListener {

		/**
		 * Each of the three model callbacks triggers a full broadcastGame, so population,
		 * active-list and initiative-mode changes all reach connected players.
		 */
		@Override
		public void populationChanged(AbstractGameModel game) {
			broadcastGame();
		}

		@Override
		public void activesChanged(AbstractGameModel game) {
			broadcastGame();
		}

		@Override
		public void initModeChanged(AbstractGameModel game) {
			broadcastGame();
		}
	}

	/**
	 * A one-way switch; besides its name, it changes license validation, which no longer throws on
	 * an unverified product.
	 */
	public void preventPlayerConnections(){
		_preventPlayers = true;
	}

	public boolean arePlayerConnectionsPrevented(){
		return _preventPlayers;
	}
	
	@Override
	public String accessRole(){
		return "GM";
	}

	//============================================================================================================
	private JToggleButton[] _customCommonTopRightControls;
	/**
	 * Created in the constructor; recognizeDemand rebuilds it with the same settings if it is ever
	 * null.
	 */
	private ExecutorService threadExecutor;
	/**
	 * Shared between broadcastGame, which checks and sets it, and startBroadcastTimer, whose
	 * background thread resets it after a one-second sleep.
	 */
	private boolean _broadcasting = false;
	private long _actionTimer = 0L;
	private long _actionDelay = 2000L;

	/**
	 * Returns whatever setCustomCommonTopRightControls stored, which is null until that setter is
	 * called.
	 */
	public JToggleButton[] getCustomCommonTopRightControls(){
		if (this._customCommonTopRightControls != null) {
			return _customCommonTopRightControls;
		} else {
			return null;
		}
	}

	public void setCustomCommonTopRightControls(JToggleButton[] buttons) {
		_customCommonTopRightControls = buttons;
	}
	
	//============================================================================================================

	@Override
	public HandoutData provideHandoutData(HandoutIdentifier handoutId) throws	UserVisibleException {
		// Linear scan by id over all stored handouts; because accessStoredHandouts throws on the
		// event thread, this lookup cannot be made from Swing callbacks.
		for( StoredHandoutReference reference : accessStoredHandouts() )
			if( reference.accessID() == handoutId.getID() )
				return new HandoutData( reference.accessTemplate() );

		throw new UserVisibleException( "Handout not found: " + handoutId );
	}

	public StoredHandoutReference provideHandoutDataByName(String handoutName) throws	UserVisibleException {
		// Matches names case-insensitively and returns the first hit, so "Map" and "map" resolve
		// to whichever reference is listed first.
		for( StoredHandoutReference reference : accessStoredHandouts() )
			if( reference.getName().equalsIgnoreCase( handoutName ) )
				return reference;

		throw new UserVisibleException( "Handout not found: " + handoutName );
	}
	
	//============================================================================================================

	public static String resolveUsername( ConnectionToClient.ClientKey clientKey ){
		// Assumes every client ID is a LogonID; any other ID type would fail the cast with a
		// ClassCastException.
		return ((LogonID)clientKey.getClientID()).getUsername();
	}

	/**
	 * Returns the usernames of all connected clients, without duplicates and sorted alphabetically.
	 *
	 * @return sorted list of distinct usernames
	 */
	public List<String> resolveAllPlayerUsernames() {
		// Collects one name per client key and drops repeats with a list scan, e.g. keys for
		// "carol", "al", "carol" yield ["al", "carol"] after sorting.
		List<?> keys = _transport.getClientKeys();
		ArrayList<String> usernames = new ArrayList<>(keys.size());
		for (Object key : keys) {
			String name = resolveUsername(
					(ConnectionToClient.ClientKey) key);
			if (!usernames.contains(name))
				usernames.add(name);
		}
		Collections.sort(usernames);
		return usernames;
	}

	@Override
	public FeatureBehaviorLibraryService_DM accessFeatureBehaviorLibrary() {
		// The remaining library and manager accessors cast base-class fields to their GM subtypes;
		// they return null before init_PreContent assigns those fields.
		return this.featureBehaviorLibraryHolder;
	}

	@Override
	public FeatureBehaviorManager_DM accessFeatureBehaviorManager() {
		// The cast holds because init_PreContent assigns a FeatureBehaviorManager_DM to this base
		// field; any other assignment would fail here.
		return (FeatureBehaviorManager_DM) this.abstractFeatureBehaviorManager;
	}

	@Override
	public PoolLibraryService_DM accessPoolLibrary() {
		return (PoolLibraryService_DM) this.poolLibraryHolder;
	}

	@Override
	public ScriptLibraryService_DM accessScriptLibrary() {
		return (ScriptLibraryService_DM) this.scriptLibraryService;
	}

	@Override
	public CreatureClassTemplateLibraryService_DM accessCreatureClassTemplateLibrary(){
		return (CreatureClassTemplateLibraryService_DM) this.creatureClassTemplateLibraryHolder;
	}

	@Override
	public FeatureTriggerLibraryService_DM accessFeatureTriggerLibrary() {
		return (FeatureTriggerLibraryService_DM) this.triggerLibraryHolder;
	}

	@Override
	public CommonDataSyncManager_DM accessCommonDataSyncManager() {
		return (CommonDataSyncManager_DM) this.commonDataSyncManager;
	}

	@Override
	public AppliedFeatureBehaviorManager_DM accessAppliedFeatureBehaviorManager() {
		// Same pattern: the base field receives an AppliedFeatureBehaviorManager_DM in
		// init_PreContent, and advanceInitiative also calls it directly through the base type.
		return (AppliedFeatureBehaviorManager_DM) appliedFeatureEffectManager;
	}

	@Override
	public final String getPath(){
		return PATH;
	}

	@Override
	protected final void validateLicenseContent() throws InitializationException {

		// Stays false unless the license's PRODUCT entry passes the verifier checks and names an
		// accepted product.
		boolean productVerified = false;

		LicenseVerifier licenceVerifier = LicenseVerifier.getInstance();

		// The verifier entry is read only when its truth flag agrees with the key-length test, and
		// its value only when the flag agrees with the value-length test; otherwise verification
		// fails.
		LicenseVerifier.KeyValueVerification verifier = licenceVerifier.verify("PRODUCT");

		if( verifier.truth == (verifier.key.length() % 2 == 0) ) {

			licenceVerifier.verify(verifier);

			if (verifier.value != null && verifier.truth == (verifier.value.length() % 3 != 0)) {

				String product = verifier.value;

				// Full product values are accepted outright; trial values need the extra
				// system-property checks in the branch below.
				if (product.equals("d20Pro_Full") || product.equals("D20_DM") || product.equals("D20_DM_AND_PC"))
					productVerified = true;

				else if (product.equals("d20Pro_Trial") || product.equals("D20_DM_AND_PC_TRIAL")) {

					String handShake = System.getProperty("TrialSuccessTS");
					System.getProperty("TrialSuccessTS2");
					String handShake3 = System.getProperty("TrialSuccessTS3");

					boolean t = Boolean.valueOf(handShake3);
					// A missing or non-numeric property makes Long.parseLong throw a
					// NumberFormatException, which leaves this method as an unchecked exception
					// rather than an InitializationException.
					long tts = Long.parseLong(handShake);

					if (!((t && tts % 4 == 0) ||
							!t && Math.abs(tts % 4) > 0))
						throw new InitializationException("Trial license could not be verified.");
					productVerified = true;
				}
			}
		}

		// An unverified product is fatal only while player connections are allowed; after
		// preventPlayerConnections, start-up continues.
		if( !productVerified && !_preventPlayers)
			throw new InitializationException("Invalid PRODUCT specified in license file.");
	}



	private void init_PreContent_RES_Manual() throws IOException, UnknownEntityException {
		// Reserved names supplied by the campaign bootstrap are registered as the manually
		// specified category, which accessGameFile(short) later reads from.
		HashMap<String, Short> specifiedIDs = CampaignBootstrap_DM.defineResReservedNamesCategory();
		_res.initializeManuallySpecifiedCategory(specifiedIDs);
	}

	private void init_PreContent_RES() throws InitializationException{

		// Runs before the resource server is created, so the server sees the corrected classes
		// file.
		sanityCheckClassesFile();

		try{

			// Widens the image filter so encoded file names are accepted as well as the names the
			// base image filter allows.
			class RESImageFilenameFilter extends D20LF.ImageFilenameFilter{

				@Override
				public boolean accept(File dir, String name) {
					if (CryptUtil.isEncoded(name))
						return true;
					return super.accept(dir, name);
				}
			};

			// Any failure while building the server, registering the manual category or applying
			// the image shaper is rethrown as one InitializationException.
			_res = new RESServerImpl(accessCampaign().getRES(),(short)512 ,true ,new RESImageFilenameFilter(), accessUsername(), resolveDecryptKey() );
			init_PreContent_RES_Manual();
			_res.pokeImageShaper( accessPreferences().peekImageShaper() );
		}catch( Exception e ){
			throw new InitializationException("Failed to initialize RES", e );
		}
	}

	private void sanityCheckClassesFile(){
		// Rewrites the one misspelled class name in place, e.g. "CreatureClass=Sorceror" becomes
		// "CreatureClass=Sorcerer"; the file is written back only when at least one line changed.
		File file = new File( PATH + "res/ManuallySpecified/classes.txt" );

		String[] lines = null;
		boolean changed = false;

		try{
			lines = FileCommon.readLinesFromFile( file, '\uffff' );
			// Walks the lines from last to first; the order does not matter because each line is
			// rewritten independently.
			for( int i=lines.length; i-->0; ){
				String header = "CreatureClass=";
				String result = lines[i].replaceAll( header + "Sorceror", header+"Sorcerer" );
				if( !lines[i].equals( result ) ){
					LoggingManager.info( DM.class, "Fixed Sorcerer typo in: " + lines[i] );
					changed = true;
					lines[i] = result;
				}
			}
		}catch( IOException ioe ){
			LoggingManager.warn( DM.class, "Failed to read lines from: " + file.getAbsolutePath() );
		}

		// A failed read leaves lines null and changed false, so nothing is written; a write
		// failure is only logged.
		if( changed && null != lines )
			try{
				FileLibrary.writeLinesToFile( lines, file );
			}catch( IOException ioe ){
				LoggingManager.warn( DM.class, "Failed to write lines to: " + file.getAbsolutePath() );
			}
	}

	private void handleStoredObjectUpgrade( File storedObjDir, String currentVersion, String storedVersion ) throws Exception {
		// Runs the handout upgrade and then the item upgrade; the new version is committed only
		// after both return, so an exception from either leaves the old version and the upgrade is
		// tried again on the next start.
		boolean upgradeSuccessful = false;

		CampaignBootstrap_DM campaign = accessCampaignConcrete();

		UpgradeLegacyHandoutsLogic.process( campaign );

		UpgradeLegacyItemsLogic.process(campaign);

		upgradeSuccessful = true;

		if( upgradeSuccessful ){
			StoredObjectManager.commitUpgradedVersion(storedObjDir, currentVersion);
		}
	}

	public final CampaignBootstrap_DM accessCampaignConcrete(){
		return ( CampaignBootstrap_DM ) accessCampaign();
	}

	private void init_PreContent_StoredObjects( BlockerView blocker )throws InitializationException{
		try{
			// Order matters: the stored version is checked and upgraded before the manager is
			// initialized with the current version, since init would otherwise treat the old data
			// as current.
			File storedObjDir = accessCampaignConcrete().getStored();

			String currentVersion = D20.VERSION;
			String storedVersion = StoredObjectManager.detectVersionOnFileSystem(storedObjDir);
			// A null stored version means nothing was recorded yet, so no upgrade runs and the
			// manager starts fresh.
			if( null != storedVersion && !storedVersion.equals(currentVersion) ){
				handleStoredObjectUpgrade( storedObjDir, currentVersion, storedVersion );
			}

			_storedObjManager = StoredObjectManager.init( storedObjDir, currentVersion, accessDLCKey( blocker ) );
		}catch( Exception e ){
			throw new InitializationException("Unable to initialize the Stored Object sub-system.", e );
		}
	}

	private String accessDLCKey( BlockerView blocker ){
		// Loops until the resource server has a key: asks for the password, downloads the key
		// file, reloads the decrypt key and checks again.
		String key = getDLCKey();

		while( null == key ){
			try{
				String pw = LiveCreds.obtainPassword(
						"Your Marketplace access key is missing. Please log in with your D20PRO password: ",
						blocker
				);
				LiveTask_DownloadLicense.connectToWriteDLCKeyFile( this, pw, blocker );
				updateDecryptKey();

				key = getDLCKey();
			}catch( UserCancelledException uce ){
				D20LF.Dlg.showInfo( blocker, "If you have never downloaded Marketplace content you may safely ignore this message." +
						"\n\nIf you have downloaded from the Marketplace and any of your images show as lock icons, please connect to the Internet, restart D20PRO, and supply your password." );
				return null;
			}catch( Exception e ){
				D20LF.Dlg.showError( blocker, "Failed to access Marketplace", e );
			}

			// The cached password is cleared after every attempt so the next pass prompts afresh.
			LiveCreds.clearPassword();
		}

		return key;
	}

	public DMAuthenticator accessAuthenticator() {
		return _authenticator;
	}


	@Override
	protected final void init_PreContent( BlockerView blocker ) throws InitializationException, Exception{
		// Start-up order: time, resources, stored objects, game category, rules, handouts,
		// transport object, game model, then the feature services, which are created only after a
		// game model exists.
		super.init_PreContent( blocker );

		_time = new Time(this);
		init_PreContent_RES();
		init_PreContent_StoredObjects(blocker);

		try{
			init_GameCategory( blocker );
		} catch ( Exception e ){
			// Only the message of the original exception is carried into the
			// InitializationException.
			throw new InitializationException(e.getMessage());
		}

		init_AdditionalRules();

		_handoutMemory = HandoutMemory.read(this);

		this._bridgeFromPC = new BridgeFromPC( this );
		// The transport server is built here but not started; init_PostContent starts it once
		// channels and the connection listener are attached.
		this._transport = new TransportServerImpl( _authenticator, _bridgeFromPC, PCStubOnDM.class );
		this._imgProvider = new DMImageProvider( _res );

		// A recovered game replaces the normal load, and it skips the LibraryCommonDataBuilder
		// construction, sanityCheck and JPG repair that loadGame performs.
		boolean recovered = attemptToRecover( blocker );
		if( !recovered )
			loadGame( blocker );

		commonDataSyncManager = new CommonDataSyncManager_DM(this);

		featureBehaviorLibraryHolder = new FeatureBehaviorLibraryService_DM(this);

		poolLibraryHolder = new PoolLibraryService_DM(this);

		scriptLibraryService = new ScriptLibraryService_DM(this);

		triggerLibraryHolder = new FeatureTriggerLibraryService_DM(this);

		abstractFeatureBehaviorManager = new FeatureBehaviorManager_DM(this);

		appliedFeatureEffectManager = new AppliedFeatureBehaviorManager_DM(this);

		creatureClassTemplateLibraryHolder = new CreatureClassTemplateLibraryService_DM(this);

		// The session's private key is kept in the preferences so later starts reuse it; on the
		// first start the generated key is stored and saved immediately.
		String key = (String) accessPreferences().accessObject("sessionKey");
		if( key != null && !key.isEmpty() ){
			getGameSession().setPrivKey(key);
		}else{
			accessPreferences().assignObject("sessionKey", getGameSession().getPrivKey());
			savePreferences();
		}
		accessCommonDataSyncManager().update();

		// The applied-effect manager is attached to the model before its listeners, so effect
		// changes seen by EffectInPlayMonitor already have a manager.
		_game.setAppliedFeatureEffectManager(accessAppliedFeatureBehaviorManager());
		_game.addEffectChangedListener(new EffectInPlayMonitor(this));
		loadItems();
		// Round listeners are added in this order, time before applied effects, so each new round
		// reaches the game clock first.
		_game.addGameRoundListener(this._time);

		_game.addGameRoundListener(appliedFeatureEffectManager);

		_game.setSessionKey(getGameSession().getPrivKey());

		initializeCreatureMenu();

		try{
			// The lifecycle marker is created only at the end of a successful start; if it is
			// still present at the next start alongside an autosave file, attemptToRecover offers
			// recovery.
			accessCampaignConcrete().getAutoSaveLifecycleMarker().createNewFile();
		}catch( IOException ioe ){
			LoggingManager.warn( DM.class, "Failed to create lifecycle marker" );
		}
	}

	public boolean isGameSession(){
		return _gameChannel != null;
	}

	public void loadManuallySpecifiedFiles() {

		// Runs on the JavaFX thread; constructing the merge window is all the call does.
		JFXThread.runSafe(()->{
			new FeatureTriggerMergeWindow(this);
		});
	}

	public void updateDecryptKey(){
		// Re-reads the key from the license and key file and stores it on the resource server
		// under the GM's username, which getDLCKey reads back.
		CryptPacket packet = resolveDecryptKey();
		_res.putClientKey( accessUsername(), packet );
	}

	private CryptPacket resolveDecryptKey(){
		// Never throws: a missing USERNAME yields a packet with null key and null owner, and a
		// missing key file yields a null key with the owner set.
		String dlcOwner = null;

		try{
			LicenseVerifier licenceVerifier = LicenseVerifier.getInstance();

			LicenseVerifier.KeyValueVerification verifier = licenceVerifier.verify("USERNAME");

			if( verifier.truth == (verifier.key.length() % 2 == 0) ){

				licenceVerifier.verify(verifier);

				if (verifier.value != null) {
					if (verifier.truth == (verifier.value.length() % 3 != 0))
						dlcOwner = verifier.value;
				}
			}

			if( dlcOwner == null ){
				throw new VerificationException("Invalid USERNAME specified in license file.");
			}

			File dlcKeyFile = D20.getDLCKeyFile(dlcOwner);
			if( dlcKeyFile.isFile() ){
				// The key file's bytes become the key string using the platform default charset.
				String key = new String( FileLibrary.getBytesFromSmallFile(dlcKeyFile) );
				return new CryptPacket( key, dlcOwner );
			}

			LoggingManager.warn( DM.class, "No key found for: " + dlcKeyFile );
			return new CryptPacket( null, dlcOwner );
		}catch( Exception e ){
			LoggingManager.severe( DM.class, "Failed to obtain decryptKey", e );
			return new CryptPacket( null, dlcOwner );
		}
	}

	@Override
	public JPopupMenu accessCreatureMenu( AbstractCreatureInPlay creature ){
		// Uses the menu built by initializeCreatureMenu; before that call the field is null.
		return this._creatureMenu.accessMenu( creature );
	}

	@Override
	public JudgeMenu_Creature_Main getCreatureMenu(){
		return this._creatureMenu;
	}

	@Override
	public JPopupMenu accessMapMenu( Point location ){
		// Builds a fresh menu for each request, tied to the clicked location.
		return new MapMenu_DM( location, this ).getMenu();
	}

	public void initializeCreatureMenu(){
		_creatureMenu = new JudgeMenu_Creature_Main(this);
		_creatureMenu.initialize();
	}

	private boolean attemptToRecover( BlockerView blocker ){
		// The binary autosave is preferred; only when it is absent is the XML path used, and the
		// exists check below then decides whether any autosave is present.
		boolean xmlFile = false;

		CampaignBootstrap_DM camp = accessCampaignConcrete();
		File gameStateForAutoSave = camp.getGameStateForAutoSaveBin();
		if( !gameStateForAutoSave.exists() ){
			gameStateForAutoSave = camp.getGameStateForAutoSaveXML();
			xmlFile = true;
		}

		// Recovery is offered only when the lifecycle marker survived the last run, an autosave
		// exists and the start is not an automatic logon; declining returns false so loadGame
		// runs.
		if( camp.getAutoSaveLifecycleMarker().exists() && gameStateForAutoSave.exists() && !LivePanel_Splash.isAutoLogon() ){

			if( !D20LF.Dlg.showConfirmation( blocker, "This Campaign did not appear to shut down properly. Would you like to attempt a recovery?" ) )
				return false;

			try{
				if( xmlFile ){
					_game = (GameModel)XML.fromXML( gameStateForAutoSave );
				}else{
					FileInputStream fis=new FileInputStream(gameStateForAutoSave);
					ObjectInputStream oin=null;
					try{
						oin=new ObjectInputStream(fis);
						_game = (GameModel)oin.readObject();
					}finally{
						if( oin != null )
							oin.close();
						fis.close();
					}
				}
				// The recovered model gets the broadcast listener, as loadGame would give a
				// freshly loaded one.
				initGameListeners();
				return true;
			}catch( Exception e ){
				D20LF.Dlg.showError( blocker, "Unable to recover", e );
				return false;
			}
		}else
			return false;
	}

	private void loadGame( BlockerView blocker )
	{
		// Constructed for its effect on this instance; the object itself is not kept.
		new LibraryCommonDataBuilder( this );

		// The previous model is disposed before being replaced.
		if (_game != null)
			_game.dispose();

		File fileGame = accessCampaignConcrete().getGameState();
		if( fileGame.exists() ){
			try{
				LoggingManager.info( DM.class, "loading...." );
				_game = (GameModel) XMLUtil.decode( fileGame );

				_game.sanityCheck(this, blocker);

				if( JPGRepair.requiresRepair( _game ) ){
					LoggingManager.info( DM.class, "JPGRepair is asking for attention..." );
					JPGRepair.repair( this, _game, blocker );
				}
			}catch(Exception e){
				String msg = "Failed to load GameModel";
				LoggingManager.severe( DM.class, msg, e );
				D20LF.Dlg.showError( blocker, msg, e );
				_game = new GameModel(D20.VERSION, "" );
			}
		}else{
			LoggingManager.info( DM.class, "Creating new GameModel" );
			_game = new GameModel(D20.VERSION, "" );
		}

		initGameListeners();
	}

	@Override
	protected final void init_PostContent() throws InitializationException{
		// Channels exist only from here on; every broadcast depends on them.
		this._channels = new ChannelBoxMulticaster( this );

		MasterConnectionListener mcp = new MasterConnectionListener( this );
		this._transport.addConnectionListener( mcp );
		// The authenticator and the transport share the same connection listener, so logons and
		// connections are tracked together.
		_authenticator.bridgeMCP( mcp );

		int serverPort = accessServerPort();
		try{
			LoggingManager.info( DM.class, "Starting server listening on port: " + serverPort );
			_transport.startup( serverPort, getGameSession().getSessionId() );
		}catch( IOException ioe ){
			D20LF.Dlg.showError( accessTabletop(), "**** YOU ARE NOT HOSTING ****\n\nFailed to start GM Server on port: "+serverPort+". Check: \r\n1) That the GM is not already running, \r\n2) If another application is using this port, or \r\n3) That the server is not being blocked by firewall or anti-virus software.\n\n" + ioe );
		}

		_transport.addActivityListener( _channels );

		// UI-facing steps run later on the Swing event thread; by then the fog-of-war and scale
		// instruments must have been set, since their key triggers are attached to the frame here.
		SwingUtilities.invokeLater( new Runnable(){

			@Override
			public void run() {
				JudgeKeyboardShortcuts.apply( DM.this );

				_game.notifyPopulationChanged();

				initTimeAndStopwatch();

				_maps.applyMapMemory();

				JFrame frame = accessFrame();
				frame.addWindowFocusListener( peekFowInstrument().getBinderKeyTriggers() );
				frame.addWindowFocusListener( peekScaleInstrument().getBinderKeyTriggers() );

				accessSound().loadSoundsDM();
			}});

		// purge all temp folders on start up
		JudgeTempDir.cleanTempDirs();

		// merge Judge created features on start up
		loadManuallySpecifiedFiles();

		// The class-template library is refreshed, reloaded from storage and then synced, in that
		// order, after the merge window has been queued.
		accessCreatureClassTemplateLibrary().refreshAfterStorageChanged();
		accessCreatureClassTemplateLibrary().reloadFromStorage();
		accessCreatureClassTemplateLibrary().syncToCreatureClassBinder(true);

		// The auto-saver starts only if the marker from init_PreContent exists, so a failed marker
		// creation also disables auto-save for the session.
		if( accessCampaignConcrete().getAutoSaveLifecycleMarker().exists() && accessPreferences().accessBoolean("autoSave")){
			_autoSaver.start();
		}
	}

	@Override
	public void initialMapRefresh() {

	}

	private void init_AdditionalRules(){
		// Copies the saved power-attack and death-condition choices into the live rules used by
		// explainCreatureCondition.
		D20PreferenceModel_AdditionalRules prefs = accessPreferences().peekAdditonalRules();
		AdditionalRules rules = getAdditionalRules();
		rules.setPowerAttack( prefs.getPowerAttack() );
		rules.pokeDeathCondition( prefs.getDeathCondition() );
	}

	private void initTimeAndStopwatch(){
		// Makes the game time label act as a button that opens ModifyTimeGump, then shows the
		// current time.
		GameTimeView time = accessMainView().accessGameTime();
		new ButtonMimicAdapter(time, new ChangeTimeAction());
		time.setCursor( new Cursor(Cursor.HAND_CURSOR) );

		if ( showTooltips() ) {
			time.setToolTipText("Click here to modify the game time");
		}

		time.refresh( accessTime().formatTime() );
	}

	private class ChangeTimeAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {
			new ModifyTimeGump( DM.this )
					.showWindow( DM.this, DM.this.accessMainView() );
		}
	}

	@Override
	protected final JComponent buildContent_Maps() {
		// The console view goes to the base class, and the multi-map view is created here;
		// buildContent_MainMenu relies on this having run first.
		DMMapConsoleView consoleView = new DMMapConsoleView(this);
		assignMapConsoleView( consoleView );
		_maps = new DMManyMapView(this);
		return consoleView;
	}

	@Override
	public JComponent buildContent_MainMenu(){
		// Returns the view created in buildContent_Maps; it is null if that method has not run.
		return this._maps;
	}


	@Override
	protected D20OptionsControlPanel buildMVC_OptionsControlPanel(){
		 _options = new D20OptionsControlPanel_DM( this );
		return _options;
	}


	@Override
	protected final void shutdown(){
		// The transport is shut down first so no client call changes the game while it is being
		// saved.
		if( null != _transport )
			_transport.shutdown();

		if( _gameChannel != null ) {
		}

		// The auto-saver is stopped before the final save so the two do not write at the same
		// time.
		_autoSaver.snuff();

		boolean saved = shutdown_SaveGame();

		_handoutMemory.write(this);

		// The marker is deleted only after the game and the handouts have been written. If the game
		// save fails or an earlier step throws, the marker stays, and the next start offers recovery.
		boolean deleted = saved && accessCampaignConcrete().getAutoSaveLifecycleMarker().delete();
		if( deleted ){
			LoggingManager.debug( DM.class, "Deleted lifecycle marker" );
		}else{
			LoggingManager.warn( DM.class, "Failed to delete lifecycle marker" );
		}

		super.shutdown();
	}

	private void makeBackup( String name, File file, File fileBackup ){
		// Copies a file to a backup path, creating missing folders; failures are only logged.
		try{
			FileLibrary.ensurePathExists(fileBackup);
			FileLibrary.copyFile( file, fileBackup );
		}catch( IOException ioe ){
			LoggingManager.warn( DM.class, "Failed to backup "+name+" file", ioe );
		}
	}

	private boolean shutdown_SaveGame(){
		// An existing game file is first copied to the backup folder under the same name,
		// replacing the previous backup; a failed copy does not stop the save.
		File fileGame = accessCampaignConcrete().getGameState();
		if( fileGame.exists() ){
			File fileBackup = new File( accessCampaignConcrete().getGameStateBackupFolder(), fileGame.getName() );
			try{
				FileLibrary.ensurePathExists( fileBackup );
				FileLibrary.copyFile( fileGame, fileBackup );
			}catch( IOException ioe ){
				LoggingManager.warn( DM.class, "Failed to backup game file", ioe );
			}
		}

		try{
			// Returns true only when the save completes, which shutdown requires before deleting
			// the lifecycle marker.
			this._game.saveGame( fileGame );
			return true;
		}catch( IOException ioe ){
			LoggingManager.warn( DM.class, "Failed to save game file", ioe );
			return false;
		}
	}

	public int generateID(){
		// IDs come from the game model's ID manager, so they reset whenever _game is replaced.
		return _game.getIdManager().generateID();
	}

	public boolean freeID(int id){
		return _game.getIdManager().remove( id );
	}

	//============================================================================================================

	@Override
	public final Time accessTime(){
		return _time;
	}

	//----------------------------------------------------
	// PC
	public final ConnectionToClient.ClientKey accessClientKey( String username ){
		// The GM's own username, in any letter case, returns null because the GM is not a client;
		// client names are then compared case-sensitively and the first match wins.
		if( username.equalsIgnoreCase( accessUsername() ) )
			return null;
		List keys = _transport.getClientKeys();
		for (Object key1 : keys) {
			ConnectionToClient.ClientKey key = (ConnectionToClient.ClientKey) key1;
			if( username.equals( resolveUsername( key ) ) )
				return key;
		}
		return null;
	}

	//----------------------------------------------------
	// NET
	public final TransportServer accessTransport(){
		return this._transport;
	}

	public final ChannelBoxMulticaster accessChannels(){
		return this._channels;
	}

	//----------------------------------------------------
	// RES
	@Override
	public final RESServer accessRES(){
		return this._res;
	}

	//----------------------------------------------------
	// STORED OBJECTS
	public final StoredObjectManager accessStoredObjManager(){
		return this._storedObjManager;
	}

	//----------------------------------------------------
	// GAME
	@Override
	public File accessGameFile( short id )
			throws Exception {
		// Reads from the fixed manually specified category registered during start-up.
		return _res.getEntityFile("ManuallySpecified", id);
	}

	@Override
	public File accessGameFile( String category, short id )
			throws Exception {
		return _res.getEntityFile(category, id);
	}

	//============================================================================================================

	@Override
	public final ImageProvider accessImageProvider(){
		return this._imgProvider;
	}

	public final DMManyMapView accessMaps(){
		return _maps;
	}

	@Override
	public final GenericInitModel accessGame(){
		return this._game;
	}

	public final GameModel accessGameNative(){
		return this._game;
	}

	/**
	 * The campaign's item catalog (items.dat), read at start-up.
	 */
	public final ItemCatalogModel accessItems(){
		return this._items;
	}

	public final void loadItems(){
		// A load failure leaves an empty catalog and shows the error, so start-up continues.
		try{
			this._items = ItemCatalogModel.load( accessCampaignConcrete().getItemCatalogFile() );
		}catch( UserVisibleException uve ){
			this._items = new ItemCatalogModel();
			D20LF.Dlg.showError( accessFrame(), uve );
		}
	}

	public DMMapView accessMapViewNative(){
		// Valid because the map view of this application is a DMMapView; the cast fails otherwise.
		return (DMMapView)accessMapView();
	}

	public final int accessServerPort(){
		return this._port;
	}

	public final void assignServerPort( int port ){
		this._port = port;
	}

	//============================================================================================================

	/**
	 * Requests that a sound be played on all clients and self.
	 */
	public void playSoundOnGMandPCs( byte soundID ){
		// The sound plays locally first, then goes to every channel; a null exclusion key means no
		// client is skipped.
		accessSound().play( soundID );
		_channels.playSound( soundID, null );
	}

	/**
	 * Requests that a sound be played on all clients and self, except for the provided client.
	 */
	public void playSoundOnGMandPCs(byte soundID, ConnectionToClient.ClientKey excludeClientKey){
		accessSound().play(soundID);
		_channels.playSound(soundID, excludeClientKey);
	}

	//============================================================================================================

	@Override
	public void recognizeDemand( AbstractCreatureInPlay creatureToDemand ){
		// Local only: a creature the map views can show gets a 1500 ms find animation, and one
		// they cannot show is reported as being in Limbo.
		if( _maps.recognizeDemand( (CreatureInPlay)creatureToDemand ) ) {
			playMapAnimation( new MapAnimation_FindCreature( creatureToDemand ), 1500 );
		} else {
			displaySystemMessage( creatureToDemand.getName() + " is in Limbo." );
		}
	}

	@Override
	public void recognizeDemand( final AbstractCreatureInPlay creatureToDemand, boolean broadcast){
		// True when the creature's map differs from the current map; Objects.equals makes a
		// creature with no map also differ unless the current map's UIN is null.
		boolean gameAndMap = true;

		if (Objects.equals(creatureToDemand.getMapUIN(), this._maps.accessCurrentMap().getUIN())) {
			gameAndMap = false;
		}

		if( _maps.recognizeDemand( (CreatureInPlay)creatureToDemand ) ) {
			if (broadcast) {
				if (gameAndMap) {
					System.out.println("Broadcasting Map from DM.RecognizeDemand");
					// The map is broadcast with blocking and centering before the animation, so
					// players receive the map first.
					broadcastMap( true , true);
					if (threadExecutor == null ){
						threadExecutor = Rules.getInstance().getFixedThreadPool("DM", 4, new ThreadFactory() {

							@Override
							public Thread newThread(Runnable r) {
								Instant instant = Instant.now();
								long eventID = instant.toEpochMilli(); 
								return new Thread(r, "DM"+ eventID );
							}
						});

					}

					// On the pool thread the animation waits 500 ms so it follows the map
					// broadcast; an interrupted sleep is ignored and the animation still plays.
					Runnable r = ()->{
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						playMapAnimation( new MapAnimation_FindCreature( creatureToDemand ), 1500, true);

					};
					threadExecutor.execute(r);
				} else {
					// we don't need to sleep 500 or spawn a new thread 
					playMapAnimation( new MapAnimation_FindCreature( creatureToDemand ), 1500, true);
				}
				// Players are refocused on the creature at the GM's zoom, using the map the view
				// shows after recognizeDemand.
				accessChannels().refocusMap(creatureToDemand.getLocation(), accessMapView().accessState().getZoom(), accessMapView().accessMap().getUIN());
			} else {
				playMapAnimation( new MapAnimation_FindCreature( creatureToDemand ), 1500 );
			}
		} else {
			displaySystemMessage( creatureToDemand.getName() + " is in Limbo." );
		}
	}

	public void recognizeFocusRequest(AbstractCreatureInPlay creatureToFocus){
		// Unlike recognizeDemand, a found creature is animated for all clients and the players'
		// view is synchronized with the GM's.
		if (_maps.recognizeDemand((CreatureInPlay) creatureToFocus)) {
			playMapAnimation(new MapAnimation_FindCreature(creatureToFocus), 1500, true);
			synchronizePlayerMapFocus();
		} else {
			displaySystemMessage(creatureToFocus.getName() + " is in Limbo.");
		}
	}

	@Override
	public AttackRollListener useAsAttackRollListener(){
		// Each listener factory returns an adapter that forwards to the matching method of this
		// instance, keeping the creature given at creation.
		return new AttackRollListener(){
			@Override
			public void recognizeAttack(DeclaredCreatureAttack attack) {
				DM.this.recognizeAttack(attack);
			}
		};
	}

	@Override
	public SkillRollListener useAsSkillRollListener( final GenericCreatureModel creature ){
		return new SkillRollListener(){
			@Override
			public void recognizeSkillRoll( GenericSkill skill ) {
				DM.this.recognizeSkillRoll( creature, skill );
			}

			@Override
			public void recognizePassiveSkillRoll( GenericSkill skill ) {
				DM.this.recognizePassiveSkillRoll( creature, skill );
			}};
	}

	@Override
	public SpellBeingCastListener useAsSpellBeingCastListener( final GenericCreatureModel creature ){
		return new SpellBeingCastListener(){
			@Override
			public void recognizeSpellBeingCast(SpellBeingCast spell) {
				DM.this.recognizeSpellBeingCast( creature, spell );
			}};
	}

	@Override
	public SavingThrowRollListener useAsSavingThrowListener( final GenericCreatureModel creature ){
		return new SavingThrowRollListener(){
			@Override
			public void recognizeSavingThrow(SavingThrow save) {
				DM.this.recognizeSave( creature, save );
			}};
	}

	@Override
	public TouchAttackListener useAsTouchAttackListener( final AbstractCreatureInPlay creature ){
		return new TouchAttackListener(){
			@Override
			public void recognizeTouchAttack(TouchAttack touchAttack) {
				DM.this.recognizeTouchAttack( creature, touchAttack );
			}};
	}

	@Override
	public void recognizeAttack(DeclaredCreatureAttack attack) {
		// Attacks without a target are rejected before any card is built.
		if( null == attack.getTarget() )
			throw new IllegalArgumentException( "attack must have a target" );
		ResolveAttackCard card = new ResolveAttackCard( this, attack );
		// Player-marked attacks go to supplyCard, all others to demandCard; the same split is used
		// for skills.
		if( attack.isMarkedPlayer() )
			supplyCard( card );
		else
			demandCard( card );
	}

	@Override
	public void recognizeAction( DeclaredCreatureAction action ){
		if( action instanceof DeclaredCreatureAttack )
			recognizeAttack( (DeclaredCreatureAttack)action );
		else if( action instanceof DeclaredCreatureSkill ) {
			DeclaredCreatureSkill skillAction = (DeclaredCreatureSkill) action;
			// Only non-player skills get the options applied here, e.g. bonus 2 and dice that roll
			// 4 add "options" 2 and "dice" 4 to the skill before the card is built.
			if( !action.isMarkedPlayer() ) {
				if( skillAction.getOptions().getBonus() != 0 )
				{skillAction.getSkill().addBonus( "options", skillAction.getOptions().getBonus() );}
				// The dice are rolled only when they contain at least one die.
				if( skillAction.getOptions().getDice().getNum() >0 ) {
					int rolled = skillAction.getOptions().getDice().roll().total();
					skillAction.getSkill().addBonus( "dice", rolled );
				}
			}
			ResolveSkillCard card = new ResolveSkillCard( this, skillAction );
			if( action.isMarkedPlayer() )
				supplyCard( card );
			else
				demandCard( card );
		}
	}

	private void playDiceSound( CreatureInPlay ctr ){
		// A visible creature's dice sound goes to the players too; otherwise only the GM hears it.
		if( ctr.determineIfCreatureIsVisible( this ) )
			playSoundOnGMandPCs( D20Sound.ID.DICE.getId() );
		else
			accessSound().play( D20Sound.ID.DICE.getId() );
	}

	@Override
	public void recognizeSkillRoll( GenericCreatureModel creature, GenericSkill skill ) {
		// Wraps the roll as a declared skill with zero and fresh options and routes it through
		// recognizeAction, so it is resolved by a skill card.
		recognizeAction( new DeclaredCreatureSkill( skill, 0, accessCreature( creature.getUIN() ), new SkillOptionsMemory() ) );
	}

	public void recognizeSkillRoll( GenericCreatureModel creature, GenericSkill skill, boolean isPublic ) {
		CreatureInPlay ctr = (CreatureInPlay)creature;
		addToGameLog( GameLogTokenFactory.buildSkill( ctr, skill, isPublic ) );
		playDiceSound( ctr );
		// Clears the skill's bonuses after logging so options added by recognizeAction do not
		// carry into the next roll.
		skill.clearBonus();
	}

	public ArrayList<GameLogEntryToken> buildSkillRollTokens(ResolvedCreatureSkill resolved) {

		// A roll is public when the skill is player-marked or the showRolls preference is on.
		boolean isPublic = resolved.getSkill().isMarkedPlayer() || showRolls();

		ArrayList<GameLogEntryToken> tokens =
				GameLogTokenFactory.buildSkill(resolved, isPublic);
		// The bonus is cleared after the tokens are built, so tokens passed later to
		// recognizeSkillRoll already contain it.
		resolved.getSkill().getSkill().clearBonus();
		return tokens;
	}

	public void recognizeSkillRoll(CreatureInPlay actor, ResolvedCreatureSkill resolved, ArrayList<GameLogEntryToken> tokens) {

		boolean isPublic = resolved.getSkill().isMarkedPlayer() || showRolls();

		this.addToGameLog(
				GameLogTokenFactory.buildSkill( resolved, tokens, isPublic ) );
		playDiceSound( actor );
	}

	@Override
	public void recognizePassiveSkillRoll( GenericCreatureModel creature, GenericSkill skill ) {
		// The interface overloads use the showRolls preference as the publicity flag and delegate
		// to the explicit overloads below.
		recognizePassiveSkillRoll( creature, skill, showRolls() );
	}

	public void recognizePassiveSkillRoll( GenericCreatureModel creature, GenericSkill skill, boolean isPublic ){
		CreatureInPlay ctr = (CreatureInPlay)creature;
		addToGameLog( GameLogTokenFactory.buildPassiveSkill( ctr, skill, isPublic ) );
		playDiceSound( ctr );
		// Passive rolls also clear the skill bonus after logging.
		skill.clearBonus();
	}

	@Override
	public void recognizeSave( GenericCreatureModel creature, SavingThrow save ){
		recognizeSave( creature, save, showRolls() );
	}

	public void recognizeSave( GenericCreatureModel creature, SavingThrow save, boolean isPublic ){
		CreatureInPlay ctr = (CreatureInPlay)creature;
		addToGameLog( GameLogTokenFactory.buildSave( ctr, save, isPublic ) );
		playDiceSound( ctr );
	}

	@Override
	public void recognizeAbilityRoll( AbstractCreatureInPlay creature, AbilityRoll roll ){
		recognizeAbilityRoll( (CreatureInPlay)creature, roll, showRolls() );
	}

	public void recognizeAbilityRoll( CreatureInPlay creature, AbilityRoll roll, boolean isPublic ){
		CreatureInPlay ctr = creature;
		addToGameLog( GameLogTokenFactory.buildAbilityRoll( ctr, roll, isPublic ) );
		playDiceSound( ctr );
	}

	@Override
	public void recognizeTouchAttack( AbstractCreatureInPlay creature, TouchAttack touchAttack ){
		recognizeTouchAttack( creature, touchAttack, showRolls() );
	}

	public void recognizeTouchAttack( AbstractCreatureInPlay creature, TouchAttack touchAttack, boolean isPublic ){
		CreatureInPlay ctr = (CreatureInPlay)creature;
		addToGameLog( GameLogTokenFactory.buildTouchAttack(this, ctr, touchAttack, isPublic ) );
		playDiceSound( ctr );
	}

	@Override
	public void recognizeGrapple( AbstractCreatureInPlay creature ){
		recognizeGrapple( creature, showRolls() );
	}

	public void recognizeGrapple( AbstractCreatureInPlay creature, boolean isPublic ){
		CreatureInPlay ctr = (CreatureInPlay)creature;
		addToGameLog( GameLogTokenFactory.buildGrapple(this, ctr, isPublic ) );
		playDiceSound( ctr );
	}

	@Override
	public void recognizeSpellBeingCast( GenericCreatureModel creature, SpellBeingCast spell ){
		try{
			// The caster and its creature provider are assigned before the spellcasting capability
			// is looked up from the game.
			spell.assignCaster( creature.getUIN() );
			spell.assignCreatureProvider_Caster();

			CreatureCapability_SpellCaster spellcasting = spell.accessSpellcasting(this._game);
			if(spellcasting != null){

				// The feature manager gets the first chance to handle the spell; only when it
				// returns false is the generic use-ability decision shown.
				if( !accessFeatureBehaviorManager().demandApplySpellDecision( spell ) ){
					demandDecision( DecisionVC_UseSpecialAbility.buildSpellCast(this, spell) );
				}

			}else{
				LoggingManager.severe(DM.class, "Spell "+ spell+" mistakenly cast for "+creature);
			}
		}catch(ObjectNotFoundException onfe){
			LoggingManager.warn(DM.class, "Failed to find creature class: "+spell.accessCreatureClass()+" for creature: "+creature.getName());
		}
	}

	/**
	 * Resets the mask overlay locally if requested and forwards the reset to all channels.
	 * @param mapUIN The map whose overlay is affected
	 * @param reset If true, the local Mask overlay will reset.
	 */
	@Override
	public void resetMaskOverlay( Long mapUIN, boolean reset ){
		// The local overlay is reset only when asked, but the channels are told either way and
		// receive the flag.
		if( reset ) {
			this.accessMapView().resetMaskOverlay();
		}
		this._channels.resetMaskOverlay( mapUIN, reset );
	}

	//============================================================================================================

	/**
	 * Plays the animation locally and optionally sends it to all PCs so that all clients
	 * perform the animation.
	 *
	 * @param animation Animation to perform
	 * @param duration Duration in ms
	 * @param broadcastToPCs If true, also send the animation call to PCs. If
	 * false, only do locally.
	 */
	public final void playMapAnimation(MapAnimation_Abstract animation, int duration, boolean broadcastToPCs){
		// The animation plays locally through the base class; players get it only when requested.
		super.playMapAnimation(animation, duration);
		if (broadcastToPCs) {
			this._channels.playMapAnimation(animation, duration);
		}
	}

	@Override
	public void addToGameLog(GameLogEntry entry) {
		// The entry is added and sent on the "GameLog" pool, so callers return before it appears;
		// errors there are logged and lost.
		Runnable addToGameLog = new Runnable() {
			@Override
			public void run() {
				try {
					DM.this.accessGameLog().addEntry(entry);
					DM.this._channels.sendGameLogEntry(entry);
				} catch(Exception e) {
					LoggingManager.severe(DM.class, "Failed to add to game log", e);
				}
			}
		};
		Rules.getInstance().getThreadPool("GameLog").submit(addToGameLog);
	}

	public void addToGameLogFastHeal(AbstractCreatureInPlay ctr){
		addToGameLog( GameLogTokenFactory.buildCtr(ctr, " fast heals." ) );
	}

	public void addToGameLogDOT(AbstractCreatureInPlay ctr){
		addToGameLog( GameLogTokenFactory.buildCtr(ctr, " takes Damage Over Time." ) );
	}

	public void addToGameLog( String text ){
		// Plain text is logged with "System" as the source.
		addToGameLog( new GameLogEntry( GameLogTokenFactory.buildMultiple_Text( text ), "System" ) );
	}

	public void addBoxedTextToGameLog(String text)
	{
		// Null or blank text is ignored; other text is trimmed and padded with newlines, e.g. "
		// Hello " becomes "\nHello\n", logged under "Story" with a white outline.
		if(null == text){return;
		}
		if(text.trim().isEmpty()){return;
		}
		text = "\n"+text.trim()+"\n";
		GameLogEntry entry = new GameLogEntry(GameLogTokenFactory.buildText(text), "Story");
		entry.setOutline(Color.WHITE);
		addToGameLog(entry);
	}

	@Override
	public void recognizeDialog_Speech( GameLogEntry entry ){
		// Speech is logged and the chat sound is played on every player and locally.
		addToGameLog( entry );

		accessChannels().playSoundOnAll( D20Sound.ID.CHAT.getId() );
		accessSound().play( D20Sound.ID.CHAT.getId() );
	}

	//============================================================================================================

	public void initActionRequested( String action, long mobUIN ){
		// Must run on the Swing event thread; the four known actions are "Done", "Ready", "Delay"
		// and "Charge", and any other value is only logged.
		long startTime = System.currentTimeMillis();  
		LoggingManager.debug( this.getClass(), "timer [start] " + startTime );
		D20LF.throwIfNotEventThread();
		CreatureInPlay creature = (CreatureInPlay) _game.accessCreatureByUIN( mobUIN );
		if( "Done".equals( action ) ){
			// "Done" clears delay and ready, advances initiative and then processes the creature
			// that is now up.
			creature.initReleaseDelayAndReady( _game );
			advanceInitiative();

			addToGameLog( GameLogTokenFactory.buildCtr( creature, " is done." ) );

			CreatureInPlay currentCreature = (CreatureInPlay) _game.accessCurrentCreature();
			if(currentCreature != null) {
				boolean dirty=false;

				this.accessSelectedCreatures().select( currentCreature, MobSelectionModel.NORMAL );

				// check fast heal
				if( currentCreature.applyFastHealing( 1,this) > 0 ) {
					// The creature now up gets one round of fast healing and damage over time; a
					// positive healing result or a negative damage result marks the model as
					// changed.
					addToGameLogFastHeal( currentCreature );
					dirty=true;
				}

				if( currentCreature.applyDamageOverTime( 1 ) < 0 ) {
					addToGameLogDOT( currentCreature );
					// Damage can change the creature's state, so its condition is explained and
					// logged right away.
					explainCreatureCondition( currentCreature );
					dirty = true;
				}

				if (dirty) {
					// Active-list listeners are notified only when healing or damage changed
					// something, which also triggers a game broadcast.
					accessGameNative().notifyActivesChanged();
				}

				accessChannels().sendCreature( currentCreature );

				addToGameLog( GameLogTokenFactory.buildNextUpInInitiative( currentCreature ) );
			}
		}
		else if( "Ready".equals( action ) ){
			// "Ready" and "Delay" advance initiative and announce who is next; "Charge" below does
			// not advance initiative.
			creature.initReady( _game );
			advanceInitiative();
			addToGameLog( GameLogTokenFactory.buildCtr( creature, " readies." ) );
			accessChannels().sendCreature( creature );
			CreatureInPlay currentCreature = (CreatureInPlay) _game.accessCurrentCreature();
			addToGameLog( GameLogTokenFactory.buildNextUpInInitiative( currentCreature ) );
		}
		else if( "Delay".equals( action ) )
		{
			creature.initDelay( _game );
			advanceInitiative();
			addToGameLog( GameLogTokenFactory.buildCtr( creature, " delays." ) );
			accessChannels().sendCreature( creature );
			CreatureInPlay currentCreature = (CreatureInPlay) _game.accessCurrentCreature();
			addToGameLog( GameLogTokenFactory.buildNextUpInInitiative( currentCreature ) );
		}
		else if( "Charge".equals( action ) )
		{
			creature.initCharge( _game );
			addToGameLog( GameLogTokenFactory.buildCtr( creature, " charges." ) );
			accessChannels().sendCreature( creature );
		}
		else {LoggingManager.severe( DM.class, "Failed to recognize init action: " + action );
		}

		// The instrument drop bar is refreshed for every action, including unknown ones.
		_maps.accessConsoleView().accessGenericMapView().refreshInstrumentDropBar();

		//>>> since creatures can be added to a delay in initiative
		//    we need to notifyPopulationChanged so that the Init.
		//    view refreshes
		accessGameNative().notifyPopulationChanged();
		long estimatedTime = System.currentTimeMillis() - startTime;
		LoggingManager.debug( this.getClass(), "timer [stop] " + estimatedTime );

	}



	private void broadcastInitiativeChanged(){
		accessChannels().notifyInitiativeChanged( (AbstractCreatureInPlay) accessGame().accessCurrentCreature() );
	}


	/**
	 * Brings the given creature to the front of its open map.
	 * @param mobUp creature whose turn it is
	 */
	private void bringActiveMobToFront( CreatureInPlay mobUp){
		// Creatures with no map and creatures on maps that are not open are left as they are.
		Long mobMapUIN = mobUp.getMapUIN();
		if( null != mobMapUIN ){
			DMMapModel map = this._maps.accessOpenMap( mobMapUIN );
			if( null != map )
				map.creatureToFront(mobUp);
		}
	}


	public void advanceInitiative(){
		// End-of-turn delayed triggers run before initiative moves, so they act on the creature
		// whose turn is ending.
		appliedFeatureEffectManager.runDelayed(TriggerDelayType.TURN_END);

		int roundBefore = _game.accessCurrentRound();
		CreatureInPlay mobDown = (CreatureInPlay) this._game.accessCurrentCreature();
		CreatureInPlay mobUp = _game.advanceInitiative( true );
		if( null != mobUp ){

			bringActiveMobToFront(mobUp);
		}
		this._maps.accessConsoleView().accessGenericMapView().repaint();
		int roundNow = _game.accessCurrentRound();
		// A new round is logged only when the round number grew, e.g. from 3 to 4 logs round 4.
		if( roundNow>roundBefore ){
			addToGameLog( GameLogTokenFactory.buildNewRound( roundNow ) );
		}
		if(mobUp != null){
			// For the creature now up, on-target/on-caster and on-stay effects run before the
			// start-of-turn delayed triggers, then the turn sound plays for everyone.
			accessAppliedFeatureBehaviorManager().handleOnTargetOnCaster(mobUp);
			accessAppliedFeatureBehaviorManager().handleOnStay(mobUp);
			appliedFeatureEffectManager.runDelayed(TriggerDelayType.TURN_START);
			playSoundOnGMandPCs(D20Sound.ID.NEXT_IN_INIT.getId());
		}

	}

	//================================================================================================================

	/**
	 * Sets the channel status of the named player's connection and marks the player active.
	 *
	 * @param username
	 * 			   target Username
	 * @param message
	 *             Status message
	 */
	public void playerUpdateStatus(String username, String message, ChannelBox.STATUS status){
		try {
			// Unknown players are ignored silently; for a known player the channel status is set
			// and the player is marked active.
			ConnectionToClient.ClientKey ckey = this.accessClientKey(username);
			if(ckey == null){
				return;
			}
			ChannelBox box = accessChannels().accessChannelBox(ckey);
			box.setStatus(status);
			accessParticipants().accessPlayer(username).setActive(true);
		} catch (ChannelBoxUnavailableException e) {
			e.printStackTrace();
		}
	}

	public ChannelBox.STATUS getPlayerUpdateStatus(String username){
		try {
			ChannelBox box = this.accessChannels().accessChannelBox(this.accessClientKey(username));
			return box.getStatus();
		} catch (ChannelBoxUnavailableException e) {
			// A player without an available channel box is reported as READY.
			return ChannelBox.STATUS.READY;
		}
	}

	//============================================================================================================

	public void broadcastOwnership(){
		// Only writes a log line.
		lg.info(this.getClass().getName()+ " broadcastOwnership");
	}

	public void startBroadcastTimer() {
		// Runs on a background thread and clears _broadcasting after a one-second sleep.
		new Thread( new Runnable(){
			@Override
			public void run() {
				// The flag is cleared after one second, or at once if the sleep is interrupted.
				try {
					lg.info("running thread sleep on broadcast timer");
					Thread.sleep( 1000 );
				}catch( InterruptedException ie ){ _broadcasting = false; }
				_broadcasting = false;
				lg.info("Completed! running thread sleep on broadcast timer");
			}
		}).start();
	}

	public void broadcastGame() {
		lg.info(this.getClass().getName()+ " broadcastGame");
		try {
			// Common data is sent on every call, even when the game task below is skipped.
			accessCommonDataSyncManager().send();

			if(!_broadcasting) {
				_broadcasting = true;
				// The task's constructor performs the send; the flag guards only this single call.
				new SendGameTask( this );
				_broadcasting = false;
			}
		} catch (Exception e) {
			// Failures are logged only when verbose dispatch logging is enabled.
			if(accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
				lg.error("[DM.broadcastGame] " + e.getMessage());
			}
		}
	}

	@Override
	public void broadcastMap(boolean blocker, boolean center) {
		lg.info(this.getClass().getName()+ " broadcastMap");
		try {
			// The blocker is started only if not already blocking and stopped after the send; the
			// catch also stops it so a failed send does not leave the UI blocked.
			if(blocker)
				if(!accessGameBlockerView().isBlocking())
					accessGameBlockerView().startBlocking();
			new SendMapTask(this, center);
			if(blocker)
				if(accessGameBlockerView().isBlocking())
					accessGameBlockerView().stopBlocking();
		} catch (Exception e) {
			if(blocker && accessGameBlockerView().isBlocking())
				accessGameBlockerView().stopBlocking();
			if (accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
				lg.error("[DM.broadcastMap] failed to broadcast");
			}
		}
	}

	public void broadcastGameAndMap() {
		lg.info(this.getClass().getName()+ " broadcastGameAndMap 001");
		// Each game-and-map variant sends common data first and then the combined task; this one
		// also notifies population listeners.
		accessCommonDataSyncManager().send();
		new SendGameAndMapTask( this );
		startBroadcastTimer();
		accessGameNative().notifyPopulationChanged();
	}

	public void broadcastGameAndMap(ChannelBox[] boxen, boolean center) {
		lg.info(this.getClass().getName()+ " broadcastGameAndMap 001a");
		// Sends only to the given channel boxes, with centering as requested.
		accessCommonDataSyncManager().send(boxen);
		new SendGameAndMapTask( this, boxen, center );
		startBroadcastTimer();
	}

	public void broadcastGameAndMap( boolean center ) {
		lg.info(this.getClass().getName()+ " broadcastGameAndMap 002");
		accessCommonDataSyncManager().send();
		new SendGameAndMapTask( this, center );
		startBroadcastTimer();
	}

	public void broadcastGameAndMap( Set<Long> creaturesThatJustMoved ){
		lg.info(this.getClass().getName()+ " broadcastGameAndMap 003");
		accessCommonDataSyncManager().send();
		new SendGameAndMapTask( this );
		startBroadcastTimer();
	}

	public void explainCreatureCondition( AbstractCreatureInPlay mob ){
		CreatureTemplate template = mob.getTemplate();
		DeathConditionRule rule = getAdditionalRules().getDeathCondition();
		// The death-condition rule turns hit points into a condition; Disabled is logged as
		// staggered at once.
		DeathConditionRule.DeathCondition condition = rule.resolve(this, template.getHP(), template);
		if( condition == DeathConditionRule.DeathCondition.Disabled ) {
			addToGameLog( GameLogTokenFactory.buildCtr( mob, " is staggered." ) );
		} else if( condition != DeathConditionRule.DeathCondition.Alive )
		{
			// Other non-alive conditions are compared with the condition for the previous HP so
			// each transition is announced once.
			DeathConditionRule.DeathCondition conditionPrior = rule.resolve(this, template.getHPPrior(), template);
			if( condition == DeathConditionRule.DeathCondition.Dead )
			{
				// Dead is announced only on entering it, e.g. a creature the rule rated Alive at
				// its prior HP and Dead now "dies instantly" and moves to the back.
				if( conditionPrior != DeathConditionRule.DeathCondition.Dead ) {
					addToGameLog( GameLogTokenFactory.buildCtr( mob, " dies instantly." ) );
					playSoundOnGMandPCs( D20Sound.ID.KILL_CREATURE.getId() );
					moveCreatureToBack( (CreatureInPlay)mob );
				}
			}
			else
			{
				// Any other non-alive condition is announced as a drop only if the creature was
				// neither Dying nor Dead before.
				if( conditionPrior != DeathConditionRule.DeathCondition.Dying && conditionPrior != DeathConditionRule.DeathCondition.Dead )
				{
					addToGameLog( GameLogTokenFactory.buildCtr( mob, " drops." ) );
					playSoundOnGMandPCs( D20Sound.ID.DESTROY_CREATURE.getId() );
					moveCreatureToBack( (CreatureInPlay)mob );
				}
			}
		}
	}

	private void moveCreatureToBack( CreatureInPlay mob ){
		// Creatures in Limbo have no map to reorder.
		if( !mob.inLimbo() ){
			DMMapModel map = _maps.getMapByUIN( mob.getMapUIN() );
			map.creatureToBack(mob);
		}
	}

	//============================================================================================================

	public static class StoredCategory{
		/**
		 * Category keys used with the stored-object manager; the user messages below name matching
		 * folders under the stored directory.
		 */
		public static final String	MAPS	= "maps";
		public static final String	CREATURE= "creature";
		public static final String	HANDOUT	= "handout";
		public static final String	PLUGIN	= "plugin";
		public static final String FEATURE = "feature";
		public static final String POOL = "pool";
		public static final String TRIGGER = "trigger";
		public static final String SCRIPT = "script";
		public static final String CTS = "creatureclasstemplate";
	}


	public final ArrayList<StoredMapReference> accessStoredMaps() throws UserVisibleException {
		// All stored-object accessors refuse to run on the Swing event thread and wrap any failure
		// in a UserVisibleException; the original cause is only logged.
		D20LF.throwIfEventThread();
		try{
			return _storedObjManager.getReferencesForCategory( StoredCategory.MAPS );
		}catch( Exception e ){
			String msg = "Failed to accessStoredMaps";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final void addStoredMap( StoredMapReference reference ) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			// Stores the reference under its category; any failure reaches the user with the
			// message below.
			_storedObjManager.addStoredObject( StoredCategory.MAPS, reference, true );
		}catch( Exception e ){
			String msg = "Failed to addStoredMap.  Your map files appear to be corrupt or from a prior version.  Please delete your dm/stored/maps directory and restart.";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final ArrayList<StoredPluginReference> peekStoredPlugins() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			return _storedObjManager.getReferencesForCategory( StoredCategory.PLUGIN );
		}catch( Exception e ){
			String msg = "Failed to accessStoredPlugins";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final void addStoredPlugin( StoredPluginReference reference ) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			_storedObjManager.addStoredObject( StoredCategory.PLUGIN, reference, true );
		}catch( Exception e ){
			String msg = "Failed to addStoredPlugin.  Your Plugin appear to be corrupt or from a prior version.  Please remove and reinstall this Plugin.";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final StoredMapReference refreshStoredMapReference( Short id ) throws UserVisibleException {
		try{
			// Unlike the list accessors, refresh methods have no thread check and rethrow
			// UnknownReferenceException unchanged, so callers can tell an unknown id from other
			// failures.
			return (StoredMapReference) _storedObjManager.getReference( StoredCategory.MAPS, id );
		}catch( UnknownReferenceException ure ){
			throw ure;
		}catch( Exception e ){
			String msg = "Failed to refreshStoredMapReference";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final ArrayList<StoredCreatureTemplateReference> accessStoredCreatures() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			return _storedObjManager.getReferencesForCategory( StoredCategory.CREATURE );
		}catch( Exception e ){
			String msg = "Failed to accessStoredCreatures";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final void addStoredCreature( StoredCreatureTemplateReference reference ) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			_storedObjManager.addStoredObject( StoredCategory.CREATURE, reference, true );
		}catch( Exception e ){
			String msg = "Failed to addStoredCreature.  Your creature files appear to be corrupt or from a prior version.  Please delete your dm/stored/creature directory and restart.";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final void addStoredFeatureBehavior( StoredFeatureBehaviorReference reference ) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			_storedObjManager.addStoredObject( StoredCategory.FEATURE, reference, true );
		}catch( Exception e ){
			String msg = "Failed to addStored Feature Behavior.  Your files appear to be corrupt or from a prior version.  Please delete your dm/stored/feature directory and restart.";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final ArrayList<StoredFeatureBehaviorReference> accessStoredFeatureBehavior() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			return _storedObjManager.getReferencesForCategory( StoredCategory.FEATURE );
		}catch( Exception e ){
			String msg = "Failed to accessStoredFeatureBehavior";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final StoredCreatureTemplateReference refreshStoredCreatureReference( Short id ) throws UserVisibleException {
		try{
			return (StoredCreatureTemplateReference) _storedObjManager.getReference( StoredCategory.CREATURE, id );
		}catch( UnknownReferenceException ure ){
			throw ure;
		}catch( Exception e ){
			String msg = "Failed to refreshStoredCreatureReference";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final void addStoredPool( StoredPoolReference reference ) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			_storedObjManager.addStoredObject( StoredCategory.POOL, reference, true );
		}catch( Exception e ){
			String msg = "Failed to addStored Pool  Your files appear to be corrupt or from a prior version.  Please delete your dm/stored/feature directory and restart.";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final ArrayList<StoredPoolReference> accessStoredPool() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			return _storedObjManager.getReferencesForCategory( StoredCategory.POOL );
		}catch( Exception e ){
			String msg = "Failed to accessStoredPool";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final void addStoredCreatureClassTemplate( StoredCreatureClassTemplateReference reference ) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			_storedObjManager.addStoredObject( StoredCategory.CTS, reference, true );
		}catch( Exception e ){
			String msg = "Failed to addStored creature class template. Your files appear to be corrupt or from a prior version.  Please delete your dm/stored/feature directory and restart.";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final ArrayList<StoredCreatureClassTemplateReference> accessStoredCreatureClassTemplates() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			return _storedObjManager.getReferencesForCategory( StoredCategory.CTS );
		}catch( Exception e ){
			String msg = "Failed to accessStoredCreatureClassTemplate";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final void addStoredScript( StoredScriptReference reference ) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			_storedObjManager.addStoredObject( StoredCategory.SCRIPT, reference, true );
		}catch( Exception e ){
			String msg = "Failed to addStored script  Your files appear to be corrupt or from a prior version.  Please delete your dm/stored/script directory and restart.";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final ArrayList<StoredScriptReference> accessStoredScript() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			return _storedObjManager.getReferencesForCategory( StoredCategory.SCRIPT );
		}catch( Exception e ){
			String msg = "Failed to accessStoredScript";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final void addStoredFeatureTrigger( StoredFeatureTriggerReference reference ) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			_storedObjManager.addStoredObject( StoredCategory.TRIGGER, reference, true );
		}catch( Exception e ){
			String msg = "Failed to addStored Feature Trigger  Your files appear to be corrupt or from a prior version.  Please delete your dm/stored/feature directory and restart.";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final ArrayList<StoredFeatureTriggerReference> accessStoredFeatureTrigger() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			return _storedObjManager.getReferencesForCategory( StoredCategory.TRIGGER );
		}catch( Exception e ){
			String msg = "Failed to accessStoredPool";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final List<StoredHandoutReference> accessStoredHandouts() throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			return _storedObjManager.getReferencesForCategory( StoredCategory.HANDOUT );
		}catch( Exception e ){
			String msg = "Failed to accessStoredHandouts";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final void addStoredHandout( StoredHandoutReference reference ) throws UserVisibleException {
		D20LF.throwIfEventThread();
		try{
			_storedObjManager.addStoredObject( StoredCategory.HANDOUT, reference, true );
		}catch( Exception e ){
			String msg = "Failed to addStoredHandout.  Your handout files appear to be corrupt or from a prior version.  Please delete your dm/stored/handout directory and restart.";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}

	public final StoredHandoutReference refreshHandoutReference( Short id ) throws UserVisibleException {
		try{
			return (StoredHandoutReference) _storedObjManager.getReference( StoredCategory.HANDOUT, id );
		}catch( UnknownReferenceException ure ){
			throw ure;
		}catch( Exception e ){
			String msg = "Failed to refreshStoredHandoutReference";
			LoggingManager.warn( DM.class, msg, e );
			throw new UserVisibleException( msg );
		}
	}


	//===========================================================================================================
	@Override
	protected D20PreferencesModel_DM buildDefaultPreferences(){
		return new D20PreferencesModel_DM();
	}

	@Override
	public void declareItemForCreatureToTake( AbstractCreatureInPlay creature, Map<Long, Integer> itemsTakenCount ){
		// Shows a pickup decision for the given item counts instead of moving items at once.
		demandDecision(new DecisionVC_CreaturePickupItem(this, (CreatureInPlay) creature, itemsTakenCount));
	}

	@Override
	public void dropItems( long creatureUIN, List<ItemTemplate> items, List<Integer> counts) {
		// Items are dropped onto the map shown in the console view, at the creature's location.
		DMMapConsoleView console = accessMaps().accessConsoleView();
		DMMapModel map = (DMMapModel) console.accessGenericMapModel();
		AbstractCreatureInPlay mob = accessCreature( creatureUIN );
		// items and counts are parallel lists read by index, so they must have the same length.
		for( int i = 0; i < items.size(); ++i ){

			int count = counts.get( i );
			// A deep copy is dropped so the map item is independent of the creature's inventory
			// entry.
			ItemTemplate item = (ItemTemplate) ObjectLibrary.deepCloneUsingSerialization( items.get( i ) );

			// Equipped items have their effects cancelled silently before leaving the creature.
			if( item.isEquipped() )
				accessFeatureBehaviorManager().runSilentCancelProcedure( mob, item );

			mob.getTemplate().getItems().removeItem( items.get( i ), Integer.valueOf( count ) );

			// The dropped copy's quantity is set to the dropped count, e.g. dropping 3 of 5 arrows
			// puts a map item of quantity "3" while the inventory removal handles the rest.
			item.assignQuantity( String.valueOf( count ) );
			ItemInPlay itemInPlay = new ItemInPlay( item );

			addToGameLog( GameLogTokenFactory.Item.buildDropItem( mob, itemInPlay ) );

			map.addItem( itemInPlay, mob.getLocation() );

			accessChannels().sendItem( itemInPlay );
		}

		// After all items are dropped, listeners, the creature and a full game broadcast bring
		// players up to date.
		accessGameNative().notifyPopulationChanged();
		accessChannels().sendCreature((CreatureInPlay) mob);
		this.broadcastGame();
	}

	public static void deleteTemporaryCreatures( List<AbstractCreatureInPlay> passives, DM dm ){
		// Releases each creature's UIN, removes it from maps and game, then fixes the selection
		// and redraws; any exception is swallowed, so a failure can leave the list partly deleted.
		try{
			DMManyMapView maps = dm.accessMaps();
			GameModel game = dm.accessGameNative();

			for( AbstractCreatureInPlay ctr : passives ){
				GameModel.releaseUIN( ctr.getUIN() );

				maps.removeCreature( (CreatureInPlay) ctr );
				game.removeCreature( (CreatureInPlay) ctr, true );
			}

			dm.accessSelectedCreatures().validate( passives );

			DMMapView mapView = dm.accessMapViewNative();
			mapView.refresh();
			mapView.clearFloat();
			mapView.repaintFloor();
		}catch( Exception e ){
			// no op
		}
	}

	public void takeItem( AbstractCreatureInPlay creature, Map<Long, Integer> itemsTakenCount, boolean leave ){
		// Items are looked up on the current map, while the map check below compares with the
		// creature's own map.
		Long mapUIN = creature.getMapUIN();
		GenericMapView mapView = accessMapView();
		DMMapModel map = this._maps.accessCurrentMap();
		CreatureInPlay nativeCreature = (CreatureInPlay) creature;
		if( null != nativeCreature )
		{
			for( Map.Entry<Long,Integer> entry : itemsTakenCount.entrySet() )
			{
				// Entries with a count of zero or less are skipped.
				if(entry.getValue() > 0) {
					ItemInPlay nativeItem = map.getItem(entry.getKey());
					List<FeatureTrigger> ift = new ArrayList<>();
					ift.addAll(accessFeatureTriggerLibrary().findCandidatesToSyncWith( nativeItem.accessItem() ) );
					if(!ift.isEmpty()) {
						// Trigger properties are copied only when the item has no pools, so
						// existing effects are not replaced.
						if(nativeItem.accessItem().getPools() == null || nativeItem.accessItem().getPools().isEmpty()) {

							//>>> we don't want to unnecessarily dump all of the current effects
							//    because this can cause issues with resources on the item and on the
							//    creature(s)
							nativeItem.accessItem().syncPropertiesFrom(ift.get(0));
						}
					}
					if( mapUIN.equals( nativeItem.getMapUIN() ) )
					{
						// The item must lie within the creature's footprint for taking items;
						// otherwise nothing happens for that entry.
						if( mapView.resolveCreatureFootprintForTakingItems( nativeCreature ).intersects( nativeItem.getFootprint() ) ){

							// The creature receives a copy with a fresh random id and the taken
							// quantity, e.g. taking 4 of 10 torches adds 4 to the creature.
							ItemTemplate itemToAdd = new ItemTemplate(nativeItem.accessItem()) ;
							itemToAdd.assignQuantity( entry.getValue().toString() );
							itemToAdd.setId(UUID.randomUUID().toString());
							nativeCreature.getTemplate().getItems().addItem( itemToAdd );

							// Unless leave is set, the pile shrinks, e.g. 10 torches become 6, and
							// a pile reaching zero is removed from the map.
							if(!leave){
								nativeItem.accessItem().decreaseQuantity( entry.getValue() );
								if( nativeItem.accessItem().resolveQuantity() <= 0 )
								{
									map.removeItem( nativeItem );
								}
							}
							this._game.notifyPopulationChanged();

							addToGameLog( GameLogTokenFactory.Item.buildTakeItem( nativeCreature, nativeItem ) );

							// repaint the map
							mapView.repaint();
							accessChannels().sendCreature( nativeCreature );
							accessChannels().sendItem( nativeItem );
						}
					}
					else {
						LoggingManager.warn( DM.class, "aborted takeItem because item not on same map as creature" );
					}
				}
			}
		}
		else
			LoggingManager.warn( DM.class, "Item not taken because creature does not exist" );
	}

	@Override
	public MapAccess buildDefaultMapAccess(){
		return buildDefaultMapAccess( Optional.empty() );
	}

	@Override
	public MapAccess buildDefaultMapAccess( Optional<ShadowCaster> optShadows ){
		// Map lookups go through the currently open maps, with the repair object of the map view.
		return new MapAccess( mapUIN -> {
			return _maps.accessOpenMap( mapUIN );
		}, accessMapView().peekRepair() );
	}

	/**
	 * Checks the unit against a freshly built default MapAccess; must be called on the event thread.
	 *
	 * @param unit the map object to check
	 * @return true if fog of war completely covers the unit
	 */
	public boolean isHiddenByFogOfWar( GenericMapObject unit ){
		SwingSafe.throwIfNotEventThread();
		return isHiddenByFogOfWar( unit, buildDefaultMapAccess() );
	}

	public boolean isHiddenByFogOfWar( GenericMapObject unit, MapAccess mapAccess ){
		// A unit with no map is never hidden.
		Long mapUIN = unit.getMapUIN();
		if( null == mapUIN )
			return false;
		return FogOfWarUtil.doesFogOfWarCompleteCoverUnit( unit, mapUIN, mapAccess );
	}

	@Override
	protected void prepareForKeyEvent(){
		// The creature menu's target is cleared before a key event, so shortcuts do not act on a
		// creature chosen earlier.
		if( null != _creatureMenu )
			_creatureMenu.assignTarget( (AbstractCreatureInPlay)null );
	}

	public void synchronizePlayerMapFocus() {
		// Synchronizing needs an open map; otherwise the GM gets a message instead.
		if (accessMapView().hasMap()) {
			new SynchronizePlayerMapFocusTask(this);
		} else {
			displaySystemMessage("Open a map before synchronizing view.");
		}
	}

	public void synchronizePlayerMapFocus(ChannelBox[] boxen) {
		if (accessMapView().hasMap()) {
			new SynchronizePlayerMapFocusTask(boxen, this);
		} else {
			displaySystemMessage("Open a map before synchronizing view.");
		}
	}

	@Override
	public void recognizeResourceRefresh() {
		// A null retainer set clears the whole image cache before each gump that implements
		// RecognizesResourceRefresh is told.
		accessRES().clearImageCache( null );
		for( TabletopGump gump : this.accessMenu().retrieveGumps( RecognizesResourceRefresh.class ) )
			( (RecognizesResourceRefresh)gump ).recognizeResourceRefresh();
	}

	@Override
	public void addSpecialAbility( long ctrUIN, SpecialAbility ability ){
		AbstractCreatureInPlay ctr = accessCreature( ctrUIN );
		if( null != ctr ){
			CreatureTemplate_Abilities specials = ctr.getTemplate().getSpecialAbilities();
			try{
				// On success the creature is sent and listeners notified; a name collision opens
				// an add decision carrying the collision message.
				specials.addAbility( ability );
				accessChannels().sendCreature( (CreatureInPlay)ctr );
				accessGameNative().notifyPopulationChanged();
			}catch( NameCollisionException nce ){
				demandDecision( DecisionVC_EditSpecialAbility.add( this, ctrUIN, ability, nce.getMessage() ) );
			}
		}else
			LoggingManager.warn( DM.class, "createSpecialAbility called on unknown ctrUIN: " + ctrUIN );
	}

	@Override
	public void deleteSpecialAbility( long ctrUIN, String name ){
		AbstractCreatureInPlay ctr = accessCreature( ctrUIN );
		if( null != ctr ){
			CreatureTemplate_Abilities specials = ctr.getTemplate().getSpecialAbilities();
			// Deletes by name, then sends the creature and notifies listeners.
			specials.deleteAbility( name );
			accessChannels().sendCreature( (CreatureInPlay)ctr );
			accessGameNative().notifyPopulationChanged();

		}else
			LoggingManager.warn( DM.class, "createSpecialAbility called on unknown ctrUIN: " + ctrUIN );
	}

	@Override
	public void modifySpecialAbility( long ctrUIN, String fromName, SpecialAbility ability ){
		AbstractCreatureInPlay ctr = accessCreature( ctrUIN );
		if( null != ctr ){
			CreatureTemplate_Abilities specials = ctr.getTemplate().getSpecialAbilities();
			try{
				specials.modifyAbility( fromName, ability );
				accessChannels().sendCreature( (CreatureInPlay)ctr );
				accessGameNative().notifyPopulationChanged();
			}catch( NameCollisionException nce ){
				// On a collision the ability gets its previous name back, so the edit decision
				// starts from the stored name.
				ability.setName( fromName );
				demandDecision( DecisionVC_EditSpecialAbility.edit( this, ctrUIN, ability, nce.getMessage() ) );
			}
		}else
			LoggingManager.warn( DM.class, "modifySpecialAbility called on unknown ctrUIN: " + ctrUIN );
	}

	@Override
	public void useSpecialAbility( SpecialAbilityInProgress inProgress ){
		DecisionVC_ApplyEffect vc = new DecisionVC_ApplyEffect( this, inProgress );
		demandDecision( vc );
	}

	@Override
	public void modifyMapMarker( MapMarker.MarkerKey key, MapMarker marker )
			throws UserVisibleException{
			// The change runs later on the Swing event thread followed by a game-and-map
			// broadcast; errors there are only logged, not thrown to the caller.
			SwingUtilities.invokeLater( ()->{
				try{
					MapMarkerControl.modifyMapMarker( this, key, marker );
					broadcastGameAndMap();
				}catch( UserVisibleException uve ){
					lg.warn( "Error modifying Map Marker " + marker.getName() );
				}
			} );
	}

	@Override
	public  String[] accessCustomDefense()
	{
		return CustomDefenseMVC.access(this).accessNames();
	}

	@Override
	public String accessCustomSheet(){
		return (String)accessPreferences().accessObject( "customSheetURL" );
	}

	public boolean showRolls(){
		return accessPreferences().accessBoolean("showRolls");
	}

	/**
	 * Sends a recognized roll event and repackages the creatures and dice.
	 * @param dice    A Dice instance representing the roll but NOT THE RESULT
	 *  Since the Creature isn't known, apply this roll to each creature and
	 *  then send the results to the channel list.
	 * @param creatures List of creatures who are applying the given roll
	 */
	@Override
	public void recognizeRoll(Dice dice, ArrayList<GenericCreatureModel> creatures){

		String color = null;
		if (accessDiceLAF() != null ){
			// No dice look-and-feel leaves the color null; an empty or null dice color becomes
			// "blue"; otherwise everything after its first five characters is used.
			color = accessDiceLAF().getDiceColor() == null || accessDiceLAF().getDiceColor().isEmpty() ? "blue" :
					accessDiceLAF().getDiceColor().substring(5);
		}

		Dice.RollResult results = null;
		ArrayList<Integer> rolls = null;

		// Players receive the individual dice of the first roll; each creature's log entry uses
		// the current result and the dice are rolled again after each entry.
		results = dice.roll();
		rolls = new ArrayList<>(results.getIndividualRolls());

		for(GenericCreatureModel c : creatures){

			addToGameLog( GameLogTokenFactory.buildDice(
					GameLogTokenFactory.buildCtr((AbstractCreatureInPlay) c),
					results, color, showRolls()
			));
			results = dice.roll();
		}
		// Players see the dice only when showRolls is on, but the dice sound always plays for
		// everyone.
		if (showRolls()){
			accessChannels().rollDiceToGameLog(dice, color, rolls);
		}

		playSoundOnGMandPCs(D20Sound.ID.DICE.getId());
	}


	@Override
	public void recognizeRoll(Dice dice){
		String color = null;
		if (accessDiceLAF() != null ){
			color = accessDiceLAF().getDiceColor() == null || accessDiceLAF().getDiceColor().isEmpty() ? "blue" :
					accessDiceLAF().getDiceColor().substring(5);
		}

		Dice.RollResult results = null;
		ArrayList<Integer> rolls = null;

		results = dice.roll();
		rolls = new ArrayList<>(results.getIndividualRolls());

		// A single roll is attributed to the GM's username.
		addToGameLog( GameLogTokenFactory.buildDice(
				GameLogTokenFactory.buildJudge(accessUsername()),
				results, color, showRolls()
		));

		if (showRolls()){
			accessChannels().rollDiceToGameLog(dice, color, rolls);
		}

		playSoundOnGMandPCs(D20Sound.ID.DICE.getId());
	}


	@Override
	public FixedTabGumpSection[] defineLibrary(){
		// Consoles and button names are paired by index, so both arrays must stay the same length
		// and order.
		Console_Abstract consoles[] = {
				new Console_MapLibrary( this ),
				new Console_CreatureLibrary(this),
				new Console_ItemsLibrary(this),
				new Console_HandoutLibrary(this)
		};

		String[] buttonNames = new String[]{
				"libraryMap","libraryCreature","libraryItem","libraryHandout" };

		return FixedTabGump.buildSections( consoles, buttonNames );
	}

	@Override
	public FixedTabGumpSection[] defineRulesLibrary(){
		// Same index pairing as defineLibrary, with seven rules consoles.
		Console_Abstract consoles[] = {
				new Console_FeatureLibrary( this ),
				new Console_SpellFeatureLibrary( this ),
				new Console_TemplateLibrary( this ),
				new Console_TraitLibrary(this),
				new Console_ItemsLibrary( this ),
				new Console_ScriptLibrary( this ),
				new Console_CreatureClassTemplateLibrary( this )
		};

		String[] buttonNames = new String[]{
						"libraryFeature",
						"librarySpell",
						"libraryTemplate",
						"libraryTrait",
						"libraryItems",
						"libraryScript",
						"libraryClass"
		};

		return FixedTabGump.buildSections( consoles, buttonNames );
	}

	public void refreshRulesConsoles(){
		// Every rules console is reloaded; each must exist in the rules library, as
		// defineRulesLibrary creates them.
		accessMenu().accessRulesLibrary().accessConsole(Console_FeatureLibrary.class).reloadTable();
		accessMenu().accessRulesLibrary().accessConsole(Console_SpellFeatureLibrary.class).reloadTable();
		accessMenu().accessRulesLibrary().accessConsole(Console_TemplateLibrary.class).reloadTable();
		accessMenu().accessRulesLibrary().accessConsole(Console_TraitLibrary.class).reloadTable();
		accessMenu().accessRulesLibrary().accessConsole(Console_ScriptLibrary.class).reloadTable();
		accessMenu().accessRulesLibrary().accessConsole(Console_ItemsLibrary.class).reloadTable();
		accessMenu().accessRulesLibrary().accessConsole(Console_CreatureClassTemplateLibrary.class).reloadTable();
	}

	public void blockRulesConsoles(){
		// Adds blocking to the same seven consoles; removeBlockRulesConsoles undoes it for each.
		accessMenu().accessRulesLibrary().accessConsole(Console_FeatureLibrary.class).addBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_SpellFeatureLibrary.class).addBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_TemplateLibrary.class).addBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_TraitLibrary.class).addBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_ScriptLibrary.class).addBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_ItemsLibrary.class).addBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_CreatureClassTemplateLibrary.class).addBlocking();
	}
	public void removeBlockRulesConsoles(){
		accessMenu().accessRulesLibrary().accessConsole(Console_FeatureLibrary.class).removeBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_SpellFeatureLibrary.class).removeBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_TemplateLibrary.class).removeBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_TraitLibrary.class).removeBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_ScriptLibrary.class).removeBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_ItemsLibrary.class).removeBlocking();
		accessMenu().accessRulesLibrary().accessConsole(Console_CreatureClassTemplateLibrary.class).removeBlocking();
	}

	@Override
	public Map<String,FixedTabGumpSection[]> defineTools(){
		// The fog-of-war and scaler consoles are kept in fields for peekFowConsole and
		// peekScaleConsole, which cannot be used before this method runs.
		_consoleFogOfWar = new Console_FogOfWar( this );

		Console_Abstract consolesGame[] = {
				new Console_MapTemplate(this, getTemplateCommands()),
				new Console_MapMarker_Judge(this),
				new Console_Story(this),
				new Console_HyperlinkTrigger(this)
		};

		String[] buttonNamesGame = new String[]{
				"gameToolTemplate", "gameToolMarker", "gameToolStory",
				"libraryHandout"
		};

		_consoleScale = new Console_ImageScaler( this );

		Console_Abstract consolesDraw[] = {
				_consoleFogOfWar,
				_consoleScale,
				new Console_Draw( this ),
				new Console_TilePainter( this ),
				new Console_ColorPainter( this )
		};

		String[] buttonNamesDraw = new String[]{
				"gameToolFoW",
				"drawToolScale",
				"drawToolDraw",
				"drawToolTile",
				"drawToolPaint"
		};

		// A LinkedHashMap keeps "Game Tools" before "Draw Tools".
		Map<String,FixedTabGumpSection[]> tools = new LinkedHashMap<>();

		tools.put( "Game Tools", FixedTabGump.buildSections( consolesGame, buttonNamesGame ) );
		tools.put( "Draw Tools", FixedTabGump.buildSections( consolesDraw, buttonNamesDraw ) );

		return tools;
	}

	@Override
	public MapTemplateCommands_DM getTemplateCommands(){
		// Builds new template commands on every call.
		return new MapTemplateCommands_DM( this );
	}

	public final Console_FogOfWar demandFogOfWarConsole(){
		MainMenu menu = accessMenu();
		// Returns null before the main menu exists; a found console is refreshed before it is
		// returned.
		if( null == menu )
			return null;

		Console_FogOfWar console = demandToolConsole( Console_FogOfWar.class );
		if( null != console )
			console.refresh();

		return console;
	}

	public final <C extends Console_Abstract> C demandLibraryConsole( Class<C> clazz ){
		return demandSection(accessMenu().accessLibrary(), clazz );
	}

	private ActiveEffectsGump _gumpActiveEffects;
	private DownloadedContentGump _dlc;

	@Override
	public AbstractTabletopGump[] defineAdditionalGumps(){
		// Both gumps are kept in fields: updateDueToTimeChange refreshes the effects gump and
		// accessMyContent returns the content gump.
		_gumpActiveEffects = new ActiveEffectsGump( this );
		_dlc = new DownloadedContentGump( this );
		return new AbstractTabletopGump[]{
				_gumpActiveEffects,
				_dlc
		};
	}

	public DownloadedContentGump accessMyContent(){
		return _dlc;
	}

	@Override
	public Console_Abstract buildOptionsConsole(){
		return new Console_DMOptions( this );
	}

	@Override public Console_CreatureTemplate buildContentForCreatureGump(GenericCreatureModel ctr) {
		try {
			// Reflection failures while building the console are printed and null is returned.
			return new Console_CreatureTemplate_GM(this, ctr);
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
			e.printStackTrace();
		}
		return null;
	}


	@Override
	public JComponent[] buildAdditionalTopNorthControls(){
		// The pause toggle starts from the "useCupHolder" preference and is bound to its hotkey;
		// isPaused applies the same value at once so the paused state matches the button.
		togglePause =  LAF.ToggleButton.png("togglePause", new ToggleCupHolderAction( this ));
		togglePause.setSelected( accessPreferences().accessBoolean("useCupHolder") );
		registerKeyTrigger( JudgeHotKeys.PAUSE_UPDATES, togglePause );
		isPaused( accessPreferences().accessBoolean("useCupHolder") );

		ToggleFogOfWarArea fogOfWarArea = new ToggleFogOfWarArea(this);
		ToggleScaleArea scaleArea = new ToggleScaleArea(this);

		// The fog-of-war and scale areas share one RelaxedButtonGroup.
		RelaxedButtonGroup group = new RelaxedButtonGroup();
		fogOfWarArea.add(group);
		scaleArea.add(group);

		return new JComponent[]{
				accessBroadcast(false),
				togglePause,
				fogOfWarArea,
				scaleArea,
				new CombatToggleArea(this),
				new ToggleRollVisibilityArea(this)
		};
	}

	public JToggleButton getCupHolder(){return togglePause;}

	/**
	 * Toggles the "useCupHolder" preference; performAdditional sets the local pause state and
	 * tells all players through the channels.
	 */
	public class ToggleCupHolderAction extends BasicPreferenceToggleAction{
		DM _dm;
		private ToggleCupHolderAction( DM dm ){
			super( dm, "Pause Updates", "useCupHolder" );
			putValue( Action.SHORT_DESCRIPTION,
					"Pause updates to connected Players " + LAF.getAccText( JudgeHotKeys.PAUSE_UPDATES ) );
			_dm = dm;
		}

		@Override
		protected void performAdditional( boolean isOn ){
			if( isOn ){

				_dm.isPaused(true);
				_dm.accessChannels().broadcastPauseChanged(true);
			}else{
				_dm.isPaused(false);
				_dm.accessChannels().broadcastPauseChanged(false);
			}
		}
	}


	//====Broadcast Button===============================================================================
	public synchronized BroadcastArea accessBroadcast( boolean center ){
		// The area is created once under the instance lock and then reused; every call returns the
		// same instance.
		if( null == this._areaBroadcast)
			this._areaBroadcast = new BroadcastArea( this );
		return _areaBroadcast;
	}
//===========================================================



	@Override
	public boolean accessCountDiagonalAsExtra(){
		return accessPreferences().accessBoolean( "countExtra" );
	}

	@Override
	public int accessUnitResolution(){
		// The preference string is parsed and values outside 1 to 10 fall back to 2, e.g. "0"
		// gives 2 and "4" gives 4; a non-numeric value throws NumberFormatException.
		int retv = Integer.valueOf( (String)accessPreferences().accessObject( "unitResolution" ) );
		if( retv<1 || retv>10 )
			retv = 2;
		return retv;
	}

	@Override
	public void assignCountDiagonalAsExtra( boolean countExtra ){
		// Each setter saves the preferences at once.
		accessPreferences().assignBoolean( "countExtra", countExtra );
		savePreferences();
	}

	@Override
	public void assignUnitResolution( String resolution ){
		accessPreferences().assignObject( "unitResolution", resolution );
		savePreferences();
	}

	@Override
	public String accessUnits(){
		return accessPreferences().accessUnits().accessMode();
	}

	@Override
	public void assignUnits( String units ){
		accessPreferences().accessUnits().assignMode( units );
		// The map view is redrawn before saving so distances show in the new units.
		accessMapView().refresh();
		savePreferences();
	}

	public void updateDueToTimeChange(){
		// Called after the game time changes; creature consoles and the active-effects gump are
		// refreshed.
		accessMenu().updateCreatureConsoles();
		_gumpActiveEffects.refresh();
	}

	@Override
	protected EnhancedGameLogInputPanel.Controller buildGameLogInputController(){
		return new DMGameLogInputController(this);
	}

	@Override
	public void addRESImageUpdateListener( RESImageUpdateListener listener ){

	}

	@Override
	public void removeRESImageUpdateListener( RESImageUpdateListener listener ){

	}

	public final CreatureInPlay accessCreatureNative( Long UIN ){
		return (CreatureInPlay)accessCreature( UIN );
	}

	@Override
	public RosterGump.Control[] buildRosterControls(){
		return new RosterGump.Control[]{
				new DMRosterInitControl( this ),
				new DMRosterStandbyControl( this )
		};
	}


	public void resetMissingImageIDs(){
		GameModel game = this.accessGameNative();

		// Each creature and each open map is reset separately, so one failure is logged and the
		// rest continue.
		for( AbstractCreatureInPlay mini : game.getAllCreatures() ){
			try{
				DMImageProvider.resetMissingImageIDs( _res, mini );
			}catch( Exception e ){
				LoggingManager.warn( DM.class, "Failed to resetMissingImageIDs for " + mini, e );
			}
		}

		for( DMMapModel map : _maps.accessOpenMaps() ){
			try{
				DMImageProvider.resetMissingImageIDs( _res, map );
			}catch( Exception e ){
				LoggingManager.warn( DM.class, "Failed to resetMissingImageIDs for " + map, e );
			}

		}
	}

	@Override
	public File getFixedPrefParentFolder() {
		// A relative folder, resolved against the working directory.
		return new File("judge");
	}

	public JudgeFolderManager getJudgeFolderManager(){
		return this.judgeFolderManager;
	}

	public  HandoutMemory accessHandoutMemory(){
		return this._handoutMemory;
	}

	@Override
	public void rotateCreatures( AbstractCreatureInPlay[]creatures, int delta ){
		// Rotation is applied locally and the view redrawn; unlike setCreatureRotation, no
		// creature is sent to players.
		for( int i=0; i<creatures.length; i++ )
			((CreatureInPlay)creatures[i]).getTemplate().rotate(delta);
		accessMapView().refresh();

	}

	@Override
	public void setCreatureRotation( AbstractCreatureInPlay[]creatures, int facing ){
		for( int i=0; i<creatures.length; i++ ) {
			((CreatureInPlay)creatures[i]).getTemplate().setFacing(facing);
			lg.warn("[setCreatureRotation] sending Creatures as part of setting creature rotation");
			accessChannels().sendCreature((CreatureInPlay)creatures[i]);
		}
		accessMapView().refresh();
	}

	@Override
	public boolean isRotateArrow(){
		return accessPreferences().accessBoolean("showRotatedArrow");
	}

	@Override
	public boolean isRotatePic(){
		return accessPreferences().accessBoolean("showRotatedPic");
	}

	@Override
	public boolean isRotateInverted() {
		return accessPreferences().accessBoolean("invertedRotate");
	}

	@Override
	public boolean isDamageRevealedInRoster(){
		// Damage counts as revealed for any value other than "None", including an unset
		// preference.
		return !"None".equals( accessPreferences().accessObject( "damageReveal" ) );
	}

	@Override
	public File getRESLocation(){
		return accessCampaignConcrete().getRES();
	}

	@Override
	public String getDLCKey(){
		// The key stored for the GM's username; accessDLCKey keeps asking until this is non-null
		// or the user cancels.
		String judgeDecryptKey = _res.findClientKey( accessUsername() );

		if( null == judgeDecryptKey ){
			LoggingManager.warn( DM.class, "GM does not have DLC key" );
		}

		return judgeDecryptKey;
	}

	@Override
	public CryptPacket getCryptPacket(){
		CryptPacket packet = _res.findCryptPacket( accessUsername() );

		if( null == packet ){
			LoggingManager.warn( DM.class, "GM does not have CryptPacket" );
		}

		return packet;
	}

	@Override
	public void clearImageCache(){
		// Keeps the images named by buildRetainers and clears the rest.
		_res.clearImageCache( this.buildRetainers() );
	}

	@Override
	protected boolean allowExit(){
		// Exit is refused while the live connection is in use.
		if( _liveCoupling.isAcquired() ){
			D20LF.Dlg.showInfo( accessAppBlockerView(), "D20PRO is currently connected to the Live Server." +
					" Please wait for the operation to complete and try again." );
			return false;
		}

		try{
			if( !ProductPublisherWRP.isCurrentlyShowing() )
				return true;
			D20LF.Dlg.showInfo( accessAppBlockerView(), "You must close the Product Publishing before exiting D20PRO." );
			ProductPublisherWRP.demand( this );
			return false;
		}catch( NoClassDefFoundError ncdfe ){
			return true;
		}catch( Exception e ){
			e.printStackTrace();
			return true;
		}
	}

	public void sendDiscreetMessage(String username, String txt) {

		// "Publicly Owned" sends to every connected client; any other name goes to that one
		// player, and an unknown name is only logged.
		if (username.equals("Publicly Owned")) {
			List<ConnectionToClient.ClientKey> keys = this._transport.getClientKeys();
			for (ConnectionToClient.ClientKey k : keys) {
				if (k == null) {
					LoggingManager.warn(DM.class, "There is no Player found named: " + username);
					continue;
				}
				try {
					PCStubOnDM stub = (PCStubOnDM) accessTransport().accessStubForClient(k);
					stub.discreteMessage(txt);
				} catch (TransportException te) {
					LoggingManager.warn( DM.class, "Failed to discreteMessage", te );
				}
			}
		} else {
			ConnectionToClient.ClientKey key = accessClientKey(username);
			if (key != null) {
				try {
					PCStubOnDM stub = (PCStubOnDM) accessTransport().accessStubForClient(key);
					stub.discreteMessage(txt);
				} catch (TransportException te) {
					LoggingManager.warn(DM.class, "Failed to discreteMessage", te);
				}
			} else {
				LoggingManager.warn(DM.class, "There is no Player found named: " + username);
			}
		}
	}

	private MapInstrument_FogOfWar _fowInstrument;
	private Console_FogOfWar _consoleFogOfWar;

	public Console_FogOfWar peekFowConsole(){
		// The view is built lazily on first access; defineTools must have created the console
		// first.
		if( !_consoleFogOfWar.isViewValid() )
			_consoleFogOfWar.buildView();
		return _consoleFogOfWar;
	}

	public MapInstrument_FogOfWar peekFowInstrument(){
		// Null until pokeFowInstrument sets it; init_PostContent's deferred UI step reads it to
		// attach key triggers.
		return _fowInstrument;
	}

	public void pokeFowInstrument( MapInstrument_FogOfWar fowInstrument ){
		_fowInstrument = fowInstrument;
	}


	private MapInstrument_ImageScaler _scaleInstrument;

	private Console_ImageScaler _consoleScale;

	public Console_ImageScaler peekScaleConsole(){
		// Same lazy view building as the fog-of-war console, for the scaler console created in
		// defineTools.
		if( !_consoleScale.isViewValid() )
			_consoleScale.buildView();
		return _consoleScale;
	}

	public MapInstrument_ImageScaler peekScaleInstrument(){
		return _scaleInstrument;
	}

	public void pokeScaleInstrument( MapInstrument_ImageScaler scaleInstrument ){
		_scaleInstrument = scaleInstrument;
	}


	@Override
	protected MainMenu.Extensions buildMainMenuExt(){
		return new MainMenu.Extensions(){
			@Override
			public JComponent buildContent_AgainstMainButton() {
				// Save and properties start disabled and are enabled by the map listener whenever
				// a map is reported, and disabled again when it reports none.
				final JButton buttonSave = LAF.Button.png( "save", new SaveMapAction( DM.this ) );
				final JButton buttonProp = LAF.Button.png( "properties", new EditMapPropertiesAction( DM.this ) );

				buttonSave.setEnabled( false );
				buttonProp.setEnabled( false );

				final JComponent area = LAF.Area.clear( new VerticalFlowLayout(VerticalFlowLayout.TOP,0,4) );
				area.setBorder( D20LF.Brdr.padded( 4 ) );
				area.add( buttonSave );
				area.add( buttonProp );

				_maps.addListener( new DMManyMapView.MapListener(){
					@Override
					public void mapUpdated( DMMapModel map ){
						boolean hasMap = null != map;

						buttonSave.setEnabled( hasMap );
						buttonProp.setEnabled( hasMap );
					}
				} );

				return LAF.Area.Floating.vertical( LAF.Area.Hugging.right( area ) );
			}
		};
	}

	@Override
	protected void addPluginsToLifecycle( PluginLifecycle plugins ){
		try{
			// Each stored plugin is loaded on its own, so one failure is logged and the rest still
			// load; failing to list the plugins shows an error.
			ArrayList<StoredPluginReference> storedPlugins = peekStoredPlugins();
			for( StoredPluginReference ref : storedPlugins ){
				LoggingManager.info( DM.class, "Adding plugin: " + ref );
				try{
					String byteKey = ref.peekByteKey();
					byte[] data = ref.peekRawBytes(null);
					peekPlugins().add( byteKey, data, accessAppBlockerView() );
				}catch( Exception e ){
					LoggingManager.severe( DM.class, "Failed to load plugin", e );
				}
			}
		}catch( UserVisibleException uve ){
			D20LF.Dlg.showError( accessFrame(), uve );
		}
	}

	public String peekLicenseHolder(){
		return accessRES().getServerOwner();
	}

	@Override
	public void recognizeCreatureTemplateChange(CreatureTemplateChange<?> change ){
		// The change is applied to the template, traits are refreshed and the creature is synced
		// with the library before it is sent to players.
		long uin = change.getTargetUIN();
		GenericCreatureModel ctr = this._game.accessCreatureByUIN(uin);
		if( null != ctr ){

			change.apply(ctr.getTemplate());
			ctr.getTemplate().refreshTraits();
			accessFeatureBehaviorLibrary().syncCreatureWithLibrary( ctr.getTemplate() );
			accessChannels().sendCreature( (CreatureInPlay)ctr );

				accessMapView().refresh();

		}else
			LoggingManager.severe( DM.class, "Creature not present: " + uin );
	}

	@Override
	public SRDServices peekSRDServices(){
		// A new services object is created on every call.
		return new SRDServices_DM( this );
	}

	@Override
	public void triggerRemoteHyperlink( D20Hyperlink link ){
		// A null exclusion key sends the hyperlink to every client.
		accessChannels().triggerHyperlink( link, null );
	}

	public LiveCoupling peekLive(){
		return _liveCoupling;
	}

	@Override
	public Optional<Short> assimilateImage( String name, File file, String category, String path, boolean requireSquare )
			throws UserVisibleException{
		// Each import uses a new assimilator for this instance.
		return new ImageAssimilator( this ).assimilateImage( name, file, category, path, requireSquare );
	}

	// SETTINGS
	public void setChannel(GameLobbySession gameSession, String channelId) {
		try {
			// Sets the preference, ignoring any failure, and clears the stored channel, which
			// leaves isGameSession false.
			this.accessPreferences().assignBoolean("useRabbitMQ", true);
		} catch (Exception e) {

		}
		this._gameChannel = null;
	}

	public String getChannel() {
		return _gameChannel;
	}

	public void OpenPCView(){
	}
}
