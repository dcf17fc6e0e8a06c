/*
 * Decides, for one creature hit by a feature, whether it saves against each effect, and records
 * the outcome on the shared impact data. The first calculation and the reapply pass both run the
 * same routine. When the impact data is marked forced save-or-fail, no dice are rolled. Instead,
 * the saved-primary and saved-secondary flags already on the impact data are copied into the round
 * result of every impacted effect. Otherwise the creature rolls the primary or secondary save
 * named by the feature usage. The roll total and any success are stored on the impact data, and
 * the effect's entry gets the round result.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.SavingThrowDataHolder;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreatureImpactedEffect;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.dice.DiceRollResult;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SavingThrowHandler extends BasicFeatureEffectHandler {
    /**
     * Each getter returns this same list instance, so a caller that edits the list changes what
     * the handler reports as compatible.
     */
    private final List<String> compatibleGameSystems = new ArrayList<String>() {{
        add("ALL");
    }};
    private final List<String> compatibleFeatureTypes = new ArrayList<String>() {{
        add("ALL");
    }};
    private final List<String> compatibleModifyTargets = new ArrayList<String>() {{
        add("ALL");
    }};

    @Override
    public List<String> getCompatibleGameSystems() {
        return compatibleGameSystems;
    }

    @Override
    public List<String> getCompatibleFeatureTypes() {
        return compatibleFeatureTypes;
    }

    @Override
    public List<String> getCompatibleModifyTargets() {
        return compatibleModifyTargets;
    }

    @Override
    public String getKey() {
        return "SAVING_THROW_HANDLER";
    }

    @Override
    public FeatureEffectHandler.HandlerType getType() {
        return FeatureEffectHandler.HandlerType.USAGE;
    }

    @Override
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        calculateSaveForEffect(impactData, target, inProgress, currentEffectToHandle);
    }

    @Override
    public void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger effectTrigger) {
        calculateSaveForEffect(impactData, target, inProgress, currentEffectToHandle);
    }

    private void calculateSaveForEffect(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, FeatureEffect effect) {
        // The forced path only reads the saved flags as they stand, and this routine never clears
        // them.
        if (impactData.isForcedSaveOrFail()) {
            checkForcedSave(impactData, effect);
        } else {
            // Stays false when the effect uses no save, uses Both, or its save was already
            // calculated, so each of those cases stores a failed round result.
            boolean result = false;
            if (!effect.getUseSave().equals(FeatureEffectUseSave.None)) {
                // Expects the impacted-effects map to already hold an entry under this effect's
                // processing id. The save is rolled only if that entry is not yet flagged as
                // having had its save calculated.
                if (effect.getUseSave().equals(FeatureEffectUseSave.Primary) && !impactData.getEffectsImpacted().get(effect.getProcessingId()).isSaveCalculationPerformed()) {
                    result = checkSaveFromEffect(inProgress.getBehavior().getFeatureUsage().getPrimarySave(), effect, creatureInPlay, impactData, true);
                    // A success sets the saved flag, while a failure leaves it as it was, so an
                    // earlier success is kept.
                    if (result) {
                        impactData.setSavedPrimary(result);
                    }
                }
                if (effect.getUseSave().equals(FeatureEffectUseSave.Secondary) && !impactData.getEffectsImpacted().get(effect.getProcessingId()).isSaveCalculationPerformed()) {
                    result = checkSaveFromEffect(inProgress.getBehavior().getFeatureUsage().getSecondarySave(), effect, creatureInPlay, impactData, false);
                    if (result) {
                        impactData.setSavedSecondary(result);
                    }
                }
            }

            // Written whether or not a roll happened, overwriting any earlier round result for
            // this effect.
            impactData.getEffectsImpacted().get(effect.getProcessingId()).setCurretRoundSaveResult(result);
        }
    }

    private void checkForcedSave(CreaturesFeatureImpactData impactData, FeatureEffect effect) {
        if (impactData.isForcedSaveOrFail()) {
            // Writes the entry of every impacted effect, not just the given one, choosing the flag
            // by the given effect's save setting. With None, no entry is touched.
            for (Map.Entry<Integer, CreatureImpactedEffect> entry : impactData.getEffectsImpacted().entrySet()) {
                if (effect.getUseSave().equals(FeatureEffectUseSave.Both)) {
                    // Both counts as saved if either the primary or the secondary save succeeded.
                    entry.getValue().setCurretRoundSaveResult(impactData.isSavedSecondary() || impactData.isSavedPrimary());
                } else if (effect.getUseSave().equals(FeatureEffectUseSave.Primary)) {
                    entry.getValue().setCurretRoundSaveResult(impactData.isSavedPrimary());
                } else if (effect.getUseSave().equals(FeatureEffectUseSave.Secondary)) {
                    entry.getValue().setCurretRoundSaveResult(impactData.isSavedSecondary());
                }
            }
        }
    }

    private boolean checkSaveFromEffect(SavingThrowDataHolder save, FeatureEffect effect, AbstractCreatureInPlay creatureInPlay, CreaturesFeatureImpactData impactData, boolean primary) {
        DiceRollResult result = creatureInPlay.rollSave(save.getSaveType());
        // The resolved total is stored on the impact data before the DC comparison, so it is kept
        // whether the save succeeds or fails.
        int total = result.resolveResult();
        // kept for the game log and special abilities
        if (primary)
            impactData.setPrimaryRoll(total);
        else
            impactData.setSecondaryRoll(total);
        System.out.println("CTR: " + creatureInPlay.getName() + " rolls a " + total + " to save from " + effect.getFullDescritpion());
        // A roll flagged as max saves whatever the DC, and one flagged as min always fails; if
        // both flags are set, min wins. Otherwise meeting the DC saves: against DC 15, an
        // unflagged 14 fails and a 15 saves.
        if ((!result.isMax() && total < save.getSaveDC().getValue()) || result.isMin()) {
            System.out.println("CTR: " + creatureInPlay.getName() + "  FAILED");
            return false;
        } else {
            System.out.println("CTR: " + creatureInPlay.getName() + "  SAVED");
            return true;
        }
    }

}
