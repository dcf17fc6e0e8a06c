/*
 * Keeps an application's preferences as one string-keyed map of mixed values, seeded with defaults
 * by the constructor and read or written through typed accessors. The constructor stores a value
 * under nearly every KEY_ constant, then asks the rules singleton for add-on preferences and lets
 * those overwrite same-named keys. Boolean reads fall back to false for absent keys and object
 * reads return null, while the load variants substitute a caller's default without storing it. The
 * accessors for units, fast skills and the image shaper store a fresh object when theirs is null,
 * so those three never return null. Two deprecated methods expose or merge the raw map directly.
 */
package com.calsatro.d20.common.options;

import com.ralvavia.common.hyperlink.HyperlinkTriggerMode;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.dm.options.D20PreferenceModel_ImportCreatureImage;
import com.calsatro.res.RESImageShaper;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the preferences keyed by name, with accessors for the common value types.
 * Use accessObject for odd/special cases.
 */
public class D20PreferencesModel {
	/**
	 * Each constant is the literal map key one preference is stored under; the strings, not the
	 * constant names, are what getPrefs and setPrefs see, so changing a string changes which
	 * stored entry is read.
	 */
	public static final String KEY_GAME_SYSTEM = "gameSystem";

	public static final String KEY_FULL_SCREEN = "fullScreen";

	public static final String KEY_SOUND_ON = "soundOn";
        
        /**
         * The constructor gives no default for this key, nor for DICE_DIR, KEY_USE_PUBNUB,
         * KEY_USE_TORG_DICE or KEY_ALLOWS_PLAYERS_TO_OPEN_DOORS, so accessBoolean reports false
         * for them until something assigns them.
         */
        public static final String KEY_JXBROWSER_SOUND_ON = "jxSoundOn";

	public static final String KEY_SHOW_ID_ON = "imageIDOn";

	public static final String KEY_AUTOSCROLL = "autoscroll";

	public static final String KEY_MOUSEZOOM = "mousezoom";

	public static final String KEY_ALLOW_HINTS = "allowHints";

	public static final String KEY_CONFIRM_EXIT = "confirmExit";

	public static final String KEY_OPAQUE_GUMP = "opaqueGump";

	public static final String KEY_SHOW_CREATURE_BORDER = "showCreatureBorder";

	public static final String KEY_SHOW_GENERAL_ADVANCED = "showGeneralAdvanced";

	public static final String KEY_SHOW_GAME_TIME = "showGameTime";

	public static final String KEY_DECLARE_ATTACKS_ONE_CLICK = "declareAttacksOneClick";

	public static final String KEY_SHOW_CREATURE_MENU_BUTTON = "showCreatureMenuButton";

	public static final String KEY_SHOW_TOOLTIP = "showTooltips";

	public static final String KEY_MAX_IMAGE_DIM = "maxImgDim";

	public static final String KEY_ALT_SOUND = "altSound";
        
        public static final String KEY_TRIGGER_HYPERLINK = "triggerHyperlink";

	public static final String KEY_PROMPT_GUMP_CLOSE = "promptGumpClose";

	public static final String KEY_IMPORT_CTR_IMG = "createCreatureImage";

	public static final String KEY_DEFAULT_TEMPLATE_COLOR = "Template Color";

	public static final String KEY_DEFAULT_TEMPLATE_ALPHA = "Template Alpha";

	public static final String KEY_NATIVE = "nativeFileChooser";

	public static final String KEY_UNITS = "units";

	public static final String KEY_FAST_SKILLS = "fastSkills";

	public static final String KEY_USE_FLAT_AC = "useFlatAC";

	public static final String KEY_USE_TOUCH_AC = "useTouchAC";

	public static final String DICE_DIR = "diceDir";

	public static final String KEY_USE_INSPIRATION = "useInspiration";

	public static final String KEY_USE_DEATH_SAVES = "useDeathSaves";

	public static final String KEY_RULES_ADDON = "addOnRules";

	public static final String KEY_SHOW_STATUS_MARKERS = "showStatusMarkers";

	public static final String KEY_USE_RABBITMQ = "useRabbitMQ";
        
        public static final String KEY_PAIZO_TOKEN = "paizoAuthorization";
        
