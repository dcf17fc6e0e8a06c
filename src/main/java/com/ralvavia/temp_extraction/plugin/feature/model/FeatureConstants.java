/*
 * Shared string constants for the feature code: effect type names, the word "All" in two casings,
 * and keys naming handlers and counters. Each value is a plain string, so callers match on exact
 * spelling and case.
 */
package com.ralvavia.temp_extraction.plugin.feature.model;

/**
 * Constants in an interface are implicitly public static final, so implementing classes can use
 * them without qualification.
 */
public interface FeatureConstants {

    // ########################################################
    // #                        EFFECTS                       #
    // ########################################################
    public static final String EFFECT_NONE = "None";
    public static final String EFFECT_INERT = "Inert";
    public static final String EFFECT_SCRIPT = "Script";

    /**
     * Both casings are kept, so a comparison that must accept either form needs to check both or
     * ignore case.
     */
    public static final String ALL = "All";
    public static final String ALL_UPPER = "ALL";


    // ########################################################
    // #                        HANDLER                       #
    // ########################################################
    public static final String DAMAGE_HANDLER_KEY = "DAMAGE_HANDLER";
    public static final String RESISTANCE_HANDLER_KEY = "RESISTANCE_HANDLER";
    /**
     * Some values differ from their constant names, such as "ABILITY_SCORE" here and
     * "ARMOR_HANDLER" two lines down, so code must match on the values and not on the names.
     */
    public static final String ABILITY_SCORE_HANDLER_KEY = "ABILITY_SCORE";
    public static final String STATUS_HANDLER_KEY = "STATUS_HANDLER";
    public static final String ARMOR_CLASS_HANDLER_KEY = "ARMOR_HANDLER";
    public static final String ATTACK_SAVE_HANDLER_KEY = "ATTACK_SAVE_HANDLER";
    public static final String ATTACK_BONUS_HANDLER_KEY = "ATTACK_BONUS_HANDLER";
    public static final String CASTER_LEVEL_BONUS_HANDLER_KEY = "CASTER_LEVEL_BONUS_HANDLER";
    public static final String HP_BONUS_HANDLER_KEY = "HP_BONUS_HANDLER";
    public static final String ER_BONUS_HANDLER_KEY = "ER_BONUS_HANDLER";
    public static final String DR_BONUS_HANDLER_KEY = "DR_BONUS_HANDLER";
    public static final String SKILLS_HANDLER_KEY = "SKILLS_HANDLER";
    public static final String SPEED_HANDLER_KEY = "SPEED_HANDLER";
    public static final String SCRIPT_HANDLER_KEY = "SCRIPT_HANDLER";
    public static final String RUN_FEATURE_HANDLER_KEY = "RUN_FEATURE_HANDLER";
    public static final String SAVING_THROW_BONUS_HANDLER_KEY = "SAVING_THROW_BONUS_HANDLER";
    /**
     * The counter and resolver keys below have no _KEY suffix but sit in the same set of strings.
     */
    public static final String SPELL_USAGE_COUNTER = "SPELL_COUNTER";
    public static final String ATTACK_EQUIP_HANDLER = "ATTACK_EQUIP";
    public static final String POOL_COUNTER = "POOL_COUNTER";
    public static final String SPECIAL_ABILITY_COUNTER = "SPECIAL_ABILITY_COUNTER";
    public static final String CREATURE_STATE_RESOLVER = "CREATURE_STATE_RESOLVER";
    public static final String SAVING_THROW_HANDLER_KEY = "SAVING_THROW_HANDLER";

    public static final String EFFECT_LOG_HANDLER_KEY = "EFFECT_LOG_HANDLER";


}
