/*
 * Charges the pool behind a feature use once the feature has first executed. A child feature
 * debits its parent pool when its settings ask for it. Otherwise the caster's copy of the source
 * pool is found by id and told that the feature was used. A consumable pool that ends up exhausted
 * is then passed to the caster's trigger manager or rested.
 */
package com.ralvavia.temp_extraction.plugin.handler.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;

import java.util.UUID;

public class PoolHandler extends BasicFeatureEffectHandler {
    @Override
    public void init(AbstractApp app) {
        super.init(app);
        compatibleGameSystems.add("ALL");
        compatibleFeatureTypes.add("ALL");
        compatibleModifyTargets.add("ALL");
        compatibleModifyGroups.add("ALL");
        key = "POOL_COUNTER";
        handlerType = FeatureEffectHandler.HandlerType.USAGE;
    }

    @Override
    public void afterFirstExecution(FeatureBehaviorInProgress inProgress) {
        // When the spell data holder asks to skip cost debiting, no pool is touched at all.
        if (!inProgress.getBehavior().getFeatureUsage().getSpellDataHolder().isSkipCostDebiting()) {
            if (inProgress.getChildFeatureData() != null) {
                if (inProgress.getChildFeatureData().getSettings().isDebitParentPool()) {
                    inProgress.getChildFeatureData().getParentPool().debitPool(inProgress.getBehavior().getFeature());

                }
            } else if (inProgress.getSourcePool() != null) {
                // A UIN of 0 is resolved to the DM's creature, which requires app to be a DM in
                // that case. If no caster is found, every creature's UIN and name are printed and
                // the pool is left uncharged.
                AbstractCreatureInPlay caster = app.accessCreature(inProgress.getCasterUIN());
                if (inProgress.getCasterUIN() == 0) {
                    caster = ((DM) app).accessDMCreature();
                }
                if (caster == null) {
                    app.getAllCreaturesInPlay().forEach(c -> System.out.println("UIN: " + ((AbstractCreatureInPlay) c).getUIN() + " name " + ((AbstractCreatureInPlay) c).getName()));
                    return;
                }
                // A source pool without an id gets one here. Each pool in the caster's container
                // that equals it and also lacks an id receives a fresh UUID, which is copied onto
                // the source pool so the lookup below can find it. If several pools match, each
                // gets its own UUID and the source pool keeps the last one.
                if (inProgress.getSourcePool().getId() == null) {
                    for (Pool pool : caster.getTemplate().getCreaturePoolContainer().getAllPools()) {
                        if (pool.equals(inProgress.getSourcePool()) && pool.getId() == null) {
                            String uid = UUID.randomUUID().toString();
                            pool.setId(uid);
                            inProgress.getSourcePool().setId(uid);
                        }
                    }
                }
                String id = inProgress.getSourcePool().getId();
                // The charge goes through the caster's container copy rather than the source
                // object, and passes the overcasting flag along.
                if (id != null && caster.getTemplate() != null && caster.getTemplate().getCreaturePoolContainer() != null &&
                        caster.getTemplate().getCreaturePoolContainer().directPoolFetch(id) != null) {
                    caster.getTemplate().getCreaturePoolContainer().directPoolFetch(id).ifPresent(pool -> pool.useFeature(inProgress.getBehavior().getFeature(), inProgress.getBehavior().getFeatureUsage().getSpellDataHolder().isOvercasting()));
                }
                // An exhausted consumable pool first tries to consume the trigger named by its
                // source link. When consumeTrigger returns false, rest is called on the source
                // pool instead.
                if (inProgress.getSourcePool().isConsumable() && inProgress.getSourcePool().isExhausted()) {
                    if (!caster.getTemplate().getFeatureTriggersManager().consumeTrigger(inProgress.getSourcePool().getSourceLink())) {
                        inProgress.getSourcePool().rest();
                    }
                }
            }
        }
    }
}