        public static final String KEY_SHOW_FOW_EDGES_TO_PLAYERS = "showFOWEdgesToPlayers";
        
        public static final String KEY_FORCE_BONUS_SPELLS = "forceBonusSpells";
        
        public static final String KEY_CUSTOM_SHEET_URL = "customSheetURL";
        
        public static final String KEY_CUSTOM_ROLL_URL = "customRollURL";
        
        public static final String KEY_CUSTOM_DICE_SCALE = "customDiceScale";
        
        public static final String KEY_CUSTOM_CARD_URL = "customCardURL";
                
        public static final String KEY_VIDEO_BG_URL = "videoBGURL";
        
        public static final String KEY_MAX_SEGMENTATION = "maxSegmentation";
        
        public static final String KEY_SCALE_TO_X = "scaleToX";
        
        public static final String KEY_SCALE_TO_Y = "scaleToY";
        
        public static final String KEY_SCALE_TO_DIAG = "scaleToDiag";
        
        public static final String KEY_ZOOM_LOCK = "zoomLock";
        
        public static final String KEY_MAP_PING_COLOR = "mapPingColor";
        
        public static final String KEY_THEME = "theme";
        
        public static final String KEY_THEME_BG_COLOR = "themeBGColor";
        
        public static final String KEY_BROWSER_OPTIONS = "browserOptions";
        
        public static final String KEY_ENFORCE_MAP_BOUNDS = "enforceMapBounds";
        
        public static final String KEY_TRACKED_POOLS = "trackedPools";
        
        public static final String KEY_SHOW_PLAYER_LIST = "showPlayerList";	
        
        public static final String KEY_PUSH_TO_3D_DICE = "enablePushTo3DDice";
        
        public static final String KEY_MOVEMENT_MOUSE_RETICLE = "enableMovementMouseReticle";
        
        public static final String KEY_VIDEO_QUALITY = "videoQuality";
        
        public static final String KEY_GAME_SYSTEM_DICE = "gameSystemDice";
        
        public static final String KEY_3D_DICE_FADE_SPEED = "diceFadeSpeed";
        
        public static final String KEY_USE_SAVES_AS_AC = "useSavesAsAC";
        
        public static final String KEY_SHOW_ADVANCED_FOG_OF_WAR = "showAFOW";
        
        public static final String KEY_ENABLE_BROWSER_LAYERS = "enableBrowserLayers";
        
        public static final String KEY_ENABLE_DISCORD_NATIVE = "enableDiscordNative";
        
        public static final String KEY_DEFAULT_REMOTE_INVOCATION_TIMEOUT = "defaultRemoteInvocationTimeout";
        
        public static final String KEY_DEFAULT_ENTITY_DOWNLOAD_TIMEOUT = "defaultEntityDownloadTimeout";
        
        public static final String KEY_ENABLE_EXPERIMENTAL_UI = "enableExperimentalUI";
        
        public static final String KEY_USE_ATTRIBUTE_OVERRIDES = "useAttributeOverrides";        
        
        public static final String KEY_USE_PUBNUB = "usePubNub";
        
        public static final String KEY_SHOW_ROSTER_EVENTS = "showRosterEvents";	        
        
        public static final String KEY_ENABLE_VERBOSE_DISPATCH_LOGGING = "enableVerboseDispatchLogging";
        
        public static final String KEY_ENABLE_VERBOS_ROSTER = "enableVerboseRoster";	 
        
        public static final String KEY_USE_EXPLORATION_MODE = "isUseExplorationMode";	 
        
        public static final String KEY_USE_VERTICAL_TOP_MENU_LAYOUT = "useVerticalTopMenuLayout";
        
        public static final String KEY_USE_DOCKABLE_UI = "useDockableUI";	     
        
        public static final String KEY_USE_TORG_DICE = "useTorgDice";
        
        public static final String KEY_USE_SLOWER_DICE = "useFasterDice";
        
        public static final String KEY_SHOW_FPS = "showFPS";
        
        public static final String KEY_ALLOWS_PLAYERS_TO_OPEN_DOORS = "allowPlayersToOpenDoors"; 
        

	/**
	 * Single backing store shared by every accessor; values are Boolean, Integer, String, Color,
	 * model objects or null, and HashMap accepts a null value, so a key can be present yet map to
	 * null.
	 */
	private final HashMap<String, Object> _preferences = new HashMap<String, Object>();

