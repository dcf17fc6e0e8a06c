/*
 * Edits a single FeatureEffect in place. loadDiagram draws the effect tree. readDiagram first lets
 * the reader copy the linked nodes into the effect, then copies the effect node's own settings. It
 * resets each part whose output has no link, marks the effect for full recalculation, and returns
 * the in-progress behavior, or null when there is none.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel;

import com.ralvavia.temp_extraction.feature.library.ui.fx.ObjectUpdateListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.model.NodeDataModel;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerCancelCondition;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.calsatro.d20.common.AbstractApp;

import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.VNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Flow-diagram editor of one effect of a feature in use. Listeners get the feature's behavior.
 */
public class EffectWorkflowWindow extends AbstractWorkflowEditorWindow {

    private final FeatureEffect effect;
    private final FeatureBehaviorInProgress inProgress;

    public EffectWorkflowWindow(ObjectUpdateListener[] listeners, FeatureEffect effect, AbstractApp app, FeatureBehaviorInProgress inProgress) {
        super(listeners, app);
        this.effect = effect;
        this.inProgress = inProgress;
    }

    @Override
    protected String windowTitle() {
        // When inProgress is null the feature prefix is left out, so a feature "N" with action "A"
        // gives "Effect: N: A", and without inProgress "Effect: A".
        String feature = inProgress == null ? "" : inProgress.getName() + ": ";
        return "Effect: " + feature + (effect.getAction() == null ? "" : effect.getAction());
    }

    @Override
    protected List<String> addableNodeTypes() {
        // The effect node itself is not offered, since the window edits exactly one effect.
        // OPERATOR_NODE has no case in newNodeModel, so it gets an empty data model.
        return Arrays.asList(NodeDataKeys.MOD_TARGET_NODE, NodeDataKeys.EFFECT_SAVE_TYPE_NODE, NodeDataKeys.EFFECT_MULT_NODE,
                NodeDataKeys.EFFECT_STATUS_NODE, NodeDataKeys.SCRIPT_NODE, NodeDataKeys.FEATURES_TO_RUN_NODE,
                NodeDataKeys.LOG_ENTRY_NODE, NodeDataKeys.DESCRIPTION_NODE, NodeDataKeys.VALUE_NODE,
                NodeDataKeys.DICE_NODE, NodeDataKeys.OPERATOR_NODE);
    }

    @Override
    protected void loadDiagram() {
        addEffectTree(effect);
    }

    @Override
    protected Object readDiagram() {
        // readEffectNode runs afterwards, so for any field both touch, the values and defaults it
        // sets override what the reader wrote.
        reader.readEffectData(effect, getFlow());
        VNode effectNode = null;
        // Matching uses ==, so only the node whose model holds this exact effect instance
        // qualifies, and if several match the last one is used.
        for (VNode node : getFlow().getModel().getNodes())
            if (NodeDataKeys.EFFECT_NODE.equals(node.getTitle())
                    && ((NodeDataModel) node.getValueObject().getValue()).getValue(NodeDataKeys.EFFECT_OBJECT_PROPERTY) == effect)
                effectNode = node;
        // With no matching node, the effect's own settings and part resets are skipped; the
        // reader's changes and the recalculation flag still apply.
        if (effectNode != null)
            readEffectNode(effectNode);
        effect.setTotalRecalculationRequired(true);
        return inProgress == null ? null : inProgress.getBehavior();
    }

    /**
     * The effect node's own settings, and defaults for parts no longer linked.
     */
    private void readEffectNode(VNode node) {
        NodeDataModel m = (NodeDataModel) node.getValueObject().getValue();
        // Each enum is rebuilt from the string stored in the node model.
        effect.setTrigger(FeatureEffectTrigger.getEnum(m.getValueAsString(NodeDataKeys.EFFECT_TRIGGER_PROPERTY)));
        effect.setCancelCondition(TriggerCancelCondition.getEnum(m.getValueAsString(NodeDataKeys.EFFECT_CANCEL_CONDITION_PROPERTY)));
        effect.setDelayType(TriggerDelayType.getEnum(m.getValueAsString(NodeDataKeys.EFFECT_DELAY_PROPERTY)));
        // rollEachTime is written only when the action value is an expression; otherwise its old
        // value is kept.
        if (effect.getActionValue().isExpression())
            effect.setRollEachTime(Boolean.TRUE.equals(m.getValue(NodeDataKeys.EFFECT_ROLL_PROPERTY)));
        // Boolean.TRUE.equals counts a missing or null property as false, so each of these flags
        // ends up plain true or false.
        effect.setHealing(Boolean.TRUE.equals(m.getValue(NodeDataKeys.EFFECT_POSITIVE_PROPERTY)));
        effect.setApplyImmediately(Boolean.TRUE.equals(m.getValue(NodeDataKeys.EFFECT_APPLY_IIMEDIATELY_PROPERTY)));
        effect.setApplyOnSavePassed(Boolean.TRUE.equals(m.getValue(NodeDataKeys.EFFECT_APPLY_ON_SAVE_PASSED_PROPERTY)));
        effect.setCancelForTargetIfSaved(Boolean.TRUE.equals(m.getValue(NodeDataKeys.EFFECT_CANCEL_ON_SAVE_PASSED_PROPERTY)));
        effect.setTargetCaster(Boolean.TRUE.equals(m.getValue(NodeDataKeys.EFFECT_TARGET_CASTER_PROPERTY)));
        effect.setExcludeCaster(Boolean.TRUE.equals(m.getValue(NodeDataKeys.EFFECT_EXCLUDE_CASTER_PROPERTY)));

        // Each output with no connection resets its part to the value addEffectTree treats as
        // absent, such as "None", FeatureEffectUseSave.None, {"None"} or null. Reopening the
        // editor then draws no child for that part.
        for (Connector c : node.getOutputs()) {
            // Connections are looked up per connector type, and an output counts as linked if any
            // connection of that type touches it.
            if (!getFlow().getConnections(c.getType()).getAllWith(c).isEmpty())
                continue;
            switch (c.getType()) {
                case NodeDataKeys.MOD_TARGET_NODE:
                    effect.setModifyTarget("None");
                    effect.setModifyType("None");
                    effect.setModifyGroup("Inert");
                    // Unlinking the modify target also zeroes the action value, on top of the
                    // target, type and group resets.
                    effect.getActionValue().setValueOrExpression(0);
                    break;
                case NodeDataKeys.EFFECT_SAVE_TYPE_NODE:
                    effect.setUseSave(FeatureEffectUseSave.None);
                    break;
                case NodeDataKeys.EFFECT_MULT_NODE:
                    effect.setEffectMultiplyingSettings(null);
                    break;
                case NodeDataKeys.EFFECT_STATUS_NODE:
                    Set<String> none = new HashSet<>();
                    none.add("None");
                    effect.setStatuses(none);
                    break;
                case NodeDataKeys.LOG_ENTRY_NODE:
                    effect.setLog(null);
                    break;
                case NodeDataKeys.DESCRIPTION_NODE:
                    effect.setDescription(null);
                    break;
                case NodeDataKeys.SCRIPT_NODE:
                    effect.setScript(null);
                    break;
                case NodeDataKeys.FEATURES_TO_RUN_NODE:
                    effect.setFeaturesToRun(null);
                    break;
                // Outputs of other types, such as value, dice or operator, change nothing when
                // unlinked.
                default:
                    break;
            }
        }
    }
}
