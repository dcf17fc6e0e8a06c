/*
 * Builds the data models behind the workflow editor's nodes, with one static method per node kind.
 * Each method creates a NodeDataModel labelled with a type string, then adds key/value pairs. The
 * pairs hold the current values read from a domain object (feature, effect, save, attack, damage,
 * duration, script) and the lists of choices the editor can offer. Choice lists come from the
 * app's shared feature-library data, installed classes, the script library, and string-path
 * lookups on the Rules singleton. Several lookups sit inside try blocks, so a failed lookup leaves
 * its keys out instead of aborting the model. The methods share no state; of these methods, only
 * attackDataModel writes back to its input.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.MapTemplateNodeFactory;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.model.NodeDataModel;
import com.ralvavia.temp_extraction.plugin.feature.model.EffectMultiplyingSettings;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.DiceRollSettings;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.MultApplyType;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.AttackDataHolder;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeaturesToRunData;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.SavingThrowDataHolder;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyleFactory;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.map.template.MapTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

/**
 * Stateless holder of static builders; the key strings must stay exactly as written, since a pair
 * is found only by its exact key.
 */
public class NodeDataModelFactory {

  /**
   * Copies the feature's name, group, type, cost, level and action word. The available triggers
   * are the keys of the feature-class map, copied into a new ArrayList so that changing the list
   * leaves the map's key set alone.
   */
  public static NodeDataModel buildFeatureDataModel(FeatureBehavior bx, AbstractApp abstractApp) {
    NodeDataModel nodeModel = new NodeDataModel("Feature");
    nodeModel.addPair("feature_name", bx.getName());
    nodeModel.addPair("feature_publisher", bx.getGroup());
    nodeModel.addPair("feature_type_property", bx.getType());
    nodeModel.addPair("effect_available_triggers",
        new ArrayList<String>(abstractApp.accessCommonDataSyncManager().getFeatureLibraryCommonData().getFeatureClasses().keySet()));
    nodeModel.addPair("feature_cost", bx.getFeature().getCost());
    nodeModel.addPair("feature_level", bx.getFeature().getLevel());

    nodeModel.addPair("feature_action_word", bx.getFeatureUsage().getActionWord());

    return nodeModel;
  }

  /**
   * Pairs each selection with its choice list: the group-to-target mapping goes with the chosen
   * group, and the modify-type list goes with the chosen type. The target property is stored as
   * is, and the value is stored as its raw value-or-expression text.
   */
  public static NodeDataModel modifyTargetDataModel(FeatureEffect effectObject, AbstractApp abstractApp) {
    NodeDataModel mtarget = new NodeDataModel("Modify Target");


    mtarget.addPair("mod_target_avail_groups_to_targets",
        abstractApp.accessCommonDataSyncManager().getFeatureLibraryCommonData().getModifyGroupToTarget());
    mtarget.addPair("mod_target_group", effectObject.getModifyGroup());

    mtarget.addPair("mod_target_available_types", abstractApp.accessCommonDataSyncManager().getFeatureLibraryCommonData().getFeatureEffectModifyTypes());

    mtarget.addPair("mod_target_type", effectObject.getModifyType());


    mtarget.addPair("mod_target_property", effectObject.getModifyTarget());

    mtarget.addPair("mod_target_value", effectObject.getActionValue().getValueOrExpression());

    return mtarget;
  }

  /**
   * The argument is a save-type name string; it is stored under the key "Save Type", the same text
   * as the model label.
   */
  public static NodeDataModel effectSaveTypeDataModel(String effectObject, AbstractApp abstractApp) {
    NodeDataModel stargetSave = new NodeDataModel("Save Type");
    stargetSave.addPair("effect_available_save_type_property", abstractApp.accessCommonDataSyncManager().getFeatureLibraryCommonData().getFeatureEffectUseSave());
    stargetSave.addPair("Save Type", effectObject);
    return stargetSave;
  }