	/**
	 * The field initializer has already run, so the map is empty when this body starts; every
	 * loadBoolean, loadObject, accessBoolean and accessObject call below therefore yields its
	 * default, false or null, and each assign stores that result, leaving the key present.
	 */
	public D20PreferencesModel() {
		//assign the defaults, keeping values already present where loaded.
                assignBoolean(KEY_SHOW_ADVANCED_FOG_OF_WAR,true);
                assignBoolean(KEY_ENABLE_BROWSER_LAYERS,true);
		// Stored as a Color and, on the next line, as an autoboxed Integer, so readers must cast
		// to those exact types.
		assignObject(KEY_DEFAULT_TEMPLATE_COLOR, Color.RED);
		assignObject(KEY_DEFAULT_TEMPLATE_ALPHA, 100);

		assignBoolean(KEY_FULL_SCREEN, false);
		assignBoolean(KEY_SOUND_ON, true);
		assignBoolean(KEY_SHOW_ID_ON, false);
		assignBoolean(KEY_AUTOSCROLL, false);

		assignBoolean(KEY_MOUSEZOOM, true);
		assignBoolean(KEY_ALLOW_HINTS, true);
		assignBoolean(KEY_NATIVE, false);
		assignBoolean(KEY_CONFIRM_EXIT, true);
		assignBoolean(KEY_OPAQUE_GUMP, false);
		assignBoolean(KEY_SHOW_CREATURE_BORDER, true);
		assignBoolean(KEY_SHOW_GENERAL_ADVANCED, false);
		assignBoolean(KEY_SHOW_GAME_TIME,true);
		assignBoolean(KEY_DECLARE_ATTACKS_ONE_CLICK, true);
		assignBoolean(KEY_SHOW_CREATURE_MENU_BUTTON, true);
		assignBoolean(KEY_SHOW_TOOLTIP, true);
		assignBoolean(KEY_ALT_SOUND, false);
		assignBoolean(KEY_PROMPT_GUMP_CLOSE, false);
		assignBoolean(KEY_USE_RABBITMQ, false);
                // loadBoolean returns true only when the key holds true, otherwise the given
                // default; on this empty map it simply yields the default written here.
                assignBoolean(KEY_SHOW_ROSTER_EVENTS, loadBoolean(KEY_SHOW_ROSTER_EVENTS, false));
                assignBoolean(KEY_USE_DOCKABLE_UI, loadBoolean(KEY_USE_DOCKABLE_UI, false));
                assignBoolean(KEY_ENABLE_VERBOS_ROSTER, loadBoolean(KEY_ENABLE_VERBOS_ROSTER, false));
                assignBoolean(KEY_ENFORCE_MAP_BOUNDS, loadBoolean(KEY_ENFORCE_MAP_BOUNDS, true));		
                assignBoolean(KEY_USE_VERTICAL_TOP_MENU_LAYOUT, loadBoolean(KEY_USE_VERTICAL_TOP_MENU_LAYOUT, false));		

		// The default model object is built before loadObject runs, even when a stored value would
		// win; loadObject does not store it, which is why its result is assigned back.
		assignObject(KEY_IMPORT_CTR_IMG, loadObject(KEY_IMPORT_CTR_IMG, new D20PreferenceModel_ImportCreatureImage()));
		assignObject(KEY_UNITS, loadObject(KEY_UNITS, new D20PreferenceModel_Units()));
		assignObject(KEY_FAST_SKILLS, loadObject(KEY_FAST_SKILLS, new D20PreferenceModel_FastSkills()));
                assignObject(KEY_PAIZO_TOKEN, loadObject(KEY_PAIZO_TOKEN, ""));
                assignBoolean(KEY_SHOW_FOW_EDGES_TO_PLAYERS, loadBoolean(KEY_SHOW_FOW_EDGES_TO_PLAYERS, false));
                assignBoolean(KEY_FORCE_BONUS_SPELLS, loadBoolean(KEY_FORCE_BONUS_SPELLS, false));
                // accessObject returns null here, so these keys are stored with a null value; a
                // later loadObject on them still returns its default because null counts as
                // missing.
                assignObject(KEY_CUSTOM_SHEET_URL, accessObject(KEY_CUSTOM_SHEET_URL));
                assignObject(KEY_CUSTOM_ROLL_URL, accessObject(KEY_CUSTOM_ROLL_URL));
                assignObject(KEY_CUSTOM_CARD_URL, accessObject(KEY_CUSTOM_CARD_URL));
                assignObject(KEY_VIDEO_BG_URL, accessObject(KEY_VIDEO_BG_URL));
                assignObject(KEY_SHOW_STATUS_MARKERS, accessObject(KEY_SHOW_STATUS_MARKERS));
                // Numeric defaults such as 5 are boxed to Integer, so a reader casting to another
                // wrapper type fails.
                assignObject(KEY_MAX_SEGMENTATION, loadObject(KEY_MAX_SEGMENTATION, 5));
                
                assignObject(KEY_THEME, loadObject(KEY_THEME, "none"));
                assignObject(KEY_THEME_BG_COLOR, accessObject(KEY_THEME_BG_COLOR));
                assignObject(KEY_BROWSER_OPTIONS, accessObject(KEY_BROWSER_OPTIONS));

		// The value comes from a method on the rules singleton named by this string; any exception
		// falls back to the current entry, which on a fresh model is null.
		try {
			assignObject(KEY_RULES_ADDON, Rules.getInstance().invokeMethod("Rules.D20PreferencesModel_AddOn.accessPrefs"));			
		} catch (Exception giveUp) {
			assignObject(KEY_RULES_ADDON, accessObject(KEY_RULES_ADDON));
		}

		// Unlike most entries, the image shaper and hyperlink mode are set unconditionally to a
		// new shaper and the LocalAndRemote constant rather than loaded.
		assignObject(KEY_MAX_IMAGE_DIM, new RESImageShaper());
		assignObject(KEY_TRIGGER_HYPERLINK, HyperlinkTriggerMode.LocalAndRemote);

		// accessBoolean on an absent key returns false, so these lines store an explicit false and
		// make the key present.
		assignBoolean(KEY_USE_INSPIRATION, accessBoolean(KEY_USE_INSPIRATION));
		assignBoolean(KEY_USE_DEATH_SAVES, accessBoolean(KEY_USE_DEATH_SAVES));
		assignBoolean(KEY_USE_FLAT_AC, accessBoolean(KEY_USE_FLAT_AC));
		assignBoolean(KEY_USE_TOUCH_AC, accessBoolean(KEY_USE_TOUCH_AC));
		assignBoolean(KEY_SHOW_PLAYER_LIST, accessBoolean(KEY_SHOW_PLAYER_LIST));	
                assignBoolean(KEY_USE_EXPLORATION_MODE, accessBoolean(KEY_USE_EXPLORATION_MODE));
		
		// The game system is set to Default unconditionally; accessGameSystem is the read path
		// that also pushes it into the rules.
		assignObject(KEY_GAME_SYSTEM, "Default");
                // Screen-scaling defaults 1920, 1080 and 20 go in as Integers, like the timeout
                // and dice values further down.
                assignObject(KEY_SCALE_TO_X, loadObject(KEY_SCALE_TO_X, 1920));
                assignObject(KEY_SCALE_TO_Y, loadObject(KEY_SCALE_TO_Y, 1080));
                assignObject(KEY_SCALE_TO_DIAG, loadObject(KEY_SCALE_TO_DIAG, 20));
                assignObject(KEY_GAME_SYSTEM_DICE, loadObject(KEY_GAME_SYSTEM_DICE, "1d20"));
                assignBoolean(KEY_ZOOM_LOCK, accessBoolean(KEY_ZOOM_LOCK));
                assignObject(KEY_MAP_PING_COLOR, accessObject(KEY_MAP_PING_COLOR));
		assignObject(KEY_TRACKED_POOLS, accessObject(KEY_TRACKED_POOLS));
		assignObject(KEY_VIDEO_QUALITY, accessObject(KEY_VIDEO_QUALITY));
		
		assignBoolean(KEY_PUSH_TO_3D_DICE, loadBoolean(KEY_PUSH_TO_3D_DICE, true));
                assignBoolean(KEY_MOVEMENT_MOUSE_RETICLE, accessBoolean(KEY_MOVEMENT_MOUSE_RETICLE));
		
                assignObject(KEY_3D_DICE_FADE_SPEED, loadObject(KEY_3D_DICE_FADE_SPEED, 100));
                assignBoolean(KEY_USE_SAVES_AS_AC, accessBoolean(KEY_USE_SAVES_AS_AC));
		
		assignBoolean(KEY_USE_ATTRIBUTE_OVERRIDES, accessBoolean(KEY_USE_ATTRIBUTE_OVERRIDES));				
		assignBoolean(KEY_ENABLE_DISCORD_NATIVE, accessBoolean(KEY_ENABLE_DISCORD_NATIVE));		
                
		assignObject(KEY_DEFAULT_REMOTE_INVOCATION_TIMEOUT, loadObject(KEY_DEFAULT_REMOTE_INVOCATION_TIMEOUT, 12000));
		assignObject(KEY_DEFAULT_ENTITY_DOWNLOAD_TIMEOUT, loadObject(KEY_DEFAULT_ENTITY_DOWNLOAD_TIMEOUT, 60000));

		assignBoolean(KEY_ENABLE_EXPERIMENTAL_UI, accessBoolean(KEY_ENABLE_EXPERIMENTAL_UI));
		
		assignBoolean(KEY_ENABLE_VERBOSE_DISPATCH_LOGGING, accessBoolean(KEY_ENABLE_VERBOSE_DISPATCH_LOGGING));				
                
                assignObject(KEY_CUSTOM_DICE_SCALE, loadObject(KEY_CUSTOM_DICE_SCALE, 100));
		
		assignBoolean(KEY_USE_SLOWER_DICE, accessBoolean(KEY_USE_SLOWER_DICE));
                assignBoolean(KEY_SHOW_FPS, accessBoolean(KEY_SHOW_FPS));
					
		// Runs last so any add-on entry from the rules overwrites a same-named key assigned above;
		// if the rules map held KEY_USE_INSPIRATION's string with true, the false stored earlier
		// would be replaced.
		loadAddOnPrefsFromRules();
	}
	
