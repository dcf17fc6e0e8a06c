/*
 * Gathers the string keys shared by the workflow node skins: node-type names, connector types and
 * local ids, and the keys under which each node's data model stores its properties. Interface
 * fields are implicitly public, static and final, so any class reads them as NodeDataKeys
 * constants. A skin such as EffectNodeSkin reads a property's starting value under a key and
 * writes user edits back under that same key. Entries are matched by the string value, not by the
 * constant's name, so two constants holding the same text reach one and the same entry.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util;

/**
 * Holds constants only and declares no methods; the written static final modifiers restate what
 * the interface already implies, so dropping them would change nothing.
 */
public interface NodeDataKeys {
	static final String DEFAULT_TYPE									= "default";
	/**
	 * The node-type strings from here to FEATURE_TYPE double as connector types: EffectNodeSkin
	 * passes MOD_TARGET_NODE, LOG_ENTRY_NODE, DESCRIPTION_NODE and others to addOutput and
	 * setLocalId, so editing one of these values also renames that port.
	 */
	static final String FEATURE_NODE									= "Feature";
	/**
	 * Holds the same text as EFFECT_CONNECTOR, which EffectNodeSkin registers as its input port,
	 * so either constant names that port.
	 */
	static final String EFFECT_NODE										= "Effect";
	static final String MAP_TEMPLATE_NODE								= "Map Template";
	static final String DICE_NODE										= "Dice";
	static final String SAVING_THROW_NODE								= "Save / Attack";
	static final String ATTACK_NODE										= "Creature Attack";
	static final String ATTACK_DAMAGE_NODE								= "Attack damage";
	static final String DURATION_NODE									= "Duration";
	static final String MOD_TARGET_NODE									= "Modify Target";
	static final String MOD_TARGET_VALUE								= "mod_target_value";
	static final String LOG_ENTRY_NODE									= "Log Entry";
	static final String DESCRIPTION_NODE								= "Description";
	static final String USE_TYPE										= "Usage Type";
	static final String FEATURE_TYPE									= "Feature Type";
	
	static final String CASTER_NODE										= "Creature caster";
	
	/**
	 * EffectNodeSkin adds both of these as output connectors on the effect node, each capped at
	 * one connection.
	 */
	static final String SCRIPT_NODE										= "Execute Script";
	static final String FEATURES_TO_RUN_NODE							= "Features to run";
	
	/**
	 * IMAGE_NODE, VALUE_NODE and COLOR_NODE carry the same text as IMAGE_CONNECTOR,
	 * VALUE_CONNECTOR and COLOR_PROPERTY, so a lookup through either constant of a pair hits the
	 * same entry.
	 */
	static final String IMAGE_NODE										= "Image";
	static final String VALUE_NODE										= "Value";
	static final String COLOR_NODE										= "Color";
	static final String OPERATOR_NODE									= "Operator";
	
	static final String EFFECT_CONNECTOR								= "Effect";
	static final String IMAGE_CONNECTOR									= "Image";
	static final String VALUE_CONNECTOR									= "Value";
	
	/**
	 * From here on most values are snake_case data-model keys rather than node-type names;
	 * EFFECT_SAVE_TYPE_NODE, EFFECT_MULT_NODE, EFFECT_STATUS_NODE and COLOR_PROPERTY are the
	 * spaced or capitalised exceptions.
	 */
	static final String AUTOCOMPLETE_SCRIPTS							= "SCRIPTS_AUTOCOMPLETE";
	static final String FEATURES_TO_RUN_AVAILABLE						= "avail_features_to_run";
	static final String FEATURES_TO_RUN_SELECETD						= "selected_features_to_run";
	static final String FEATURES_TO_RUN_FOR_CLONES						= "features_to_run_cloned_effect";
	static final String SCRIPT_CONNECTOR								= "script_connector";
	static final String SCRIPT_VALUE									= "script_value";
	static final String APP												= "app_link_to_access_libs";
	static final String LOG_ENTRY_TEXT									= "log_entry_text";
	
	
	static final String MAP_TEMPLATE_MODE_PROPERTY						= "map_template_mode";
	static final String MAP_AVAILABLE_TYPE_PROPERTY						= "map_available_template_mode";
	static final String MAP_TEMPLATE_AVAILABLE_MODES_PROPERTY			= "map_template_available_types";
	static final String MAP_TEMPLATE_AVAILABLE_SIZE_MAP_PROPERTY		= "map_template_available_size";
	static final String MAP_TEMPLATE_SIZE_PROPERTY						= "map_template_size";
	static final String MAP_TEMPLATE_SIZE_ADDITIONAL_PROPERTY			= "map_template_size_additional";
	static final String MAP_TEMPLATE_VISIBLE_PROPERTY					= "map_template_visible";
	static final String MAP_TEMPLATE_USE_DURATION_PROPERTY				= "map_template_use_duration";
	static final String MAP_TEMPLATE_COUNT_PROPERTY						= "map_template_count";
	
