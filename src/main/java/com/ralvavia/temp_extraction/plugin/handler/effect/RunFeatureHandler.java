/*
 * Starts the child features attached to a feature's effects once the feature has been applied.
 * Each effect that is still active this round launches its configured features through the app's
 * feature behavior manager. An effect qualifies in one of two ways: the feature ran untriggered
 * and the effect applies immediately, or the effect's own trigger matches the one that fired.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureToRunSettings;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.calsatro.d20.common.AbstractApp;

import java.util.Map;

public class RunFeatureHandler extends BasicFeatureEffectHandler {
    @Override
    public void init(AbstractApp app) {
        super.init(app);
        compatibleGameSystems.add("ALL");
        compatibleFeatureTypes.add("ALL");
        compatibleModifyTargets.add("ALL");
        compatibleModifyGroups.add("ALL");
        key = "RUN_FEATURE_HANDLER";
        handlerType = FeatureEffectHandler.HandlerType.EFFECT;
    }

    @Override
    public void afterApplyEffect(FeatureEffectInProgress effectInProgress) {
        boolean run = false;
        if (effectInProgress.getEffect().getFeaturesToRun() != null) {
            if (effectInProgress.isExecutedOnThisRound()) {
                run = true;
            }

            if (effectInProgress.getEffect().isMultipleEffect()) {
                run = effectInProgress.getEffect().getEffectMultiplyingSettings().getCloneId() <= 0 || effectInProgress.getEffect().getFeaturesToRun().isRunForRepeatedEffects();
            }
        }
    }

    /**
     * Nothing runs unless the behavior's current effect in progress has a features-to-run setting.
     * When it does, every effect in progress is checked in turn, and each child is run with its
     * map entry's settings.
     */
    @Override
    public void afterApplyFeature(FeatureBehaviorInProgress inProgress) {
        if (inProgress.getEffectInProgress().getFeaturesToRun() != null) {
            for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses()) {
                // Effects already flagged to be ignored this round are skipped, which keeps an
                // untriggered effect from launching its children a second time in the same round.
                if (!effect.isIgnoreOnCurrentRound()) {
                    // A None trigger on the behavior selects this branch, where only effects
                    // marked apply-immediately launch their children.
                    if (inProgress.getTrigger().equals(FeatureEffectTrigger.None)) {
                        if (effect.getEffect().isApplyImmediately() && effect.getEffect() != null && effect.getEffect().getFeaturesToRun() != null) {
                            for (Map.Entry<Feature, FeatureToRunSettings> entry : effect.getEffect().getFeaturesToRun().getFeaturesToRun().entrySet()) {
                                app.accessFeatureBehaviorManager().runChildFeature(effect, entry.getKey(), entry.getValue());
                            }
                            // After its run, an effect whose own trigger is None is muted for the
                            // rest of the round. Effects with a trigger stay eligible for the
                            // triggered branch below.
                            if (effect.getEffect().getTrigger().equals(FeatureEffectTrigger.None)) {
                                effect.setIgnoreOnCurrentRound(true);
                            }

                        }
                    } else if (effect.getEffect().getTrigger().equals(inProgress.getTrigger()) && effect.getEffect().getFeaturesToRun() != null) {
                        // In the triggered branch the apply-immediately flag is not consulted.
                        // Only the trigger equality above decides whether the children run.
                        for (Map.Entry<Feature, FeatureToRunSettings> entry : effect.getEffect().getFeaturesToRun().getFeaturesToRun().entrySet()) {
                            app.accessFeatureBehaviorManager().runChildFeature(effect, entry.getKey(), entry.getValue());
                        }
                    }

                }
            }
        }
    }
}