	/**
	 * Copies each entry of the rules' ADDON field into the map as a boolean. It is public and can
	 * be called again; each call overwrites the same keys.
	 */
	public void loadAddOnPrefsFromRules() {
		try {
                    // The system is queried first, so if that call throws, no add-on entry is
                    // assigned at all.
                    String system = (String) Rules.getInstance().invokeMethod("Rules.GameSystem.getSystem()");
                    Map<String,Object> ADDONS = (Map<String,Object>) Rules.getInstance().getFieldValue("Rules.Prefs.ADDON");
                    // Each value is cast to Boolean and unboxed, so a non-Boolean throws
                    // ClassCastException and a null throws NullPointerException; the catch below
                    // ends the loop there, and entries assigned before it stay. A null ADDONS map
                    // likewise lands in the catch.
                    for(Map.Entry<String,Object> entry:ADDONS.entrySet()) {
                    	assignBoolean(entry.getKey(), (Boolean) entry.getValue());
                    }
		} catch (Exception ohwell) {
			//maybe the rules does not support ADDON prefs.
		}
	}

	/**
	 * Overwrites any previous value for the key; a null value is stored as such rather than
	 * removing the key.
	 */
	public final void assignObject(String key, Object value) {
		_preferences.put(key, value);
	}

	/**
	 * Returns null both for an absent key and for one stored with null, so callers cannot tell the
	 * two apart here.
	 */
	public final Object accessObject(String key) {
		return _preferences.get(key);
	}