  public static NodeDataModel effectStatusDataModel(Set<String> stats, AbstractApp abstractApp) {
    NodeDataModel targetStatus = new NodeDataModel("Status");


    // A TreeMap keeps the status names in natural string order; each name is paired with its icon
    // fetched from the status binder.
    Map<String, Image> nameToIcon = new TreeMap<>();
    for (String s : abstractApp.accessCommonDataSyncManager().getFeatureLibraryCommonData().getFeatureEffectStatuses()) {
      nameToIcon.put(s, abstractApp.accessBinder_Status().accessFXIcon(s));
    }

    targetStatus.addPair("efffect_status_available", nameToIcon);
    targetStatus.addPair("efffect_status_selected", stats);
    return targetStatus;
  }

  public static NodeDataModel featuresToRunDataModel(FeaturesToRunData featureObject, AbstractApp abstractApp) {
    NodeDataModel fvalue = new NodeDataModel("Features to run");
    // Stores the app instance itself as a value, next to the selected features and the
    // repeated-effects flag.
    fvalue.addPair("app_link_to_access_libs", abstractApp);
    fvalue.addPair("selected_features_to_run", featureObject.getFeaturesToRun());
    fvalue.addPair("features_to_run_cloned_effect", featureObject.isRunForRepeatedEffects());
    return fvalue;
  }

  /**
   * Apply type is stored by its name and value per level as a string, so a value of 2 becomes "2".
   */
  public static NodeDataModel effectMultDataModel(EffectMultiplyingSettings mult, AbstractApp abstractApp) {
    NodeDataModel effectMult = new NodeDataModel("Multiply Effect");
    effectMult.addPair("effect_mult_stack_levels", mult.isStackClassLevels());
    effectMult.addPair("effect_mult_use_feature_level", mult.isUseFeaturelevel());
    effectMult.addPair("effect_mult_apply_type", mult.getMultApplyType().getName());
    effectMult.addPair("effect_mult", String.valueOf(mult.getValuePerLevel()));
    effectMult.addPair("effect_mult_class", mult.getMultiplierClassName());

    effectMult.addPair("effect_mult_level_selected", mult.getApplyAtLevel());
    effectMult.addPair("effect_mult_available_apply_type", MultApplyType.listValues());

    // "All" comes first, followed by each installed class's name in the order the binder returns
    // them.
    List<String> availableClasses = new ArrayList<>();
    availableClasses.add("All");
    for (CreatureClassTemplate cl : abstractApp.accessBinder_CreatureClass().accessInstalledClasses()) {
      availableClasses.add(cl.accessName());
    }
    effectMult.addPair("effect_mult_available_classes", availableClasses);
    List<String> availableClassLevels = new ArrayList<>();
    // Default of 20 used when the Rules lookup throws, for example on a missing field, a
    // non-Integer value, or null failing to unbox; the exception is swallowed.
    int MAX_LEVEL = 20;
    try {
      MAX_LEVEL = (Integer) Rules.getInstance().getFieldValue("Rules.CreatureClass.MAX_CLASS_LEVEL");
    } catch (Exception e) {
    }
    // The list is "All", "-", then "1" up to MAX_LEVEL; with the default of 20 it holds 22
    // entries, and a MAX_LEVEL below 1 leaves only the first two.
    availableClassLevels.add("All");
    availableClassLevels.add("-");
    for (int i = 1; i <= MAX_LEVEL; i++) {
      availableClassLevels.add(String.valueOf(i));
    }
    effectMult.addPair("effect_mult_level_max", availableClassLevels);

    return effectMult;
  }

