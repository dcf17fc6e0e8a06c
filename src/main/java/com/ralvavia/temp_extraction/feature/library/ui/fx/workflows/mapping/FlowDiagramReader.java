/*
 * Copies what a user drew in a node-graph editor into feature and effect model objects.
 * readFeatureData and readEffectData find the root node by its title, walk its output connections
 * depth-first and dispatch each reached node by title to a handler that writes into a
 * FeatureBehavior or FeatureEffect. Children are handled before their parent, so Value, Dice,
 * Operator and Color nodes first push their results into the parent node's data model. The
 * parent's handler then reads them from there. After the walk, each output connector left
 * unconnected resets the matching model field to its empty default.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.model.NodeDataModel;
import com.ralvavia.temp_extraction.plugin.feature.model.EffectMultiplyingSettings;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.MultApplyType;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerCancelCondition;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.AttackDataHolder;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureToRunSettings;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeaturesToRunData;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.MapTemplateDataHolder;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.SavingThrowDataHolder;
import com.evrenix.jfx.JFXColor;
import com.calsatro.common.util.Pair;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.console.SquareBlastValue;
import com.calsatro.d20.common.console.SquareBurstValue;
import com.calsatro.d20.common.console.ValueWithUnit;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyleFactory;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.map.template.MapTemplate;

import eu.mihosoft.vrl.workflow.Connection;
import eu.mihosoft.vrl.workflow.Connections;
import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

public class FlowDiagramReader {

	/**
	 * Supplies the custom defense names for attacks and the feature library that builds the
	 * feature object from the selected type.
	 */
	private AbstractApp app;

	public FlowDiagramReader(AbstractApp app) {
		super();
		this.app = app;
	}

	public void readFeatureData(FeatureBehavior behavior, VFlow diagram) {

		// Takes the first node titled "Feature". The walk and every handler below assume the
		// diagram contains one.
		VNode featureNode = findNodeByType("Feature", diagram);
		/**
		 * go through every path and extract data from nodes.
		 */
		List<VNode> outputs = findOutPutNodes(featureNode);

		// Clears the lists and holders before the walk so that reading the same diagram twice does
		// not duplicate effects, attacks or templates. The handlers append to these lists or
		// create the holders lazily.
		behavior.getFeatureEffects().clear();
		behavior.getAttacks().clear();
		// NO_SAVE is the same value readFeatureNode writes for an unconnected Save / Attack output.
		behavior.getFeatureUsage().getPrimarySave().getSaveDC().setValueOrExpression(SavingThrowDataHolder.NO_SAVE);
		behavior.getFeatureUsage().getSecondarySave().getSaveDC().setValueOrExpression(SavingThrowDataHolder.NO_SAVE);
		behavior.getFeatureUsage().setAttackDataHolder(null);
		behavior.getFeatureUsage().setFeaturesToRun(null);
		behavior.getFeatureUsage().setTemplateDataHolder(null);

		// Each direct child of the feature node is walked with the feature node as its parent,
		// which is how the handlers tell feature-level nodes from effect-level ones.
		for (VNode node : outputs)
			handleFeatureLeafs(featureNode, node, behavior);

		/**
		 * Read at last basic feature data
		 */

		readFeatureNode(featureNode, behavior);
	}

	public void readEffectData(FeatureEffect effect, VFlow flow) {
		// Same walk as readFeatureData, but rooted at the "Effect" node, and every handler writes
		// into the single effect passed in.
		VNode effectNode = findNodeByType("Effect", flow);
		List<VNode> outputs = findOutPutNodes(effectNode);
		for (VNode node : outputs)
			handleEffectLeafs(effectNode, node, effect);

	}

	/**
	 * Post-order walk: all children are processed before this node, so a node's data model already
	 * holds its children's values when its own handler runs.
	 */
	private void handleFeatureLeafs(VNode parent, VNode node, FeatureBehavior featureBehavior) {
		List<VNode> outputs = findOutPutNodes(node);
		for (VNode leaf : outputs)
			handleFeatureLeafs(node, leaf, featureBehavior);

		if (node.getTitle().equals("Operator"))
			handleOperatorNode(parent, node);
		else if (node.getTitle().equals("Value") || node.getTitle().equals("Dice"))
			handleValueNode(parent, node);
		else if (node.getTitle().equals("Description")) {
			// Description, Log Entry and Features to run go to the effect when the parent is an
			// Effect node, and to the behavior otherwise.
			if (parent.getTitle().equals("Effect")) {
				FeatureEffect effect = (FeatureEffect) getModel(parent).getValue("effect_object");
				handleDescriptionNode(effect, node);
			} else
				handleDescriptionNode(featureBehavior, node);
		} else if (node.getTitle().equals("Log Entry")) {
			if (parent.getTitle().equals("Effect")) {
				FeatureEffect effect = (FeatureEffect) getModel(parent).getValue("effect_object");
				handleLogEntryNode(node, effect);
			} else
				handleLogEntryNode(node, featureBehavior);
		}

		else if (node.getTitle().equals("Color")) {
			handleColorNode(node, parent);
		} else if (node.getTitle().equals("Modify Target")) {
			// These branches read the target effect from the parent's model under "effect_object",
			// so they expect the node to hang directly under an Effect node.
			FeatureEffect effect = (FeatureEffect) getModel(parent).getValue("effect_object");
			handleModTargetNode(node, effect);
		} else if (node.getTitle().equals("Effect")) {
			// The effect node reads its own "effect_object". Its leaves have already been handled
			// at this point, so the Modify Target, Status and similar settings are in place before
			// it is added to the behavior.
			handleEffectNode(node, featureBehavior);
		} else if (node.getTitle().equals("Save Type")) {
			FeatureEffect effect = (FeatureEffect) getModel(parent).getValue("effect_object");
			handleSaveTypeNodeNode(node, effect);
		} else if (node.getTitle().equals("Save / Attack")) {
			handleSavingThrowNode(node, featureBehavior);
		} else if (node.getTitle().equals("Map Template")) {
			handleMapTemplateNode(node, featureBehavior);
		} else if (node.getTitle().equals("Duration")) {
			handleDurationNode(node, featureBehavior);
		} else if (node.getTitle().equals("Multiply Effect")) {
			FeatureEffect effect = (FeatureEffect) getModel(parent).getValue("effect_object");
			handleMultNodeNode(node, effect);
		} else if (node.getTitle().equals("Status")) {
			FeatureEffect effect = (FeatureEffect) getModel(parent).getValue("effect_object");
			handleStatusNodeNode(node, effect);
		} else if (node.getTitle().equals("Creature Attack")) {
			handleAttackNode(node, featureBehavior);
		} else if (node.getTitle().equals("Features to run")) {
			if (parent.getTitle().equals("Effect")) {
				FeatureEffect effect = (FeatureEffect) getModel(parent).getValue("effect_object");
				handleFeaturesToRunNode(node, effect);
			} else {
				handleFeaturesToRunNode(node, featureBehavior);
			}
		} else if (node.getTitle().equals("Execute Script")) {
			FeatureEffect effect = (FeatureEffect) getModel(parent).getValue("effect_object");
			handleScriptNode(node, effect);
		}
	}

	private void handleFeaturesToRunNode(VNode node, FeatureBehavior featureBehavior) {

		FeaturesToRunData data = buildFeaturesToRunData(node);
		featureBehavior.getFeatureUsage().setFeaturesToRun(data);
	}

	private void handleFeaturesToRunNode(VNode node, FeatureEffect featureEffect) {

		FeaturesToRunData data = buildFeaturesToRunData(node);
		featureEffect.setFeaturesToRun(data);
	}

	/**
	 * Returns null when no features are selected, so both callers clear their features-to-run
	 * setting in that case. The repeated-effects flag is then dropped along with the data.
	 */
	private FeaturesToRunData buildFeaturesToRunData(VNode node) {
		FeaturesToRunData data = new FeaturesToRunData();

		Map<Feature, FeatureToRunSettings> features = (Map<Feature, FeatureToRunSettings>) getModel(node)
				.getValue("selected_features_to_run");
		data.setRunForRepeatedEffects((Boolean) getModel(node).getValue("features_to_run_cloned_effect"));

		if (features != null && !features.isEmpty())
			data.setFeaturesToRun(features);
		else
			data = null;

		return data;
	}

	private void handleDescriptionNode(FeatureBehavior featureBehavior, VNode node) {
		// An empty text is stored as null, so an empty Description node means the same as no
		// description.
		String val = getModel(node).getValueAsString("Description");
		if (val.isEmpty())
			val = null;
		featureBehavior.setShortDescription(val);
	}

	private void handleDescriptionNode(FeatureEffect effect, VNode node) {
		String val = getModel(node).getValueAsString("Description");
		if (val.isEmpty())
			val = null;
		effect.setDescription(val);
	}

	private void handleStatusNodeNode(VNode node, FeatureEffect effect) {

		NodeDataModel dataModel = getModel(node);
		// The status set from the node model is passed on as it is. An unconnected Status output
		// later replaces it with a set holding only "None".
		effect.setStatuses((Set<String>) dataModel.getValue("efffect_status_selected"));
	}

	private void handleMultNodeNode(VNode node, FeatureEffect effect) {

		NodeDataModel dataModel = getModel(node);

		EffectMultiplyingSettings multiplyingSettings = new EffectMultiplyingSettings();
		// Double.parseDouble throws NumberFormatException for non-numeric text, and nothing here
		// catches it.
		multiplyingSettings.setValuePerLevel(Double.parseDouble(dataModel.getValueAsString("effect_mult")));
		multiplyingSettings.setMultiplierClassName((List<String>) dataModel.getValue("effect_mult_class"));
		multiplyingSettings.setApplyAtLevel((List<String>) dataModel.getValue("effect_mult_level_selected"));
		multiplyingSettings.setMultApplyType(MultApplyType.getEnum(dataModel.getValueAsString("effect_mult_apply_type")));

		multiplyingSettings.setStackClassLevels((Boolean) dataModel.getValue("effect_mult_stack_levels"));
		multiplyingSettings
				.setUseFeaturelevel((Boolean) dataModel.getValue("effect_mult_use_feature_level"));

		effect.setEffectMultiplyingSettings(multiplyingSettings);

	}

	/**
	 * Collect node data
	 * 
	 * @param parent
	 * @param node
	 * @param effect
	 */
	private void handleEffectLeafs(VNode parent, VNode node, FeatureEffect effect) {
		// Same post-order walk as handleFeatureLeafs, but the effect is fixed for the whole walk
		// instead of being read from each parent node.
		List<VNode> outputs = findOutPutNodes(node);
		for (VNode leaf : outputs)
			handleEffectLeafs(node, leaf, effect);

		if (node.getTitle().equals("Operator"))
			handleOperatorNode(parent, node);
		else if (node.getTitle().equals("Value") || node.getTitle().equals("Dice"))
			handleValueNode(parent, node);
		else if (node.getTitle().equals("Modify Target")) {
			handleModTargetNode(node, effect);
		} else if (node.getTitle().equals("Log Entry")) {
			handleLogEntryNode(node, effect);
		} else if (node.getTitle().equals("Description")) {
			handleDescriptionNode(effect, node);
		} else if (node.getTitle().equals("Features to run")) {
			handleFeaturesToRunNode(node, effect);
		} else if (node.getTitle().equals("Execute Script")) {
			handleScriptNode(node, effect);
		} else if (node.getTitle().equals("Effect")) {
			// A nested Effect node is passed a null behavior, so its settings are written but it
			// is not added to any feature's effect list.
			handleEffectNode(node, null);
		} else if (node.getTitle().equals("Save Type")) {
			handleSaveTypeNodeNode(node, effect);
		}
	}

	private void handleScriptNode(VNode node, FeatureEffect effect) {
		Script val = (Script) getModel(node).getValue("script_value");
		// A script whose text is empty is stored as null, matching the reset for an unconnected
		// Execute Script output.
		if (val.getScript().isEmpty())
			val = null;
		effect.setScript(val);
	}

	private void handleLogEntryNode(VNode node, FeatureEffect effect) {
		String val = getModel(node).getValueAsString("log_entry_text");
		if (val.isEmpty())
			val = null;
		effect.setLog(val);
	}

	private void handleLogEntryNode(VNode node, FeatureBehavior behavior) {
		String val = getModel(node).getValueAsString("log_entry_text");
		if (val.isEmpty())
			val = null;
		behavior.setLogEntry(val);
	}

	private void handleDurationNode(VNode node, FeatureBehavior featureBehavior) {
		featureBehavior.getFeatureUsage().getDuration()
				.setValueOrExpression(getModel(node).getValueAsString("duration_value"));
		featureBehavior.getFeatureUsage().setDurationMode(getModel(node).getValueAsString("duration_type"));
	}

	private void handleColorNode(VNode node, VNode parent) {
		// Because children are handled first, this copies the color into the parent's model before
		// the parent runs. A Map Template node then finds it under "Color" in its own model.
		getModel(parent).addPair("Color", getModel(node).getValue("Color"));
	}

	private void handleMapTemplateNode(VNode node, FeatureBehavior featureBehavior) {

		MapTemplate template = new MapTemplate();

		NodeDataModel dataModel = getModel(node);
		// A cast to int or boolean unboxes the stored value, so these keys must hold non-null
		// Integer and Boolean values.
		int count = (int) dataModel.getValue("map_template_count");

		template.setVisible((boolean) dataModel.getValue("map_template_visible"));
		template.setUseDuration((boolean) dataModel.getValue("map_template_use_duration"));
		template.setColor(JFXColor.convertToAWT((Color) dataModel.getValue("Color")));

		String mode = dataModel.getValueAsString("map_template_mode");

		Object size = dataModel.getValue("map_template_size");
		Object sizeAddiitonal = dataModel.getValue("map_template_size_additional");

		// Burst, Cone and Line keep only an x length; Line takes its width and Box its height from
		// the additional size.
		if (mode.equals("Burst")) {
			ValueWithUnit sizex = (ValueWithUnit) size;
			// customized metho for only x value
			template.setVector(new Point(sizex.getValueInSquares(), 0));
			template.setMode(MapTemplate.Modes.BURST);
			template.setName(sizex.getRenderedValue() + " " + mode);

		} else if (mode.equals("Line")) {
			ValueWithUnit length = (ValueWithUnit) size;
			template.setVector(new Point(length.getValueInSquares(), 0));
			template.setWidth(
					((ValueWithUnit) sizeAddiitonal).getValueInSquares());
			template.setMode(MapTemplate.Modes.LINE);
			template.setName(length.getRenderedValue() + " " + mode);

		} else if (mode.equals("Cone")) {
			ValueWithUnit radius = (ValueWithUnit) size;
			template.setVector(new Point(radius.getValueInSquares(), 0));
			template.setMode(MapTemplate.Modes.CONE);
			template.setName(radius.getRenderedValue() + " " + mode);

		} else if (mode.equals("Box")) {
			ValueWithUnit w = (ValueWithUnit) size;
			ValueWithUnit h = (ValueWithUnit) sizeAddiitonal;
			template.setVector(new Point(w.getValueInSquares(), h.getValueInSquares()));
			template.setMode(MapTemplate.Modes.BOX);
			template.setName(w.getRenderedValue() + "x" + h.getRenderedValue() + " " + mode);
		} else if (mode.equals("Square Blast")) {
			SquareBlastValue value = (SquareBlastValue) size;
			// For Square Blast the _id value is used directly as the side length in squares.
			// Square Burst converts its _id through idToSquares(), and both keep _id in the
			// displayed name.
			int squares = value._id;
			template.setVector(new Point(squares, squares));
			template.setMode(MapTemplate.Modes.SQUARE_BLAST);
			template.setName("Square Blast " + value._id);

		} else if (mode.equals("Square Burst")) {
			int squares = ((SquareBurstValue) size).idToSquares();
			template.setVector(new Point(squares, squares));
			template.setMode(MapTemplate.Modes.SQUARE_BRUST);
			template.setName("Square Burst " + ((SquareBurstValue) size)._id);
		}

		// The holder was reset to null in readFeatureData, so the first Map Template node creates
		// it and any further ones add to the same holder, each with its own count.
		if (null == featureBehavior.getFeatureUsage().getTemplateDataHolder()) {
			MapTemplateDataHolder dataHolder = new MapTemplateDataHolder();
			featureBehavior.getFeatureUsage().setTemplateDataHolder(dataHolder);
		}

		featureBehavior.getFeatureUsage().getTemplateDataHolder().addTemplate(template, count);
	}

	private void handleSavingThrowNode(VNode node, FeatureBehavior featureBehavior) {

		NodeDataModel dataModel = getModel(node);

		// An "Attack" save type fills the attack holder, reusing an existing one. Any other value
		// updates a saving throw: "Primary" selects the primary save and every other value the
		// secondary.
		if (dataModel.getValueAsString("save_type").equals(FeatureEffectUseSave.Attack.getName())) {
			AttackDataHolder holder = featureBehavior.getFeatureUsage().getAttackDataHolder();
			if (holder == null)
				holder = new AttackDataHolder();
			holder.setThrowType(dataModel.getValueAsString("save_selected_attack"));
			// In attack mode the value under "save_dc_value_property" is used as the attack bonus,
			// not as a DC.
			holder.getAttackBonus()
					.setValueOrExpression(dataModel.getValueAsString("save_dc_value_property"));
			holder.setResultType(dataModel.getValueAsString("save_result_type"));
			featureBehavior.getFeatureUsage().setAttackDataHolder(holder);
		} else {
			SavingThrowDataHolder data = null;

			if (dataModel.getValueAsString("save_type").equals("Primary"))
				data = featureBehavior.getFeatureUsage().getPrimarySave();
			else
				data = featureBehavior.getFeatureUsage().getSecondarySave();

			data.getSaveDC().setValueOrExpression(dataModel.getValueAsString("save_dc_value_property"));
			byte saveType = 0;

			try {
				// The save id is looked up reflectively through Rules. If the call throws, the
				// trace is printed and the save type stays 0.
				saveType = (Byte) Rules.getInstance().invokeMethod("Rules.Save.getID",
						dataModel.getValueAsString("save_throw_type"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			data.setSaveType(saveType);
			data.setSaveResult(dataModel.getValueAsString("save_result_type"));

		}
	}

	private void handleEffectNode(VNode effectNode, FeatureBehavior parent) {

		// The effect instance lives in the node's data model, so the same object is updated on
		// every read. The contains check stops it from being added twice when the node is reached
		// over more than one connection.
		FeatureEffect effect = (FeatureEffect) getModel(effectNode).getValue("effect_object");

		effect.setTrigger(FeatureEffectTrigger.getEnum(getModel(effectNode).getValueAsString("effect_trigger")));

		effect.setCancelCondition(
				TriggerCancelCondition.getEnum(getModel(effectNode).getValueAsString("effect_cancel_condition")));

		effect.setDelayType(
				TriggerDelayType.getEnum(getModel(effectNode).getValueAsString("effect_delay")));

		if (parent != null && !parent.getFeatureEffects().contains(effect))
			parent.getFeatureEffects().add(effect);

		// Roll-each-time is only written when the action value is an expression, so for a fixed
		// value the previous setting is kept.
		if (effect.getActionValue().isExpression())
			effect.setRollEachTime((Boolean) getModel(effectNode).getValue("effect_roll"));

		effect.setHealing((Boolean) getModel(effectNode).getValue("effect_positive"));
		effect.setApplyImmediately((Boolean) getModel(effectNode).getValue("effect_apply_immediately"));
		effect.setCancelForTargetIfSaved(
				(Boolean) getModel(effectNode).getValue("effect_cancel_on_save_passed"));
		effect.setApplyOnSavePassed(
				(Boolean) getModel(effectNode).getValue("effect_apply_on_save_passed"));
		effect.setTargetCaster((Boolean) getModel(effectNode).getValue("effect_target_caster"));
		effect.setExcludeCaster((Boolean) getModel(effectNode).getValue("effect_exclude_caster"));

		/**
		 * validate and reset data for empty connections
		 */

		for (Connector c : selectEmptyOutputs(effectNode))
			if (c.getType().equals("Modify Target")) {
				// An unconnected Modify Target output turns the effect into a no-op: target and
				// type "None", group "Inert" and an action value of 0.
				effect.setModifyTarget("None");
				effect.setModifyType("None");
				effect.setModifyGroup("Inert");
				effect.getActionValue().setValueOrExpression(0);
			} else if (c.getType().equals("Save Type"))
				effect.setUseSave(FeatureEffectUseSave.None);
			else if (c.getType().equals("Multiply Effect"))
				effect.setEffectMultiplyingSettings(null);
			else if (c.getType().equals("Status")) {
				Set<String> status = new HashSet<>();
				status.add("None");
				effect.setStatuses(status);
			} else if (c.getType().equals("Log Entry"))
				effect.setLog(null);
			else if (c.getType().equals("Description"))
				effect.setDescription(null);
			else if (c.getType().equals("Execute Script"))
				effect.setScript(null);
			else if (c.getType().equals("Features to run"))
				effect.setFeaturesToRun(null);

	}

	private void handleAttackDamageNode(VNode node, CreatureAttack parent) {
		// The damage object comes from the node model and is reused. Its qualities are cleared
		// first, so rereading does not stack old qualities.
		CreatureAttackDamage dmg = (CreatureAttackDamage) getModel(node)
				.getValue("attack_damage_object");
		List<String> qualities = (ArrayList<String>) getModel(node).getValue("attack_damage_type");
		dmg.getAttackQualities().clear();

		for (String qual : qualities)
			dmg.addQuality(qual);

		Dice dice = null;
		try {
			// If the text parses as dice it becomes the dice and the equation is cleared. Text
			// that Dice rejects is kept as the equation, and the previous dice stay unchanged.
			dice = new Dice((String) getModel(node).getValue("attack_damage_dice"));
			dmg.setDice(dice);
			dmg.getEquation().setValueOrExpression(null);
		} catch (DiceFormatException e) {
			dmg.getEquation().setValueOrExpression(
					(String) getModel(node).getValue("attack_damage_dice"));
		}

		parent.getDamages().add(dmg);
	}

	private void handleAttackNode(VNode dmgNode, FeatureBehavior parent) {
		// Each Creature Attack node builds a new attack and appends it. The list was cleared in
		// readFeatureData, so it holds one attack per node per read.
		List<CreatureAttack> attacks = parent.getAttacks();
		NodeDataModel dataModel = getModel(dmgNode);
		CreatureAttack attack = new CreatureAttack();
		attack.getToHit().setValueOrExpression(dataModel.getValueAsString("attack_to_hit_val_prop"));
		attack.setName(dataModel.getValueAsString("attack_name_prop"));

		List<String> crits = new ArrayList<String>() {
			{
				add("Max");
				add("x2");
				add("x3");
				add("x4");
				add("x5");
			}
		};

		// Byte.valueOf throws NumberFormatException for non-numeric text or values outside
		// -128..127.
		attack.setCritMinThreat(Byte.valueOf(dataModel.getValueAsString("attack_crit_threat_prop")));
		// The stored multiplier is the position in the crits list: "Max" gives 0, "x2" gives 1 and
		// "x5" gives 4.
		attack.setCritMultiplier(
				(byte) crits.indexOf(dataModel.getValueAsString("attack_crit_mult_prop")));

		try {

			String none = "None";

			String[] NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
			byte NONE = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.NONE");
			none = (String) Rules.getInstance().invokeMethod("Rules.Ability.getName", NONE);

			// Builds the choice list as seen in the editor: the name of the NONE ability at index
			// 0, then all ability NAMES shifted up by one.
			String[] abilities = new String[NAMES.length + 1];
			System.arraycopy(NAMES, 0, abilities, 1, NAMES.length);
			abilities[0] = none;

			List<String> abils = Arrays.asList(abilities);

			byte toHit = (byte) abils.indexOf(dataModel.getValueAsString("attack_to_hit_type_prop"));

			// Index 0 maps to the NONE id, and any other index is shifted back by one. Example:
			// selecting NAMES[2] finds index 3 and stores ability 2.
			if (toHit == 0)
				attack.setAbilityToHit(NONE);
			else
				attack.setAbilityToHit((byte) (toHit - 1));

			byte toDmg = (byte) abils.indexOf(dataModel.getValueAsString("attack_to_dmg_type_prop"));

			if (toDmg == 0)
				attack.setAbilityToDamage(NONE);
			else
				attack.setAbilityToDamage((byte) (toDmg - 1));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Defense indexes cover the built-in AttackOptionsMemory.NAMES first and then any custom
		// defenses after them. With 4 built-ins, the first custom defense is stored as 4.
		String[] customDefenses = this.app.accessCustomDefense();
		String[] defenses;

		if (null != customDefenses) {
			defenses = new String[AttackOptionsMemory.NAMES.length + customDefenses.length];
			System.arraycopy(AttackOptionsMemory.NAMES, 0, defenses, 0, AttackOptionsMemory.NAMES.length);
			System.arraycopy(customDefenses, 0, defenses, AttackOptionsMemory.NAMES.length, customDefenses.length);
		} else
			defenses = AttackOptionsMemory.NAMES;

		List<String> def = Arrays.asList(defenses);

		attack.setDefense((byte) def.indexOf(dataModel.getValueAsString("attack_vs_defence_prop")));

		String cascade = dataModel.getValueAsString("attack_type_prop");
		// Only "Single attack", in any letter case, turns cascading on. Every other type turns it
		// off.
		if (cascade.equalsIgnoreCase("Single attack"))
			attack.setAttackCascading(true);
		else
			attack.setAttackCascading(false);

		attack.setStyle(
				CreatureAttackStyleFactory.get(dataModel.getValueAsString("attack_hand_type_prop")));

		attack.getDamages().clear(); // remove any old instances, invalid in
										// node
										// editor
		List<VNode> outputs = findOutPutNodes(dmgNode);
		// Each node connected below the attack is treated as a damage node and adds one damage
		// entry.
		for (VNode leaf : outputs)
			handleAttackDamageNode(leaf, attack);

		attacks.add(attack);
	}

	private void handleModTargetNode(VNode modTargetNode, FeatureEffect effect) {

		NodeDataModel dataModel = getModel(modTargetNode);

		effect.setModifyTarget(dataModel.getValueAsString("mod_target_property"));
		effect.setModifyType(dataModel.getValueAsString("mod_target_type"));
		effect.setModifyGroup(dataModel.getValueAsString("mod_target_group"));

		// The value can be one a child Value or Operator node placed in this model under its
		// connector's local id before this handler ran.
		String value = getModel(modTargetNode).getValueAsString("mod_target_value");
		effect.getActionValue().setValueOrExpression(value);
	}

	private void handleSaveTypeNodeNode(VNode saveTypeNode, FeatureEffect effect) {
		NodeDataModel dataModel = getModel(saveTypeNode);
		// The enum is looked up from the node's "Save Type" text. An unconnected Save Type output
		// on the effect node resets it to None instead.
		effect.setUseSave(FeatureEffectUseSave.getEnum(dataModel.getValueAsString("Save Type")));
	}

	/**
	 * Take all already known data for child nodes and handle operator
	 * 
	 * @param parent
	 * @param node
	 */
	private void handleOperatorNode(VNode parent, VNode node) {

		// Child Value and Operator nodes, handled before this one, have already appended their
		// results to this list.
		List<String> childs = (ArrayList<String>) getModel(node).getValue("operator_child_result_array_property");
		String operator = getModel(node).getValueAsString("operator_selected_property");
		String handeled = "(";

		// Example: children "2" and "3" with operator "+" build "(2+3+". Cutting the last
		// character gives "(2+3)". With no children the result is "0".
		if (!childs.isEmpty()) {
			for (String value : childs)
				handeled += value + operator;
			// Clearing the list lets the next read start empty instead of appending to the
			// previous children.
			childs.clear();
			handeled = handeled.substring(0, handeled.length() - 1) + ")";/** remove last
																			 */
		} else
			handeled = "0";

		getModel(node).addPair("Value", handeled);

		// Nested operators pass their result into the parent operator's list. Any other parent
		// gets it in its model, keyed by the local id of each sending connector between the two
		// nodes.
		if (parent.getTitle().equals("Operator"))
			((ArrayList<String>) getModel(parent).getValue("operator_child_result_array_property")).add(handeled);
		else
			for (Connection connection : getConnection(parent, node))
				getModel(parent).addPair(connection.getSender().getLocalId(), handeled);
	}

	/**
	 * Shift known value to parent node
	 * 
	 * @param parent
	 * @param node
	 */
	private void handleValueNode(VNode parent, VNode node) {
		// Works like the end of handleOperatorNode: the node's "Value" goes into a parent
		// operator's list or into the parent model under each connecting sender's local id.
		String val = getModel(node).getValueAsString("Value");
		if (parent.getTitle().equals("Operator"))
			((ArrayList<String>) getModel(parent).getValue("operator_child_result_array_property")).add(val);
		else
			for (Connection connection : getConnection(parent, node))
				getModel(parent).addPair(connection.getSender().getLocalId(), val);
	}

	/**
	 * Only basic data
	 * 
	 * @param node
	 * @param behavior
	 */
	private void readFeatureNode(VNode node, FeatureBehavior behavior) {

		NodeDataModel dataModel = getModel(node);

		// If building the feature from the selected type throws one of these exceptions, nothing
		// is reported and the previous feature object stays in place. Cost and level are then
		// written to it.
		try {
			behavior.setFeature(app.accessFeatureBehaviorLibrary()
					.buildFeatureByType(dataModel.getValueAsString("feature_type_property")));
		} catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {

		}

		String name = dataModel.getValueAsString("feature_name");
		behavior.setName(name);
		// Integer.valueOf and Byte.valueOf throw NumberFormatException for non-numeric text, which
		// would stop the reading here.
		behavior.getFeature().setCost(Integer.valueOf(dataModel.getValueAsString("feature_cost")));
		behavior.getFeature().setLevel(Byte.valueOf(dataModel.getValueAsString("feature_level")));
		boolean uaw = false;
		/**
		 * use action word
		 */
		String uawc = String.valueOf(dataModel.getValue("feature_use_action_word"));
		// The stored flag is read inverted: its text form "false" sets useActionWord to true. Any
		// other text, including "true" or "null" for a missing value, sets it to false.
		if (uawc.equalsIgnoreCase("false"))
			uaw = true;
		behavior.getFeatureUsage().setUseActionWord(uaw);

		behavior.getFeatureUsage().setActionWord(dataModel.getValueAsString("feature_action_word"));
		behavior.setGroup(dataModel.getValueAsString("feature_publisher"));
		/**
		 * validate and clear empty connection data
		 */
		for (Connector c : selectEmptyOutputs(node))
			if (c.getType().equals("Effect"))
				behavior.getFeatureEffects().clear();
			else if (c.getType().equals("Save / Attack")) {
				behavior.getFeatureUsage().getPrimarySave().getSaveDC().setValueOrExpression(SavingThrowDataHolder.NO_SAVE);
				behavior.getFeatureUsage().getSecondarySave().getSaveDC().setValueOrExpression(SavingThrowDataHolder.NO_SAVE);
			} else if (c.getType().equals("Duration")) {
				// An unconnected Duration output is reset to NO_DURATION with mode "instant".
				behavior.getFeatureUsage().getDuration().setValueOrExpression(FeatureUsage.NO_DURATION);
				behavior.getFeatureUsage().setDurationMode("instant");
			} else if (c.getType().equals("Map Template"))
				behavior.getFeatureUsage().setTemplateDataHolder(null);
			else if (c.getType().equals("Creature Attack"))
				behavior.getAttacks().clear();
			else if (c.getType().equals("Log Entry"))
				behavior.setLogEntry(null);
			else if (c.getType().equals("Description"))
				behavior.setShortDescription(null);
			else if (c.getType().equals("Features to run"))
				behavior.getFeatureUsage().setFeaturesToRun(null);

	}

	/**
	 * Collects every connection running from any output of the parent to any input of the child,
	 * looked up by the child connector's type.
	 */
	private Collection<Connection> getConnection(VNode parent, VNode child) {
		List<Connection> connection = new ArrayList<>();

		for (Connector connectorParent : parent.getOutputs()) {
			for (Connector connectorChild : child.getInputs())
				connection.addAll(parent.getFlow().getConnections(connectorChild.getType()).getAll(connectorParent,
						connectorChild));
		}

		return connection;
	}

	/**
	 * Returns each connector of the node that is not the sender of any connection on one of the
	 * node's outputs. These are the outputs left unconnected, which the callers reset.
	 */
	private List<Connector> selectEmptyOutputs(VNode node) {
		// collect childs connectors and connections
		List<Connector> childs = new ArrayList<>();

		for (Connector c : node.getOutputs()) {
			Connections connections = c.getNode().getFlow().getConnections(c.getType());
			for (Connection connection : connections.getAllWith(c))
				childs.add(connection.getSender());
		}

		// compare outputs and childs remove pair if exists
		List<Connector> result = new ArrayList<>();
		for (Connector c : node.getConnectors())
			if (!childs.contains(c))
				result.add(c);
		return result;
	}

	/**
	 * Produces one sender/receiver pair for each connection that touches any of the given
	 * connectors.
	 */
	private List<Pair<Connector, Connector>> getConnectedPairs(List<Connector> connectors) {
		// collect childs connectors and connections
		List<Pair<Connector, Connector>> childs = new ArrayList<>();

		for (Connector c : connectors) {
			Connections connections = c.getNode().getFlow().getConnections(c.getType());
			for (Connection connection : connections.getAllWith(c))
				childs.add(new Pair<>(connection.getSender(), connection.getReceiver()));
		}
		return childs;
	}

	private List<VNode> findOutPutNodes(VNode node) {
		// Follows every connection on every output to its receiving node. A node wired by two
		// connections appears twice in the list.
		return node.getOutputs().stream()
				.flatMap(o -> node.getFlow().getConnections(o.getType()).getAllWith(o).stream())
				.map(conn -> conn.getReceiver().getNode()).collect(Collectors.toList());
	}

	/**
	 * Return the data model of the node
	 * 
	 * @param node
	 * @return
	 */
	private NodeDataModel getModel(VNode node) {
		// Each node's value object is expected to hold a NodeDataModel. That model is where the
		// handlers read settings and where child results are passed upward.
		return (NodeDataModel) node.getValueObject().getValue();
	}

	private VNode findNodeByType(String type, VFlow diagram) {
		// Returns the first node whose title matches, or null if none does.
		for (VNode node : diagram.getModel().getNodes())
			if (node.getTitle().equals(type))
				return node;
		return null;
	}
}
