package com.ralvavia.temp_extraction.plugin.handler;

import com.ralvavia.temp_extraction.plugin.feature.model.EffectMultiplyingSettings;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.MultApplyType;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Works out how often a level-scaled effect counts for the caster and, for repeated effects,
 * adds the copies to the feature in use.
 */
public class EffectMultiplicationManager {

    private static final String ALL_CLASSES = "All";

    /**
     * For every multiplied effect of the feature: stores the class level and multiplier used, and
     * for the Repeat type replaces earlier copies by (multiplier - 1) fresh copies placed right
     * after the effect, with the effect's targets. Copies carry clone ids 1, 2 ... and their own
     * processing ids.
     */
    public static void performEffectMultiplicationAndRepeating(AbstractApp app, FeatureBehaviorInProgress inProgress) {
        List<FeatureEffectInProgress> effects = inProgress.getEffectInProgresses();
        for (FeatureEffectInProgress original : new ArrayList<>(effects)) {
            FeatureEffect effect = original.getEffect();
            if (!effect.isMultipleEffect() || effect.getEffectMultiplyingSettings().getCloneId() != 0) {
                continue;
            }
            EffectMultiplyingSettings settings = effect.getEffectMultiplyingSettings();
            int classLevel = resolveLevel(app, inProgress, settings);
            int multiplier = calculateMultiplier(settings, classLevel);
            settings.setCalculatedClassLevel(classLevel);
            settings.setCalculatedMultipler(multiplier);

            if (settings.getMultApplyType() != MultApplyType.Repeat) {
                continue;
            }
            removeCopies(effects, effect);
            int at = effects.indexOf(original) + 1;
            for (int cloneId = 1; cloneId < multiplier; cloneId++) {
                FeatureEffect copy = (FeatureEffect) ObjectLibrary.deepCloneUsingSerialization(effect);
                copy.getEffectMultiplyingSettings().setCloneId(cloneId);
                copy.setProcessingId(inProgress.generatrProcessingid());
                FeatureEffectInProgress copyInProgress = new FeatureEffectInProgress(inProgress, copy);
                copyInProgress.setTargetList(original.getTargetList());
                copyInProgress.setTriggeredTargetList(original.getTriggeredTargetList());
                copyInProgress.setIgnoreOnCurrentRound(original.isIgnoreOnCurrentRound());
                effects.add(at++, copyInProgress);
            }
        }
    }

    /**
     * Steps are the class levels, or only the listed levels the class level has reached; the
     * multiplier is the steps times the value per level, rounded down.
     */
    public static int calculateMultiplier(EffectMultiplyingSettings settings, int classLevel) {
        int steps = classLevel;
        if (settings.getApplyAtLevel() != null && !settings.getApplyAtLevel().isEmpty()) {
            steps = 0;
            for (String level : settings.getApplyAtLevel()) {
                try {
                    if (Integer.parseInt(level.trim()) <= classLevel) {
                        steps++;
                    }
                } catch (NumberFormatException e) {
                    // not a level
                }
            }
        }
        return (int) Math.floor(steps * settings.getValuePerLevel());
    }

    /**
     * The feature's level, or the caster's levels in the chosen classes ("All" or none chosen:
     * every class): summed when class levels stack, else the highest.
     */
    private static int resolveLevel(AbstractApp app, FeatureBehaviorInProgress inProgress, EffectMultiplyingSettings settings) {
        if (settings.isUseFeaturelevel()) {
            return inProgress.getBehavior().getFeature().getLevel();
        }
        AbstractCreatureInPlay caster = app.accessCreature(inProgress.getCasterUIN());
        if (caster == null && app instanceof DM) {
            caster = ((DM) app).accessDMCreature();
        }
        if (caster == null || caster.getTemplate() == null) {
            return 0;
        }
        CreatureTemplate template = caster.getTemplate();
        List<String> names = settings.getMultiplierClassName();
        boolean all = names == null || names.isEmpty() || names.contains(ALL_CLASSES);
        int sum = 0;
        int max = 0;
        for (GenericCreatureClass creatureClass : template.getClasses().accessClasses()) {
            if (all || names.contains(creatureClass.getName())) {
                sum += creatureClass.getLevel();
                max = Math.max(max, creatureClass.getLevel());
            }
        }
        return settings.isStackClassLevels() ? sum : max;
    }

    private static void removeCopies(List<FeatureEffectInProgress> effects, FeatureEffect original) {
        for (Iterator<FeatureEffectInProgress> it = effects.iterator(); it.hasNext(); ) {
            FeatureEffect effect = it.next().getEffect();
            if (effect != original && effect.isMultipleEffect()
                    && effect.getEffectMultiplyingSettings().getCloneId() != 0 && effect.equals(original)) {
                it.remove();
            }
        }
    }
}