	/**
	 * Shares its text with EFFECT_AVAILABLE_TRIGGER_PROPERTY, so writing through one of them
	 * replaces what a read through the other returns.
	 */
	static final String FEATURE_AVAILABLE_TYPES_PROPERTY				= "effect_available_triggers";
	static final String FEATURE_TYPE_PROPERTY							= "feature_type_property";
	
	static final String FEATURE_NAME_PROPERTY							= "feature_name";
	static final String FEATURE_PUBLISHER_PROPERTY						= "feature_publisher";
	static final String FEATURE_OBJECT_PROPERTY							= "feature_object";
	static final String FEATURE_LEVEL_CONNECTOR							= "feature_level_connector";
	/**
	 * Though it sits among feature property keys, EffectNodeSkin uses this value as an output
	 * connector limited to one link.
	 */
	static final String EFFECT_SAVE_TYPE_NODE							= "Save Type";
	
	static final String FEATURE_COST_PROPERTY							= "feature_cost";
	static final String FEATURE_LEVEL_PROPERTY							= "feature_level";
	static final String FEATURE_ACTIONWORD_PROPERTY						= "feature_action_word";
	
	static final String FEATURES_USE_ACTIONWORD_PROPRERTY				= "feature_use_action_word";
	static final String FEATURE_LOG_ENTRY_PROPERTY						= "feature_log_entry";
	
	static final String EFFECT_AVAILABLE_TRIGGER_PROPERTY				= "effect_available_triggers";
	static final String EFFECT_AVAILABLE_ROLL_PROPERTY					= "effect_available_rolls";
	/**
	 * EffectNodeSkin reads the trigger, delay and cancel-condition keys as strings and casts the
	 * values under the roll, positive, apply-immediately, apply-on-save, target-caster,
	 * exclude-caster and cancel-on-save keys to boolean; those seven entries must therefore hold
	 * Boolean values before the effect view is built, since unboxing a missing value throws.
	 */
	static final String EFFECT_TRIGGER_PROPERTY							= "effect_trigger";
	static final String EFFECT_ROLL_PROPERTY							= "effect_roll";
	static final String EFFECT_OBJECT_PROPERTY							= "effect_object";
	static final String EFFECT_POSITIVE_PROPERTY						= "effect_positive";
	static final String EFFECT_APPLY_IIMEDIATELY_PROPERTY				= "effect_apply_immediately";
	static final String EFFECT_APPLY_ON_SAVE_PASSED_PROPERTY			= "effect_apply_on_save_passed";
	static final String EFFECT_TARGET_CASTER_PROPERTY					= "effect_target_caster";
	static final String EFFECT_EXCLUDE_CASTER_PROPERTY					= "effect_exclude_caster";
	static final String EFFECT_CANCEL_ON_SAVE_PASSED_PROPERTY			= "effect_cancel_on_save_passed";
	static final String EFFECT_AVAIL_DELAY_PROPERTY						= "effect_avail_delay";
	static final String EFFECT_DELAY_PROPERTY							= "effect_delay";
	static final String EFFECT_AVAIL_CANCEL_CONDITION_PROPERTY			= "effect_avail_cancel_condition";
	static final String EFFECT_CANCEL_CONDITION_PROPERTY				= "effect_cancel_condition";
	
	/**
	 * Registered by EffectNodeSkin as an output connector with at most one connection; the keys
	 * after it are used as spelled.
	 */
	static final String EFFECT_MULT_NODE								= "Multiply Effect";
	static final String EFFECT_MULT_AVAILABLE_CLASSES_PROPERTY			= "effect_mult_available_classes";
	static final String EFFECT_MULT_SELECTED_CLASS_PROPERTY			= "effect_mult_class";
	static final String EFFECT_MULT_PROPERTY							= "effect_mult";
	static final String EFFECT_MULT_USE_FEATURE_LEVEL_PROPERTY			= "effect_mult_use_feature_level";
	static final String EFFECT_MULT_AVAILABLE_APPLY_TYPE				= "effect_mult_available_apply_type";
	static final String EFFECT_MULT_APPLY_TYPE							= "effect_mult_apply_type";
	static final String EFFECT_MULT_STACK_LEVELS						= "effect_mult_stack_levels";
	static final String EFFECT_MULT_APPLY_AT_LEVEL_MAX					= "effect_mult_level_max";
	static final String EFFECT_MULT_APPLY_AT_LEVEL_SELECTED				= "effect_mult_level_selected";
	
	
	/**
	 * Also an effect-node output capped at one connection; the two status keys below are matched
	 * exactly as written, so code should refer to them through these constants rather than retyped
	 * literals.
	 */
	static final String EFFECT_STATUS_NODE								= "Status";
	static final String EFFECT_STATUS_SELECTED							= "efffect_status_selected";
	static final String EFFECT_STATUS_AVAILABLE							= "efffect_status_available";
	
