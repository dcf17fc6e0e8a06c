/*
 * Works out and applies the hit-point change that a feature behavior deals to one creature, taking
 * saving throws, the Evasion feat and elemental resistance into account. calculateEffectImpact
 * adds up every modifier named "HP" into a signed delta and stores it in the impact data.
 * applyEffect then reads that delta back, damages or heals the creature's template, and plays an
 * on-map animation. The calculation must therefore run before the apply step.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Acid;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Arcane;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Cold;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Electricity;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Fire;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Necrotic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Poison;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Psychic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Radiant;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Sonic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Thunder;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.game.feat.Feat_Evasion;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CommonERHandler extends BasicFeatureEffectHandler {

    /**
     * Both lists hold only "ALL", so the handler declares itself usable for any game system and
     * any feature type.
     */
    private final List<String> compatibleGameSystems = new ArrayList<String>() {{
        this.add("ALL");
    }};
    private final List<String> compatibleFeatureTypes = new ArrayList<String>() {{
        this.add("ALL");
    }};
    /**
     * Only effect score modifiers whose name equals this value count toward the hit-point delta.
     */
    private final String effectType = "HP";

    private final String healQuality = "Healing";

    @Override
    public String getKey() {
        return "resistance";
    }

    @Override
    public List<String> getCompatibleGameSystems() {
        return compatibleGameSystems;
    }

    @Override
    public List<String> getCompatibleFeatureTypes() {
        return compatibleFeatureTypes;
    }

    @Override
    public void applyEffect(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {

        // A positive delta means damage and a negative one means healing, the opposite of the
        // usual sign for hit points.
        if (impactData.getHpDelta() > 0) {
            creatureInPlay.getTemplate().hurt(Math.abs(impactData.getHpDelta()));
        } else if (impactData.getHpDelta() < 0) {
            // Negating the delta turns, for example, -5 into a heal of 5.
            creatureInPlay.getTemplate().heal((-impactData.getHpDelta()), false);
        } else {
            // A zero delta still refreshes the template's prior HP even though no damage or
            // healing happens.
            creatureInPlay.getTemplate().updatePriorHP();
        }

        // The animation gets the signed delta as computed, whichever branch ran above.
        MapAnimationFactory.playHPDelta(dm, creatureInPlay.getUIN(), impactData.getHpDelta());
    }

    @Override
    public void calculateEffectImpact(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {
        // The stored delta is what applyEffect later reads.
        impactData.setHpDelta(calculateTotalDelta(impactData, creatureInPlay, inProgress));
    }

    /**
     * Matching is exact and case-sensitive. If no modifier matches, the list is empty and the
     * total delta is zero.
     */
    private List<EffectScoreModifier> findHPEffects(FeatureBehaviorInProgress inProgress) {
        List<EffectScoreModifier> effectScoreModifierList = new ArrayList<>();
        for (EffectScoreModifier modifier : inProgress.getBehavior().getEffectScoreModifiers()) {
            if (modifier.getName().equals(effectType))
                effectScoreModifierList.add(modifier);
        }
        return effectScoreModifierList;
    }

    private int calculateTotalDelta(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {
        int totalDelta = 0;

        byte saveType = inProgress.getBehavior().getFeatureUsage().getSaveType();
        String saveResult = inProgress.getBehavior().getFeatureUsage().getSaveResult();

        // This is null when the creature's template has no Evasion feat, and both evasion checks
        // below test for that.
        Feat_Evasion evasion = creatureInPlay.getTemplate().getFeats().accessFeat_Evasion();

        for (EffectScoreModifier effectScoreModifier : findHPEffects(inProgress)) {

            int subDelta = effectScoreModifier.getCalculatedEffectDamage();

            // Only the saving-throw adjustments depend on this check; resistance further down
            // still runs on a zero value.
            if (subDelta != 0)
                if (inProgress.getBehavior().getFeatureUsage().hasSavingThrow()) {
                    // If the rules lookup throws, or returns something other than a Byte, the
                    // reflex save type falls back to 1. The lookup repeats for every modifier.
                    byte reflex = 1;
                    try {
                        reflex = (Byte) Rules.getInstance().getFieldValue("Rules.Save.REF");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //handle save success
                    if (impactData.isSaved()) {
                        // A successful reflex save by a creature with Evasion cancels the damage.
                        // Any other successful save halves it with integer division, so 9 becomes
                        // 4 and -7 becomes -3.
                        if (saveType == reflex && null != evasion) {
                            subDelta = 0;
                        } else {
                            subDelta /= 2;
                        }
                        // A "negates" save result, matched ignoring case, zeroes the value
                        // whatever the save type or feats.
                        if ("negates".equalsIgnoreCase(saveResult)) {
                            subDelta = 0;
                        }

                        //handle failed save
                    } else {
                        // On a failed save only Improved Evasion against a reflex save helps,
                        // halving the value, so 9 becomes 4. Plain Evasion gives nothing here.
                        if (null != evasion) {
                            if (evasion.isImproved() && saveType == reflex) {
                                subDelta /= 2;
                            }
                        }
                    }
                }

            // Resistance is applied after any save halving, to each modifier separately, before
            // the values are summed.
            if (effectScoreModifier.getAttackQuality() != null) {
                subDelta = applyResistance(creatureInPlay, subDelta, effectScoreModifier.getAttackQuality());
            }

            totalDelta += subDelta;
        }

        return totalDelta;
    }

    /**
     * Picks the creature's resistance entry for the attack quality's concrete class and passes it,
     * with the value, to CreatureElementalResistance.applyResistance.
     */
    private int applyResistance(AbstractCreatureInPlay creatureInPlay, int subDelta, CreatureAttackQuality type) {
        CreatureElementalResistance ER = creatureInPlay.getTemplate().getER();
        if (type instanceof CreatureAttackQuality_Fire) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessFire());
        } else if (type instanceof CreatureAttackQuality_Cold) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessCold());
        } else if (type instanceof CreatureAttackQuality_Electricity) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessElectricity());
        } else if (type instanceof CreatureAttackQuality_Acid) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessAcid());
        } else if (type instanceof CreatureAttackQuality_Sonic) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessSonic());
        } else if (type instanceof CreatureAttackQuality_Arcane) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessArcane());
        } else if (type instanceof CreatureAttackQuality_Necrotic) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessNecrotic());
        } else if (type instanceof CreatureAttackQuality_Poison) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessPoison());
        } else if (type instanceof CreatureAttackQuality_Psychic) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessPsychic());
        } else if (type instanceof CreatureAttackQuality_Radiant) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessRadiant());
        } else if (type instanceof CreatureAttackQuality_Thunder) {
            subDelta = CreatureElementalResistance.applyResistance(subDelta, ER.accessThunder());
        }
        // Attack qualities outside the eleven checked classes return the value unchanged.
        return subDelta;
    }
}