	/**
	 * Falls back to defVal when the key is absent or holds null, and never stores defVal; with
	 * maxSegmentation absent, loadObject(KEY_MAX_SEGMENTATION, 5) returns 5 and the map stays
	 * unchanged.
	 */
	public final Object loadObject(String key, Object defVal) {
		Object retv = _preferences.get(key);
		if (retv == null) {
			return defVal;
		}

		return retv;
	}

	/**
	 * The result is true if the key holds true, else defValue: a stored false with default true
	 * yields true, and a stored true with default false yields true.
	 */
	public final boolean loadBoolean(String key, boolean defValue) {
		if (accessBoolean(key)) {
			return accessBoolean(key);
		}
		return defValue;
	}

	/**
	 * An absent key gives false; a present key is cast to Boolean, so a value of another type
	 * throws ClassCastException.
	 */
	public final boolean accessBoolean(String key) {
		if (!_preferences.containsKey(key)) {
			return false;
		}
		return ((Boolean) _preferences.get(key)).booleanValue();
	}

        /**
         * Get-or-insert: when the key is absent, val is stored first, so accessBoolean("x", true)
         * on a missing key stores and returns true, and later calls return the stored value
         * instead of val.
         */
        public final boolean accessBoolean(String key, Boolean val)
        {
            if(!_preferences.containsKey(key))
                _preferences.put(key, val);
            return (boolean)_preferences.get(key);
        }
                