	static final String FEATURE_SAVE_AVAILABLE_TYPES_PROPERTY			= "save_available_types";
	static final String FEATURE_SAVE_TYPE_PROPERTY						= "save_type";
	static final String FEATURE_SAVE_AVAILABLE_THROW_TYPES_PROPERTY		= "save_throw_available_types";
	static final String FEATURE_SAVE_THROW_TYPE_PROPERTY				= "save_throw_type";
	static final String FEATURE_SAVE_RESULT_AVAILABLE_TYPES_PROPERTY	= "save_result_available_types";
	static final String FEATURE_SAVE_RESULT_TYPE_PROPERTY				= "save_result_type";
	static final String FEATURE_SAVE_DC_PROPERTY						= "save_dc_value_property";

	static final String FEATURE_ATTACK_AVAILABLE_ATTACK_TYPES			= "save_available_attacks";
	static final String FEATURE_ATTACK_SELECTED_ATTACK_TYPE				= "save_selected_attack";
	
	static final String ATTACK_NAME_PROPERTY							= "attack_name_prop";
	static final String ATTACK_TO_HIT_VALUE_PROPERTY					= "attack_to_hit_val_prop";
	static final String ATTACK_CRIT_THREAT_PROPERTY						= "attack_crit_threat_prop";
	static final String ATTACK_CRIT_THREAT_AVAIL_PROPERTY				= "attack_crit_threat_avail_prop";
	static final String ATTACK_CRIT_MULT_PROPERTY						= "attack_crit_mult_prop";
	static final String ATTACK_CRIT_MULT_AVAIL_PROPERTY					= "attack_crit_mult_avail_prop";
	static final String ATTACK_TO_HIT_TYPE_PROPERTY						= "attack_to_hit_type_prop";
	static final String ATTACK_DAMAGE_LIST_PROPERTY						= "attack_dmg_lis_prop";
	static final String ATTACK_TO_DAMAGE_TYPE_PROPERTY					= "attack_to_dmg_type_prop";
	static final String ATTACK_TO_HIT_TO_DAMAGE_AVAIL_TYPES_PROPERTY	= "attack_to_dmg_to_hit_avail_prop";
	static final String ATTACK_CASCADE_PROPERTY							= "attack_type_prop";
	static final String ATTACK_AVAIL_CASCADE_PROPERTY					= "attack_avail_type_prop";
	static final String ATTACK_VS_DEFENCE_PROPERTY						= "attack_vs_defence_prop";
	static final String ATTACK_AVAILT_VS_DEFENCE_PROPERTY				= "attack_avail_vs_defence_prop";
	static final String ATTACK_STYLE_PROPERTY							= "attack_hand_type_prop";
	static final String ATTACK_AVAIL_STYLE_PROPERTY						= "attack_avail_hand_type_prop";
	static final String ATTACK_DAMAGE_OBJECT_PROP						= "attack_damage_object";
	static final String ATTACK_DAMAGE_DICE_PROP							= "attack_damage_dice";
	static final String ATTACK_DAMAGE_TYPE_PROP							= "attack_damage_type";
	static final String ATTACK_DAMAGE_AVAIL_TYPE_PROP					= "attack_damage_avail_type";
	
	
	static final String DURATION_AVAILABLE_TYPE_PROPERTY				= "duration_available_types";
	static final String DURATION_TYPE_PROPERTY							= "duration_type";
	static final String DURATION_VALUE_PROPERTY							= "duration_value";

	static final String MOD_TARGET_PROPERTY								= "mod_target_property";
	static final String MOD_TARGET_AVAILABLE_TYPES_PROPERTY				= "mod_target_available_types";
	static final String MOD_TARGET_TYPE_PROPERTY						= "mod_target_type";
	static final String MOD_TARGET_GROUP_PROPERTY						= "mod_target_group";
	static final String MOD_TARGET_AVAILABLE_GROUPS_TO_TARGETS			= "mod_target_avail_groups_to_targets";

	/**
	 * Same text as COLOR_NODE, so the property key and the node-type name cannot be told apart by
	 * value.
	 */
	static final String COLOR_PROPERTY									= "Color";

	static final String EFFECT_AVAILABLE_SAVE_TYPE_PROPERTY				= "effect_available_save_type_property";
	
	static final String OPERATOR_SELECTED_PROPERTY						= "operator_selected_property";
	static final String OPERATOR_CHILD_RESULT_ARRAY_PROPERTY			= "operator_child_result_array_property";
	static final String DICE_PROPERTY									= "DICE_EQUATION_PROPERTY";
}
