/*
 * Edits a whole FeatureBehavior. loadDiagram builds the feature node and links under it each
 * effect tree, saving throw, duration, map template with its colour, attack with its damages, and
 * the optional texts. readDiagram passes everything to reader.readFeatureData. When the window was
 * built from a feature in use, it then reconciles that use's effects in progress with the edited
 * effect list. The libraryEntry flag only changes the window title.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel;

import com.ralvavia.temp_extraction.feature.library.ui.fx.ObjectUpdateListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.NodeDataModelFactory;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.model.NodeDataModel;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.map.template.MapTemplate;

import eu.mihosoft.vrl.workflow.VNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Flow-diagram editor of a whole feature behavior: the feature node with its effects, saves,
 * duration, map templates, attacks and texts. Editing a feature in use changes only that use.
 */
public class FeatureEditorWindow extends AbstractWorkflowEditorWindow {

    /**
     * Names that mark which save a saving-throw node stands for, since primary and secondary share
     * one output.
     */
    private static final String FEATURE_SAVE_PRIMARY = FeatureEffectUseSave.Primary.getName();
    private static final String FEATURE_SAVE_SECONDARY = FeatureEffectUseSave.Secondary.getName();

    private final FeatureBehavior behavior;
    private final FeatureBehaviorInProgress inProgress;
    private final boolean libraryEntry;

    /**
     * Edits the behavior of a feature being used; its effects in progress follow the edit.
     */
    public FeatureEditorWindow(ObjectUpdateListener[] listeners, FeatureBehaviorInProgress inProgress, AbstractApp app) {
        super(listeners, app);
        this.inProgress = inProgress;
        // The in-progress constructor needs a non-null inProgress, because its behavior is read
        // here.
        this.behavior = inProgress.getBehavior();
        this.libraryEntry = false;
    }

    /**
     * @param libraryEntry true when the behavior is the library's own entry
     */
    public FeatureEditorWindow(ObjectUpdateListener[] listeners, FeatureBehavior behavior, AbstractApp app, boolean libraryEntry) {
        super(listeners, app);
        this.inProgress = null;
        this.behavior = behavior;
        this.libraryEntry = libraryEntry;
    }

    @Override
    protected String windowTitle() {
        // A behavior opened through the in-progress constructor is always titled "(this use
        // only)", since libraryEntry is false there.
        return "Feature: " + behavior.getName() + (libraryEntry ? " (library)" : " (this use only)");
    }

    @Override
    protected List<String> addableNodeTypes() {
        return Arrays.asList(NodeDataKeys.EFFECT_NODE, NodeDataKeys.SAVING_THROW_NODE, NodeDataKeys.DURATION_NODE,
                NodeDataKeys.MAP_TEMPLATE_NODE, NodeDataKeys.ATTACK_NODE, NodeDataKeys.ATTACK_DAMAGE_NODE,
                NodeDataKeys.MOD_TARGET_NODE, NodeDataKeys.EFFECT_SAVE_TYPE_NODE, NodeDataKeys.EFFECT_MULT_NODE,
                NodeDataKeys.EFFECT_STATUS_NODE, NodeDataKeys.SCRIPT_NODE, NodeDataKeys.FEATURES_TO_RUN_NODE,
                NodeDataKeys.LOG_ENTRY_NODE, NodeDataKeys.DESCRIPTION_NODE, NodeDataKeys.VALUE_NODE,
                NodeDataKeys.DICE_NODE, NodeDataKeys.OPERATOR_NODE, NodeDataKeys.COLOR_NODE);
    }

    @Override
    protected NodeDataModel newNodeModel(String type) {
        // Only the feature-level types are handled here; every other type goes to the base class
        // defaults.
        switch (type) {
            case NodeDataKeys.SAVING_THROW_NODE:
                // A new saving-throw node starts as a primary save with no save or attack data.
                return NodeDataModelFactory.featureSavingThrowDataModel(null, null, app, FEATURE_SAVE_PRIMARY);
            case NodeDataKeys.DURATION_NODE:
                return NodeDataModelFactory.durationDataModel(app.accessFeatureBehaviorLibrary().buildDefaultUsage());
            case NodeDataKeys.MAP_TEMPLATE_NODE:
                // Starts with no template and the value 1.
                return NodeDataModelFactory.mapTemplateDataModel(null, 1, app);
            case NodeDataKeys.ATTACK_NODE:
                return NodeDataModelFactory.attackDataModel(new CreatureAttack(), app);
            case NodeDataKeys.ATTACK_DAMAGE_NODE:
                return NodeDataModelFactory.attackDamageDataModel(new CreatureAttackDamage(), app);
            default:
                return super.newNodeModel(type);
        }
    }

