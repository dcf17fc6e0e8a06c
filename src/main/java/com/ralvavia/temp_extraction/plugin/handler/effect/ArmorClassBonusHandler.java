/*
 * Registers an effect handler limited to the AC modify group but open to every game system,
 * feature type and modify target. Dice for compatible effects are rolled before calculation. First
 * application and reapplication then both pass the effect to the inherited
 * impactEffectAndModifyDelta routine, differing only in the flag that marks a reapply.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.util.ArrayList;
import java.util.List;

public class ArmorClassBonusHandler extends BasicFeatureEffectHandler {

    public static final String AC = "AC";

    /**
     * super.init runs first, then entries are added to the inherited compatibility sets. The group
     * set receives only the AC constant, the other three receive ALL, and key names this handler.
     */
    @Override
    public void init(AbstractApp app) {
        super.init(app);
        compatibleGameSystems.add("ALL");
        compatibleFeatureTypes.add("ALL");
        compatibleModifyTargets.add("ALL");
        compatibleModifyGroups.add(AC);
        key = "ARMOR_HANDLER";
        handlerType = FeatureEffectHandler.HandlerType.EFFECT;
    }

    /**
     * Rolling dice in this pre-calculation hook means calculate and calculateReapply work from
     * values that are already rolled.
     */
    @Override
    public void beforeEffectCalculation(FeatureEffectInProgress inProgress) {
        rollDiceForCompatibleEffects(inProgress);
    }

    /**
     * Identical to calculate except that it passes true, marking the delta for this creature in
     * play as a reapplication.
     */
    @Override
    public void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        impactEffectAndModifyDelta(impactData, creatureInPlay, currentEffectToHandle, true, currentTrigger);
    }

    @Override
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        impactEffectAndModifyDelta(impactData, target, currentEffectToHandle, false, currentTrigger);

    }

    private String[] getModTargets() {
        List<String> targets = new ArrayList<>();
        try {
            targets = (List<String>) Rules.getInstance().invokeMethod("Rules.ModifyGroupsAndTargets.getGroup", AC);
        } catch (Exception e) {
            lg.error(e);
        }
        return targets.toArray(new String[0]);
    }
}