	/**
	 * Casts the stored entry with no fallback, so it returns null when the entry is null, unlike
	 * accessUnits and accessFastSkills.
	 */
	public D20PreferenceModel_ImportCreatureImage accessImportCreatureImage() {
		return ((D20PreferenceModel_ImportCreatureImage) accessObject(KEY_IMPORT_CTR_IMG));
	}

	/**
	 * Stores a Boolean, the type accessBoolean casts to.
	 */
	public final void assignBoolean(String key, boolean value) {
		_preferences.put(key, new Boolean(value));
	}

	/**
	 * Every call also sets the rules singleton's system to the returned name, so this read has a
	 * side effect; a missing name is logged, replaced by Default and stored.
	 */
	public final String accessGameSystem() {
		String gs = (String) accessObject(KEY_GAME_SYSTEM);
		if (null == gs) {
			LoggingManager.warn(D20PreferencesModel.class, "GameSystem was null");
			gs = "Default";
			assignObject(KEY_GAME_SYSTEM, gs);
		}
		Rules.getInstance().setSYSTEM(gs);
		return gs;
	}

	/**
	 * A null entry is logged and replaced by a new model that is stored, so repeated calls return
	 * the same instance.
	 */
	public final D20PreferenceModel_Units accessUnits() {
		D20PreferenceModel_Units units = (D20PreferenceModel_Units) accessObject(KEY_UNITS);
		if (null == units) {
			LoggingManager.warn(D20PreferencesModel.class, "D20PreferenceModel_Units was null");
			units = new D20PreferenceModel_Units();
			assignObject(KEY_UNITS, units);
		}
		return units;
	}

	/**
	 * Same repair as accessUnits: a null entry is logged, replaced and stored.
	 */
	public final D20PreferenceModel_FastSkills accessFastSkills() {
		D20PreferenceModel_FastSkills fastSkills = (D20PreferenceModel_FastSkills) accessObject(KEY_FAST_SKILLS);
		if (null == fastSkills) {
			LoggingManager.warn(D20PreferencesModel.class, "D20PreferenceModel_FastSkills was null");
			fastSkills = new D20PreferenceModel_FastSkills();
			assignObject(KEY_FAST_SKILLS, fastSkills);
		}
		return fastSkills;
	}

	/**
	 * Repairs a null entry the same way as accessUnits: logs a warning, stores a new shaper and
	 * returns it.
	 */
	public final RESImageShaper peekImageShaper() {
		RESImageShaper shaper = ((RESImageShaper) accessObject(KEY_MAX_IMAGE_DIM));
		if (null == shaper) {
			LoggingManager.warn(D20PreferencesModel.class, "RESImageShaper was null");
			shaper = new RESImageShaper();
			assignObject(KEY_MAX_IMAGE_DIM, shaper);
		}
		return shaper;
	}
	
	/**
	 * Returns the live backing map itself, so writes through it skip the typed assign methods and
	 * the types the accessors cast to.
	 */
	@Deprecated
	public final HashMap<String, Object> getPrefs() {
		return _preferences;
	}
	
	/**
	 * Merges rather than replaces: matching keys are overwritten and keys missing from options
	 * keep their current values, including the constructor's defaults.
	 */
	@Deprecated
	public final void setPrefs(HashMap<String, Object> options) {
		for (Map.Entry<String, Object> entry : options.entrySet()) {
			_preferences.put(entry.getKey(), entry.getValue());
		}
	}

}
