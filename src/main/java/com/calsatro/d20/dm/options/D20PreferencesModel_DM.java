/*
 * Keeps the DM's preferences as named entries in the inherited preferences model, read and written
 * through accessBoolean/accessObject and assignBoolean/assignObject. The constructor seeds most
 * entries with fixed defaults, while a few are re-assigned from their current value instead of a
 * literal. Typed peek/poke and access methods wrap these stores with casts. Several of them
 * recover from a missing or unexpected value: the sound list falls back to the application's sound
 * map, the maximum class level to the rules value or 20, and the damage reveal mode to All.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.d20.dm.console.createmap.CreateMapDefinition;
import com.calsatro.d20.dm.console.mapwizard.MapWizardDefinition;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.List;

public final class D20PreferencesModel_DM extends D20PreferencesModel {
    /**
     * The accessors look up these string values, not the constant names, so changing a value
     * points every accessor and default that uses it at a different entry.
     */
    public static final String KEY_ON_TARGET = "On Target";
    public static final String KEY_ON_CASTER = "On Caster";
    public static final String KEY_ON_CANCEL = "On Cancel";
    public static final String KEY_ON_STAY = "On Stay";
    public static final String KEY_ON_ENTER = "On Enter";
    public static final String KEY_ON_EXIT = "On Exit";
    public static final String KEY_PAUSE_ON_TRIGGER_EVENT = "Pause on Triggered Event";
    public static final String KEY_AUTO_BROADCAST = "autoBroadcast";
    public static final String KEY_AUTO_MERGE = "autoMerge";
    public static final String KEY_AUTO_STOP_FEATURE = "autoStopFeatureUsage";
    public static final String KEY_CONFIRM_MOVES = "confirmMoves";
    public static final String KEY_SHOW_ROLLS = "showRolls";
    public static final String KEY_COUNT_EXTRA = "countExtra";
    public static final String KEY_UNIT_RESOLUTION = "unitResolution";
    public static final String KEY_AUTO_SAVE_ON_INIT = "autoSaveOnInit";
    public static final String KEY_CONFIRM_DLC_DELETE = "confirmDlcDelete";
    public static final String KEY_CONFIRM_MAP_DISCARD = "confirmMapDiscard";
    public static final String KEY_CONFIRM_POLYGON_DELETE = "confirmPolygonDelete";
    public static final String KEY_CONFIRM_TILE_DELETE = "confirmTileDelete";
    public static final String KEY_DAMAGE_REVEAL = "damageReveal";
    public static final String KEY_DAMAGE_NUMERIC_REVEAL = "damageNumericReveal";
    public static final String KEY_STATUS_REVEAL = "statusReveal";
    public static final String KEY_SHOW_HP_ZERO = "showHPZero";
    public static final String KEY_SHOW_ROTATED_PIC = "showRotatedPic";
    public static final String KEY_SHOW_ROTATED_ARROW = "showRotatedArrow";
    public static final String KEY_ROTATE_INVERTED = "invertedRotate";
    public static final String KEY_DELETE_AFTER_IMPORT = "deleteAfterImport";
    public static final String KEY_PROMPT_FOW = "promptFogOfWar";
    public static final String KEY_LIGHTS_PROMPT_FOW = "lightsPromptFogOfWar";
    public static final String KEY_AUTO_ACCEPT_FOW = "autoAcceptFogOfWar";
    public static final String KEY_SHOW_NORMALS = "showNormals";
    public static final String KEY_FORCE_LIGHTS_TO_FADE_TO_MASK = "forceLightsToFadeToMask";
    public static final String KEY_SHOW_IP = "showIP";
    public static final String KEY_USE_SPECIAL_ABILITIES = "useSpecialAbilities";

    /**
     * Read only by accessCreateMap; the constructor assigns no default under this key.
     */
    @Deprecated
    public static final String KEY_CREATE_MAP = "createMap";
    @Deprecated
    private static final String KEY_CREATE_MAP_DEF = "createMapDefinition";

    private static final String KEY_MAP_WIZARD_DEF = "mapWizardDefinition";

    public static final String KEY_ADDITIONAL_RULES = "additionalRules";
    public static final String KEY_TRUSTED_PLAYERS = "trustedPlayers";
    public static final String KEY_TRUSTED_PLAYERS_DELAY = "trustedPlayersDelay";
    public static final String KEY_OVERRIDE_CTR_MODULE = "overrideCtrModule";
    public static final String KEY_OVERRIDDEN_CTR_MODULE = "overriddenCtrModule";
    public static final String KEY_PAINT_CELLS_ABOVE = "paintCellsAbove";

    public static final String KEY_EASY_FOW = "easyFOW";
    public static final String KEY_AUTO_SAVE_RECOVERY = "autoSave";
    public static final String KEY_USE_RETRO_MARKETPLACE = "useRetroMarketplace";
    public static final String KEY_USE_CUP_HOLDER = "useCupHolder";
    public static final String KEY_CUP_HOLDER_CONTENTS = "cupHolderContents";
    public static final String KEY_FOW_SHOW_WALLS = "enableFOWShowWalls";
    public static final String KEY_FOW_SHOW_MASKS = "enableFOWShowMasks";
    public static final String KEY_FOW_SHOW_EDGES = "enableFOWShowEdges";
    public static final String KEY_FOW_SHOW_DOORS = "enableFOWShowDoors";
    public static final String KEY_FOW_USE_GRADIENTS = "enableFOWUseGradients";

    public static final String KEY_ENABLE_BLOCKLY = "enableBlockly";

    public static final String KEY_ENABLE_FOW_DEBUG = "enableFOWDebug";
    public static final String KEY_DISABLE_LIGHTS_ON_MOVE = "disableLightsOnMove";
    public static final String KEY_CUSTOM_SOUNDS = "useCustomSounds";

    public static final String KEY_USE_ATTACK_PROGRESSION = "useAttackProgression";
    public static final String KEY_USE_ATTRIBUTE_OVERRIDES = "useAttributeOverrides";
    public static final String KEY_MAX_CLASS_LEVEL = "maxClassLevel";

    public static final String KEY_AUTO_APPROVE_SKILLS = "autoApproveSkills";
    public static final String KEY_ROLLS_MODIFIED_NOTIFICATION = "rollsModifiedNotification";

    public static final String KEY_TEAMS = "teams";

    public static final String KEY_SESSION_KEY = "sessionKey";

    /**
     * Key constants with no line here, such as KEY_AUTO_MERGE, KEY_AUTO_STOP_FEATURE,
     * KEY_CUP_HOLDER_CONTENTS and KEY_CREATE_MAP, get no default from this constructor.
     */
    public D20PreferencesModel_DM() {
        assignBoolean(KEY_AUTO_BROADCAST, false);
        assignBoolean(KEY_CONFIRM_MOVES, true);
        assignBoolean(KEY_SHOW_ROLLS, true);
        assignBoolean(KEY_COUNT_EXTRA, true);
        assignBoolean(KEY_AUTO_SAVE_ON_INIT, false);
        // Stored as a string; accessDamageReveal accepts it only if it is one of
        // DamageReveal.CHOICES.
        assignObject(KEY_DAMAGE_REVEAL, "All");
        assignBoolean(KEY_DAMAGE_NUMERIC_REVEAL, true);
        assignBoolean(KEY_STATUS_REVEAL, true);
        assignBoolean(KEY_SHOW_HP_ZERO, true);
        assignBoolean(KEY_SHOW_ROTATED_PIC, true);
        assignBoolean(KEY_SHOW_ROTATED_ARROW, false);
        assignBoolean(KEY_ROTATE_INVERTED, false);
        assignBoolean(KEY_CONFIRM_DLC_DELETE, true);
        assignBoolean(KEY_DELETE_AFTER_IMPORT, false);
        assignBoolean(KEY_CONFIRM_MAP_DISCARD, true);
        assignBoolean(KEY_CONFIRM_POLYGON_DELETE, true);
        assignBoolean(KEY_CONFIRM_TILE_DELETE, true);
        assignBoolean(KEY_PROMPT_FOW, true);
        assignBoolean(KEY_LIGHTS_PROMPT_FOW, true);
        assignBoolean(KEY_AUTO_ACCEPT_FOW, false);
        assignBoolean(KEY_TRUSTED_PLAYERS, false);
        assignBoolean(KEY_OVERRIDE_CTR_MODULE, false);
        assignBoolean(KEY_PAINT_CELLS_ABOVE, true);
        assignBoolean(KEY_EASY_FOW, false);
        assignBoolean(KEY_AUTO_SAVE_RECOVERY, true);
        assignBoolean(KEY_USE_RETRO_MARKETPLACE, false);
        assignBoolean(KEY_USE_CUP_HOLDER, false);
        assignBoolean(KEY_SHOW_NORMALS, false);
        assignBoolean(KEY_SHOW_IP, true);
        assignBoolean(KEY_USE_SPECIAL_ABILITIES, false);

        assignBoolean(KEY_ON_TARGET, true);
        assignBoolean(KEY_ON_CASTER, true);
        assignBoolean(KEY_ON_CANCEL, true);
        assignBoolean(KEY_ON_STAY, true);
        assignBoolean(KEY_ON_EXIT, true);
        assignBoolean(KEY_ON_ENTER, true);
        // Unlike the literal defaults around it, this passes on whatever accessBoolean returns for
        // the key, with true as its fallback.
        assignBoolean(KEY_PAUSE_ON_TRIGGER_EVENT, accessBoolean(KEY_PAUSE_ON_TRIGGER_EVENT, true));

        assignBoolean(KEY_ENABLE_BLOCKLY, false);
        assignBoolean(KEY_ENABLE_FOW_DEBUG, false);
        assignBoolean(KEY_DISABLE_LIGHTS_ON_MOVE, false);
        assignBoolean(KEY_FORCE_LIGHTS_TO_FADE_TO_MASK, true);

        assignObject(KEY_CREATE_MAP_DEF, new CreateMapDefinition());
        assignObject(KEY_MAP_WIZARD_DEF, new MapWizardDefinition());
        assignObject(KEY_ADDITIONAL_RULES, new D20PreferenceModel_AdditionalRules());
        // Teams, and below them the session key, skill auto-approval and roll notification, are
        // re-assigned from accessObject/accessBoolean rather than given a literal default.
        assignObject(KEY_TEAMS, accessObject(KEY_TEAMS));
        assignObject(KEY_OVERRIDDEN_CTR_MODULE, "");
        // Unit resolution is kept as the string "2", not as a number.
        assignObject(KEY_UNIT_RESOLUTION, "2");

        assignBoolean(KEY_FOW_SHOW_WALLS, false);
        assignBoolean(KEY_FOW_SHOW_MASKS, true);
        assignBoolean(KEY_FOW_SHOW_EDGES, false);
        assignBoolean(KEY_FOW_SHOW_DOORS, true);
        assignBoolean(KEY_FOW_USE_GRADIENTS, true);

        assignBoolean(KEY_AUTO_APPROVE_SKILLS, accessBoolean(KEY_AUTO_APPROVE_SKILLS));
        assignBoolean(KEY_ROLLS_MODIFIED_NOTIFICATION, accessBoolean(KEY_ROLLS_MODIFIED_NOTIFICATION));

        // Seeded through accessSounds, so an absent or empty custom list is replaced by the
        // application's sound map.
        assignObject(KEY_CUSTOM_SOUNDS, accessSounds());

        assignBoolean(KEY_USE_ATTACK_PROGRESSION, false);
        assignBoolean(KEY_USE_ATTRIBUTE_OVERRIDES, false);
        // Seeded through accessMaxClassLevel; once a non-null value sits under this key, later
        // calls return it without consulting the rules.
        assignObject(KEY_MAX_CLASS_LEVEL, accessMaxClassLevel());
        assignObject(KEY_SESSION_KEY, accessObject(KEY_SESSION_KEY));

        // Goes through the clamping setter, so the stored delay is an Integer that
        // peekTrustedPlayerDelay can unbox.
        pokeTrustedPlayerDelay(5);
    }

    public boolean peekRetroMarketplace() {
        return accessBoolean(KEY_USE_RETRO_MARKETPLACE);
    }

    public void pokeRetroMarketplace(boolean retro) {
        assignBoolean(KEY_USE_RETRO_MARKETPLACE, retro);
    }

    public boolean areCellsPaintedAbove() {
        return accessBoolean(KEY_PAINT_CELLS_ABOVE);
    }

    public boolean arePlayersTrusted() {
        return accessBoolean(KEY_TRUSTED_PLAYERS);
    }

    public String peekShowStatusMarkers() {
        // Uses a literal key that has no constant and no default in the constructor.
        return (String) accessObject("showStatusMarkers");
    }

    public void pokeShowStatusMarkers(String showMarkers) {
        assignObject("showStatusMarkers", showMarkers);
    }

    public int peekTrustedPlayerDelay() {
        return (Integer) accessObject(KEY_TRUSTED_PLAYERS_DELAY);
    }

    public void pokeTrustedPlayerDelay(int seconds) {
        // Negative seconds are stored as 0: -3 becomes 0, while 7 stays 7.
        assignObject(KEY_TRUSTED_PLAYERS_DELAY, Math.max(seconds, 0));
    }

    public String peekCupHolderContents() {
        return (String) accessObject(KEY_CUP_HOLDER_CONTENTS);
    }

    public void pokeCupHolderContents(String contents) {
        assignObject(KEY_CUP_HOLDER_CONTENTS, contents);
    }

    /**
     * Returns the stored custom sounds only when the entry is non-null and non-empty; a null entry
     * and an empty list both fall back to the sound map from Rules' app. The stored value must be
     * an ArrayList for the final cast.
     */
    public ArrayList accessSounds() {
        if (accessObject(KEY_CUSTOM_SOUNDS) != null) {
            if (!((List) accessObject(KEY_CUSTOM_SOUNDS)).isEmpty())
                return (ArrayList) accessObject(KEY_CUSTOM_SOUNDS);
            return
                    Rules.getInstance().getAbstractApp().accessSound().getSoundMap();
        }
        return
                Rules.getInstance().getAbstractApp().accessSound().getSoundMap();
    }

    public int accessMaxClassLevel() {
        // The floor used when nothing is stored, applied both against the rules value and when
        // reading the rule fails.
        int max = 20;
        // A stored value takes precedence even when it is below 20: a stored 12 returns 12.
        if (accessObject(KEY_MAX_CLASS_LEVEL) == null) {
            try {
                // The rule field is looked up by name, and any failure, including a non-integer
                // value, is caught and yields 20. For example, a rule of 30 returns 30 and a rule
                // of 10 returns 20.
                int rule = (int) Rules.getInstance().getFieldValue("Rules.CreatureClass.MAX_CLASS_LEVEL");
                if (max > rule)
                    return max;
                else
                    return rule;
            } catch (Exception ex) {
                return max;
            }
        } else {
            max = (int) accessObject(KEY_MAX_CLASS_LEVEL);
            return max;
        }


    }

    /**
     * Returns the stored mode only if it equals one of DamageReveal.CHOICES. A null, non-string or
     * unknown value is logged as a warning and answered with All, which is returned but not
     * stored.
     */
    public String accessDamageReveal() {
        try {
            String mode = (String) accessObject(KEY_DAMAGE_REVEAL);
            for (String knownMode : DamageReveal.CHOICES)
                if (knownMode.equals(mode))
                    return mode;
            // Thrown only to reach the shared recovery path below, the same path a
            // ClassCastException from the cast takes.
            throw new Exception("Invalid mode");
        } catch (Exception ex) {
            LoggingManager.warn(D20PreferencesModel_DM.class, "Recovering bad value for: " + accessObject(KEY_DAMAGE_REVEAL), ex);
            String mode = "All";
            return mode;
        }
    }

    @Deprecated
    public D20PreferenceModel_CreateMap accessCreateMap() {
        // Reads the key that the constructor never seeds.
        return (D20PreferenceModel_CreateMap) accessObject(KEY_CREATE_MAP);
    }

    @Deprecated
    public CreateMapDefinition peekCreateMapDefinition() {
        // A missing definition is created and stored through pokeCreateMapDefinition before it is
        // returned.
        CreateMapDefinition definition = (CreateMapDefinition) accessObject(KEY_CREATE_MAP_DEF);
        if (null == definition) {
            definition = new CreateMapDefinition();
            this.pokeCreateMapDefinition(definition);

        }

        // Reads and writes both go through deepClone(), so callers work on a cloned definition
        // rather than on the one held under the key.
        return definition.deepClone();
    }

    @Deprecated
    public void pokeCreateMapDefinition(CreateMapDefinition def) {
        assignObject(KEY_CREATE_MAP_DEF, def.deepClone());
    }

    public MapWizardDefinition peekMapWizardDefinition() {
        // Follows the same lazy-create and deepClone pattern as the create-map definition.
        MapWizardDefinition definition = (MapWizardDefinition) accessObject(KEY_MAP_WIZARD_DEF);
        if (null == definition) {
            definition = new MapWizardDefinition();
            this.pokeMapWizardDefinition(definition);
        }

        return definition.deepClone();
    }

    public void pokeMapWizardDefinition(MapWizardDefinition def) {
        assignObject(KEY_MAP_WIZARD_DEF, def.deepClone());
    }

    public D20PreferenceModel_AdditionalRules peekAdditonalRules() {
        // Unlike the map definitions, this returns the stored object itself with no clone.
        return
                (D20PreferenceModel_AdditionalRules) accessObject(KEY_ADDITIONAL_RULES);
    }

    public String peekOverriddenCtrModule() {
        return (String) accessObject(KEY_OVERRIDDEN_CTR_MODULE);
    }

    public void pokeOverriddenCtrModule(String name) {
        assignObject(KEY_OVERRIDDEN_CTR_MODULE, name);
    }
}
