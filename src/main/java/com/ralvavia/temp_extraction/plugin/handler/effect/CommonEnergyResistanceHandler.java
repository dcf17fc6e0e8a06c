/*
 * Turns an HP effect's calculated value into its final value by applying the saving-throw outcome,
 * evasion and the creature's elemental resistance for the effect's action type. Both calculate and
 * calculateReapply go to calculateTotalDelta and ignore the trigger. Per-effect state lives in
 * impactData's effects-impacted map, keyed by processing id. A saveCalculationPerformed flag makes
 * the save adjustment run only once, and later calls reuse the stored final value. A zero result
 * marks the effect negated, and once all compatible effects are negated the whole impact is
 * flagged, which CommonTotalDamageHandler reads when recording HP deltas.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.feat.Feat_Evasion;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CommonEnergyResistanceHandler extends BasicFeatureEffectHandler {
    private final List<String> compatibleGameSystems = new ArrayList<String>() {{
        add("ALL");
    }};

    private final List<String> compatibleFeatureTypes = new ArrayList<String>() {{
        add("ALL");
    }};

    private final List<String> compatibleModifyTargets = new ArrayList<String>() {{
        add("HP");
    }};


    @Override
    public String getKey() {
        return "RESISTANCE_HANDLER";
    }

    @Override
    public FeatureEffectHandler.HandlerType getType() {
        // USAGE, unlike the EFFECT type returned by the other handlers in this package.
        return FeatureEffectHandler.HandlerType.USAGE;
    }

    @Override
    public List<String> getCompatibleGameSystems() {
        return this.compatibleGameSystems;
    }

    @Override
    public List<String> getCompatibleFeatureTypes() {
        return compatibleFeatureTypes;
    }

    @Override
    public List<String> getCompatibleModifyTargets() {
        return this.compatibleModifyTargets;
    }

    @Override
    public void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress
            inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger trigger) {
        this.calculateTotalDelta(impactData, creatureInPlay, inProgress, currentEffectToHandle);
    }

    @Override
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect effect, FeatureEffectTrigger currentTrigger) {
        this.calculateTotalDelta(impactData, target, inProgress, effect);
    }

    private void calculateTotalDelta(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, FeatureEffect effect) {
        int totalDelta = 0;
        int reapplyDelta = 0;
        inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType();
        // Compared case-insensitively against "half" and "negates"; any other value leaves the
        // amount unchanged on a successful save.
        String saveResult = inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveResult();
        // A null result is treated below as the creature having no evasion.
        Feat_Evasion evasion = creatureInPlay.getTemplate().getFeats().accessFeat_Evasion();
        // Starts from the calculated value, which CommonTotalDamageHandler.beforeCalculation
        // stores as an absolute amount.
        int subDelta = effect.getCalculatedActionValue();
        // The save logic runs only when the usage has a saving throw and this effect has not yet
        // been through it. The map lookup assumes the effect's processing id is present; otherwise
        // the call throws NullPointerException.
        if (inProgress.getBehavior().getFeatureUsage().hasSavingThrow() && !impactData.getEffectsImpacted().get(effect.getProcessingId()).isSaveCalculationPerformed()) {
            // A true current-round result takes the successful-save path; false falls to the
            // improved-evasion case.
            if (impactData.getEffectsImpacted().get(effect.getProcessingId()).isCurretRoundSaveResult()) {
                // Integer division rounds down, so 15 damage with a "half" save and no evasion
                // becomes 7.
                if ("half".equalsIgnoreCase(saveResult) && null == evasion) {
                    subDelta = subDelta / 2;
                }
                // Any evasion, improved or not, turns a successful "half" save into 0.
                if ("half".equalsIgnoreCase(saveResult) && null != evasion ||
                        "half".equalsIgnoreCase(saveResult) && null != evasion && evasion.isImproved()) {
                    subDelta = 0;
                }
                if ("negates".equalsIgnoreCase(saveResult)) {
                    subDelta = 0;
                }
            } else {
                // Improved evasion still halves the damage on a failed save
                if (null != evasion && evasion.isImproved() && "half".equalsIgnoreCase(saveResult)) {
                    // For example, 15 becomes 7; plain evasion on a failed save leaves the full
                    // 15.
                    subDelta = subDelta / 2;
                }
            }
            // Resistance comes after the save adjustment, so a 15 halved to 7 is then reduced by
            // the matching resistance. Every modify type except exactly "None" (case-sensitive)
            // gets resistance.
            if (!"None".equals(effect.getModifyType())) {
                subDelta = applyResistance(creatureInPlay, subDelta, effect.getActionType());
            }
            // Set before the zero check so that any later call for this effect takes the reuse
            // branch below.
            impactData.getEffectsImpacted().get(effect.getProcessingId()).setSaveCalculationPerformed(true);
            // A zero result marks the effect negated, and the whole impact once every HP effect is,
            // which the damage handler then records as no HP change.
            if (subDelta == 0) {
                impactData.getEffectsImpacted().get(effect.getProcessingId()).setNegated(true);
                // Effects that are not compatible with this handler count as negated here, so only
                // HP effects decide whether the whole impact is negated.
                if (impactData.getEffectsImpacted().values().stream().allMatch(e -> e.isNegated() || !isEffectsCompatibleWithHandler(e.getEffect())))
                    impactData.setNegated(true);
            }
        } else if (impactData.getEffectsImpacted().get(effect.getProcessingId()).isSaveCalculationPerformed()) {
            // Reuses the stored result, so save and resistance are not applied twice on a reapply.
            subDelta = effect.getFinalActionValue();
        } else if (!"None".equals(effect.getModifyType())) {
            // This path never sets the performed flag, so each call recomputes the value from the
            // calculated value instead of compounding on the previous result.
            subDelta = applyResistance(creatureInPlay, subDelta, effect.getActionType());
        }
        // Without a saving throw and not yet calculated, the calculated value gets only the
        // resistance adjustment.
        effect.setFinalActionValue(subDelta);
    }

    /**
     * Matches the action type case-insensitively against the listed energy types and applies that
     * resistance. An unlisted type returns the amount unchanged, and a null type throws
     * NullPointerException.
     */
    private int applyResistance(AbstractCreatureInPlay creatureInPlay, int subDelta, String type) {
        CreatureElementalResistance ER = creatureInPlay.getTemplate().getER();
        if (type.equalsIgnoreCase("fire")) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessFire());
        } else if (type.equalsIgnoreCase("cold")) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessCold());
        } else if (type.equalsIgnoreCase("electricity")) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessElectricity());
        } else if (type.equalsIgnoreCase("acid")) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessAcid());
        } else if (type.equalsIgnoreCase("sonic")) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessSonic());
        } else if (type.equalsIgnoreCase("arcane")) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessArcane());
        } else if (type.equalsIgnoreCase("necrotic")) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessNecrotic());
        } else if (type.equalsIgnoreCase("poison")) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessPoison());
        } else if (type.equalsIgnoreCase("psychic")) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessPsychic());
        } else if (type.equalsIgnoreCase("radiant")) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessRadiant());
        } else if (type.equalsIgnoreCase("Thunder")) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessThunder());
        }
        return subDelta;
    }
}