  public static NodeDataModel featureSavingThrowDataModel(SavingThrowDataHolder stargetSave, AttackDataHolder attackLink, AbstractApp abstractApp, String effectSaveType) {
    NodeDataModel targetSave = new NodeDataModel("Save / Attack");
    // save type
    targetSave.addPair("save_type", effectSaveType);
    // Three save kinds in fixed order: Primary, Secondary, Attack.
    targetSave.addPair("save_available_types", new String[]{FeatureEffectUseSave.Primary.getName(), FeatureEffectUseSave.Secondary.getName(),
        FeatureEffectUseSave.Attack.getName()});

    // One try block covers every Rules lookup here, so the first one that throws skips the rest.
    // For example, if getDefenses fails, save_available_attacks is left out, while the two names
    // lists already added stay.
    try {
      targetSave.addPair("save_throw_available_types", Rules.getInstance().getFieldValue("Rules.Save.NAMES"));
      targetSave.addPair("save_result_available_types", Rules.getInstance().getFieldValue("Rules.Save.IF_SAVED"));

      List<String> availableAttacks = new ArrayList<>();
      String[] commonDefenses =
          (String[]) Rules.getInstance().invokeMethod("Rules.Attack.getDefenses");
      availableAttacks.addAll(Arrays.asList(commonDefenses));
      String[] customDefenses = abstractApp.accessCustomDefense();
      // When the app has no custom defenses, only the common defenses from Rules are offered.
      if (customDefenses != null) {
        availableAttacks.addAll(Arrays.asList(customDefenses));
      }

      targetSave.addPair("save_available_attacks", availableAttacks);
    } catch (Exception e) {
    }

    // Needs a save holder: its result and DC are stored, and its save type is turned into a name
    // through Rules.Save.getName. If that call fails, the trace is printed and save_throw_type is
    // left out.
    if (stargetSave != null) {
      targetSave.addPair("save_result_type", stargetSave.getSaveResult());
      targetSave.addPair("save_dc_value_property", stargetSave.getSaveDC());
      try {
        targetSave.addPair("save_throw_type",
            (String) Rules.getInstance().invokeMethod("Rules.Save.getName",
                stargetSave.getSaveType()));
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

    // Runs after the save block, so when both holders are given, save_result_type is added twice
    // and the attack's result type is the later value.
    if (attackLink != null) {
      targetSave.addPair("save_selected_attack", attackLink.getThrowType());
      targetSave.addPair("save_result_type", attackLink.getResultType());
    }
    return targetSave;
  }

  public static NodeDataModel valueDataModel(String val, AbstractApp abstractApp) {
    NodeDataModel valueModel = new NodeDataModel("Value");
    valueModel.addPair("Value", val);
    // Enabled script signatures go along so the value field can autocomplete script calls.
    valueModel.addPair("SCRIPTS_AUTOCOMPLETE", abstractApp.accessScriptLibrary().getEnabledScriptSignatures());
    return valueModel;
  }

  public static NodeDataModel diceDataModel(String val) {
    NodeDataModel roll = new NodeDataModel("Dice");
    roll.addPair("Value", val);
    return roll;
  }

  public static NodeDataModel colorDataModel(Color color) {
    NodeDataModel colorModel = new NodeDataModel("Color");
    colorModel.addPair("Color", color);
    return colorModel;
  }

  public static NodeDataModel logEntryDataModel(String text) {
    NodeDataModel logEntry = new NodeDataModel("Log Entry");
    logEntry.addPair("log_entry_text", text);
    return logEntry;
  }

  public static NodeDataModel descriptionDataModel(String text) {
    NodeDataModel description = new NodeDataModel("Description");
    description.addPair("Description", text);
    return description;
  }

  /**
   * A model with only its type label and no pairs.
   */
  public static NodeDataModel emptyDataModel(String type) {
    NodeDataModel foo = new NodeDataModel(type);
    return foo;
  }

  public static NodeDataModel effectDataModel(FeatureEffect effectObject, AbstractApp abstractApp) {
    NodeDataModel effectv = new NodeDataModel("Effect");

    // Trigger, cancel condition and delay are stored by name; the whole effect object is also
    // stored, alongside its boolean flags.
    effectv.addPair("effect_trigger", effectObject.getTrigger().getName());
    effectv.addPair("effect_cancel_condition", effectObject.getCancelCondition().getName());

    effectv.addPair("effect_delay", effectObject.getDelayType().getName());
    effectv.addPair("effect_object", effectObject);

    effectv.addPair("effect_available_rolls", DiceRollSettings.listValues());

    effectv.addPair("effect_roll", effectObject.isRollEachTime());
    effectv.addPair("effect_positive", effectObject.isHealing());
    effectv.addPair("effect_apply_immediately", effectObject.isApplyImmediately());
    effectv.addPair("effect_apply_on_save_passed", effectObject.isApplyOnSavePassed());
    effectv.addPair("effect_target_caster", effectObject.isTargetCaster());
    effectv.addPair("effect_exclude_caster", effectObject.isExcludeCaster());
    effectv.addPair("effect_cancel_on_save_passed", effectObject.isCancelForTargetIfSaved());

    return effectv;
  }

  public static NodeDataModel durationDataModel(FeatureUsage fu) {
    NodeDataModel duration = new NodeDataModel("Duration");
    // Stores the duration mode and the duration's value-or-expression text. The list of available
    // types comes from Rules; if that lookup fails, the trace is printed and the key is left out.
    duration.addPair("duration_type", fu.getDurationMode());
    duration.addPair("duration_value", fu.getDuration().getValueOrExpression());

    try {
      duration.addPair("duration_available_types",
          (String[]) Rules.getInstance().getFieldValue("Rules.Duration.ALL"));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return duration;
  }

  public static NodeDataModel attackDataModel(CreatureAttack ca, AbstractApp abstractApp) {
    NodeDataModel attackModel = new NodeDataModel("Creature Attack");
    attackModel.addPair("attack_name_prop", ca.getName());
    attackModel.addPair("attack_to_hit_val_prop", String.valueOf(ca.getToHit()));

    attackModel.addPair("SCRIPTS_AUTOCOMPLETE", abstractApp.accessScriptLibrary().getEnabledScriptSignatures());

    // Nineteen threat labels, where index i holds 20 - i: "20" at index 0 down to "2" at index 18.
    String[] crits = new String[19];
    for (int i = 0; i < crits.length; i++) {
      crits[i] = Integer.toString(20 - i);
    }
    attackModel.addPair("attack_crit_threat_avail_prop", crits);
    // The index is 20 minus the minimum threat, floored at 0. A minimum of 19 gives index 1, "19";
    // a minimum of 20 or more gives index 0, "20".
    attackModel.addPair("attack_crit_threat_prop", crits[Math.max(20 - ca.getCritMinThreat(), 0)]);

    // The array is reused for the multiplier labels, indexed by the multiplier value: 0 is "Max",
    // 1 is "x2", and 4 is "x5".
    crits = new String[]{"Max", "x2", "x3", "x4", "x5"};
    attackModel.addPair("attack_crit_mult_avail_prop", crits);
    // A multiplier of 5 or more is clamped to 4 on the attack object itself, so the stored attack
    // changes, not just the displayed label.
    if (ca.getCritMultiplier() >= crits.length) {

      ca.setCritMultiplier((byte) (crits.length - 1));
    }
    attackModel.addPair("attack_crit_mult_prop", crits[ca.getCritMultiplier()]);


    String none = "None";
    byte toHit = ca.getAbilityToHit();
    byte toDmg = ca.getAbilityToDamage();
    try {
      String[] NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
      byte NONE = (byte) Rules.getInstance().getFieldValue("Rules.Ability.NONE");

      // The ability names from Rules are copied, with "None" appended as the last entry; with six
      // names, index 6 is "None".
      String[] abils = new String[NAMES.length + 1];
      System.arraycopy(NAMES, 0, abils, 0, NAMES.length);
      abils[abils.length - 1] = none;
      attackModel.addPair("attack_to_dmg_to_hit_avail_prop", abils);

      // Falls back to "None" when the index equals the Rules NONE value, is negative, or lies past
      // the last entry; otherwise the ability name at that index is used. The same test is applied
      // to damage below.
      if (toHit == NONE || toHit > abils.length - 1 || toHit < 0) {
        attackModel.addPair("attack_to_hit_type_prop", none);
      } else {
        attackModel.addPair("attack_to_hit_type_prop", abils[toHit]);
      }

      if (toDmg == NONE || toDmg > abils.length - 1 || toDmg < 0) {
        attackModel.addPair("attack_to_dmg_type_prop", none);
      } else {
        attackModel.addPair("attack_to_dmg_type_prop", abils[toDmg]);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }


    // Built-in defense names come first and custom ones follow; without custom defenses, the
    // built-in array itself is used rather than a copy.
    String[] customDefenses = abstractApp.accessCustomDefense();
    String[] defenses;
    if (null != customDefenses) {
      defenses = new String[AttackOptionsMemory.NAMES.length + customDefenses.length];
      System.arraycopy(AttackOptionsMemory.NAMES, 0, defenses, 0, AttackOptionsMemory.NAMES.length);
      System.arraycopy(customDefenses, 0, defenses, AttackOptionsMemory.NAMES.length, customDefenses.length);
    } else {
      defenses = AttackOptionsMemory.NAMES;
    }
    attackModel.addPair("attack_avail_vs_defence_prop", defenses);
    byte defense = ca.getDefense();
    // A defense index past the end of the list adds no selected defense.
    if (defense < defenses.length) {
      attackModel.addPair("attack_vs_defence_prop", defenses[defense]);
    }


    String[] cascade = new String[]{"Single attack", "Secondary attacks"};
    attackModel.addPair("attack_avail_type_prop", cascade);
    // A cascading attack shows "Single attack"; a non-cascading one shows "Secondary attacks".
    if (ca.isAttackCascading()) {
      attackModel.addPair("attack_type_prop", cascade[0]);
    } else {
      attackModel.addPair("attack_type_prop", cascade[1]);
    }


    attackModel.addPair("attack_avail_hand_type_prop", CreatureAttackStyleFactory.NAMES);
    attackModel.addPair("attack_hand_type_prop", ca.getStyle().declareName());


    return attackModel;
  }

  public static NodeDataModel attackDamageDataModel(CreatureAttackDamage dmg, AbstractApp abstractApp) {
    NodeDataModel dmgValue = new NodeDataModel("Attack damage");

    dmgValue.addPair("SCRIPTS_AUTOCOMPLETE", abstractApp.accessScriptLibrary().getEnabledScriptSignatures());
    // Shows the expression text when the damage equation is an expression, otherwise the dice
    // rendered as a string.
    dmgValue.addPair("attack_damage_dice",
        dmg.getEquation().isExpression() ? dmg.getEquation().getValueOrExpression() : dmg.getDice().toString());
    try {
      List<String> r = (List<String>) Rules.getInstance().getFieldValue(
          "Rules.ATTACK_QUALITIES.LIST");

      // convert all to lowercase
      ListIterator<String> iterator = r.listIterator();
      while (iterator.hasNext()) {
        iterator.set(iterator.next().toLowerCase());
      }

      dmgValue.addPair("attack_damage_avail_type", r);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The current qualities and the damage object itself are added outside the try, so they are
    // present even if the qualities lookup fails.
    dmgValue.addPair("attack_damage_type",dmg.getQualitiesAsStrings());
    dmgValue.addPair("attack_damage_object", dmg);
    return dmgValue;
  }

  public static NodeDataModel mapTemplateDataModel(MapTemplate value, Integer oid, AbstractApp abstractApp) {
    // Delegates the whole model to MapTemplateNodeFactory, built from the app, the oid and the
    // template.
    MapTemplateNodeFactory factory = new MapTemplateNodeFactory(abstractApp, oid, value);
    return factory.buildNodeModel();
  }

  public static NodeDataModel scriptDataModel(Script s, AbstractApp abstractApp) {
    // The script model carries autocomplete signatures, the script object, and the app instance.
    NodeDataModel scriptModel = new NodeDataModel("Execute Script");
    scriptModel.addPair("SCRIPTS_AUTOCOMPLETE", abstractApp.accessScriptLibrary().getEnabledScriptSignatures());
    scriptModel.addPair("script_value", s);
    scriptModel.addPair("app_link_to_access_libs", abstractApp);
    return scriptModel;
  }
}