    @Override
    protected void loadDiagram() {
        FeatureUsage usage = behavior.getFeatureUsage();
        // behavior.getFeatureUsage() must be non-null, because usage is dereferenced below with no
        // check.
        VNode feature = addNode(NodeDataModelFactory.buildFeatureDataModel(behavior, app));

        // All effect trees hang off the single EFFECT_CONNECTOR output of the feature node.
        for (FeatureEffect effect : behavior.getFeatureEffects())
            connect(feature, NodeDataKeys.EFFECT_CONNECTOR, addEffectTree(effect));

        // The primary, secondary and attack nodes all use the SAVING_THROW_NODE output; the save
        // name in each data model tells them apart.
        if (usage.getPrimarySave().hasSavingThrow())
            connect(feature, NodeDataKeys.SAVING_THROW_NODE, addNode(
                    NodeDataModelFactory.featureSavingThrowDataModel(usage.getPrimarySave(), null, app, FEATURE_SAVE_PRIMARY)));
        if (usage.getSecondarySave().hasSavingThrow())
            connect(feature, NodeDataKeys.SAVING_THROW_NODE, addNode(
                    NodeDataModelFactory.featureSavingThrowDataModel(usage.getSecondarySave(), null, app, FEATURE_SAVE_SECONDARY)));
        if (usage.getAttackDataHolder() != null)
            connect(feature, NodeDataKeys.SAVING_THROW_NODE, addNode(NodeDataModelFactory.featureSavingThrowDataModel(
                    null, usage.getAttackDataHolder(), app, FeatureEffectUseSave.Attack.getName())));

        // A duration node is drawn unless the usage is instant and its duration is a plain value
        // of 0 or less. For example, instant with 0 draws no node, while instant with 3 does.
        if (!usage.isInstant() || usage.getDuration().isExpression() || usage.getDuration().getValue() > 0)
            connect(feature, NodeDataKeys.DURATION_NODE, addNode(NodeDataModelFactory.durationDataModel(usage)));

        // Each template entry gets its own node plus a colour node. The colour node is linked to
        // the template's COLOR_PROPERTY output and starts from the colour held in the template's
        // model, which the cast requires to be a JavaFX Color.
        if (usage.getTemplateDataHolder() != null)
            for (Map.Entry<MapTemplate, Integer> t : usage.getTemplateDataHolder().getTemplates().entrySet()) {
                VNode template = addNode(NodeDataModelFactory.mapTemplateDataModel(t.getKey(), t.getValue(), app));
                connect(feature, NodeDataKeys.MAP_TEMPLATE_NODE, template);
                NodeDataModel model = (NodeDataModel) template.getValueObject().getValue();
                connect(template, NodeDataKeys.COLOR_PROPERTY, addNode(NodeDataModelFactory.colorDataModel(
                        (javafx.scene.paint.Color) model.getValue(NodeDataKeys.COLOR_PROPERTY))));
            }

        // Damages are linked under their own attack node, not under the feature node.
        for (CreatureAttack attack : behavior.getAttacks()) {
            VNode attackNode = addNode(NodeDataModelFactory.attackDataModel(attack, app));
            connect(feature, NodeDataKeys.ATTACK_NODE, attackNode);
            for (CreatureAttackDamage damage : attack.getDamages())
                connect(attackNode, NodeDataKeys.ATTACK_DAMAGE_NODE, addNode(NodeDataModelFactory.attackDamageDataModel(damage, app)));
        }

        if (usage.getFeaturesToRun() != null)
            connect(feature, NodeDataKeys.FEATURES_TO_RUN_NODE,
                    addNode(NodeDataModelFactory.featuresToRunDataModel(usage.getFeaturesToRun(), app)));
        if (behavior.getLogEntry() != null)
            connect(feature, NodeDataKeys.LOG_ENTRY_NODE, addNode(NodeDataModelFactory.logEntryDataModel(behavior.getLogEntry())));
        if (behavior.getShortDescription() != null)
            connect(feature, NodeDataKeys.DESCRIPTION_NODE,
                    addNode(NodeDataModelFactory.descriptionDataModel(behavior.getShortDescription())));
    }

    @Override
    protected Object readDiagram() {
        reader.readFeatureData(behavior, getFlow());
        if (inProgress != null)
            syncEffectsInProgress();
        return behavior;
    }

    /**
     * Drops effects in progress whose effect was removed and starts the added ones.
     */
    private void syncEffectsInProgress() {
        // Matching is by identity. In-progress entries whose effect instance is still in the list
        // are kept in their old order, and new entries are appended for effects that had none. For
        // example, with old entries for A and B and effects now B and C, the result is [B, C].
        List<FeatureEffect> effects = behavior.getFeatureEffects();
        List<FeatureEffectInProgress> kept = new ArrayList<>();
        for (FeatureEffectInProgress e : inProgress.getEffectInProgresses())
            if (effects.stream().anyMatch(f -> f == e.getEffect()))
                kept.add(e);
        for (FeatureEffect effect : effects)
            if (kept.stream().noneMatch(e -> e.getEffect() == effect)) {
                // Each added effect gets a new processing id before its in-progress entry is
                // built.
                effect.setProcessingId(inProgress.generatrProcessingid());
                FeatureEffectInProgress added = new FeatureEffectInProgress(inProgress, effect);
                // A newly added OnCancel effect is told to ignore the current round.
                if (effect.getTrigger() == FeatureEffectTrigger.OnCancel)
                    added.setIgnoreOnCurrentRound(true);
                kept.add(added);
            }
        // The whole list is replaced, which drops entries for removed effects.
        inProgress.setEffectInProgresses(kept);
    }
}
