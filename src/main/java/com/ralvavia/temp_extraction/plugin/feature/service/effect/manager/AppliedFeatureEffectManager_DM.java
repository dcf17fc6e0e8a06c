/*
 * Handles applied feature effects on the DM side. Elapsed effects go to the game log, and decay
 * subtracts rounds and cancels any effect that has expired. Cancellation strips an effect from
 * every creature in the game, undoing it through the feature behavior manager, deleting its map
 * template and notifying listeners. Map-template triggers (stay, enter, exit) become per-creature
 * decision requests on the same behavior manager. Every operation reaches the game through the app
 * cast to DM.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.effect.manager;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureEffect_GM;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureMapTemplateCalculator;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.template.MapInstrument_Template;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppliedFeatureEffectManager_DM extends AbstractAppliedFeatureEffectManager {
   
    /**
     * Passes a null app, so any later call that goes through accessDM dereferences null.
     */
    @Deprecated
    public AppliedFeatureEffectManager_DM() {
        super(null);
    }
    
    public AppliedFeatureEffectManager_DM(AbstractApp abstractApp) {
        super(abstractApp);
    }

    /**
     * Casts on each use, so the app must be a DM or this throws ClassCastException.
     */
    private DM accessDM() { return (DM) abstractApp; }
    @Override
    public void elapseAppliedFeatureEffect(AppliedFeatureEffect effectInProgress) {
        accessDM().addToGameLog(GameLogTokenFactory.FeatureEffect.elapsed(effectInProgress));
    }

    @Override
    public void createAppliedFeatureEffect(AppliedFeatureEffect effect) {
    }
    
    @Override
    public void decayAppliedFeatureEffect(AppliedFeatureEffect effect, int startRound) {
        // Unlimited effects keep their count but still go through the expiry check. Example: 5
        // rounds remaining and startRound 2 leaves 3.
        if( !effect.isUnlimited() ) {
            effect.setRoundsRemaining( effect.getRoundsRemaining() - startRound );
        }
                
        if( effect.isExpired() ) {
            cancelAppliedFeatureEffect(effect);
        }
    }
    
    @Override
    public void cancelAppliedFeatureEffect(AppliedFeatureEffect effect) {
        GameModel game = accessDM().accessGameNative();
        List<CreatureInPlay> effectedCreatures = game.getAllCreatures();
        for( Iterator<CreatureInPlay> i = effectedCreatures.iterator(); i.hasNext(); ) {
            CreatureInPlay mob = i.next();
            // Runs once per creature; removeTemplateIfExist is called on each pass whether or not
            // this creature held the effect.
            AppliedFeatureEffect effectRemoved = removeEffectFromCreatureIfPresent(effect, mob);
            removeTemplateIfExist( effect );
            if( effectRemoved != null ) {
                LoggingManager.info(AppliedFeatureEffect.class, "Effect: " 
                        + effectRemoved.logString() + " loses target: " + mob );
            }
            // Only the _GM subtype has listeners to notify; a null result fails instanceof and is
            // skipped.
            if( effectRemoved instanceof AppliedFeatureEffect_GM ) {
                ((AppliedFeatureEffect_GM)effectRemoved).notifyEffectChangeListeners();
            }
        }
    }

    public AppliedFeatureEffect removeEffectFromCreatureIfPresent(
            AppliedFeatureEffect effectToRemove, AbstractCreatureInPlay creatureInPlay) {
        AppliedFeatureEffect removed = null;
        // Removing through the iterator allows deletion during traversal without
        // ConcurrentModificationException. Every equal entry is removed and undone, and the last
        // one found is returned, or null when none matched.
        for( Iterator<AppliedFeatureEffect> i = creatureInPlay.getAppliedFeatureEffectList()
                .iterator(); i.hasNext(); ) {
            AppliedFeatureEffect current = i.next();
            if( current.equals( effectToRemove ) ) {
                i.remove();
                undoEffect( effectToRemove, creatureInPlay );
                removed = current;
            }
        }
        return removed;
    }

    private void undoEffect(AppliedFeatureEffect effect, AbstractCreatureInPlay creatureInPlay) {
        // Deletes the template before the behavior manager cancels the effect and recalculates the
        // creature.
        removeTemplateIfExist( effect );
        accessDM().accessFeatureBehaviorManager().cancelEffectAndRecalculate( creatureInPlay, effect );
    }

    private void removeTemplateIfExist( AppliedFeatureEffect effect ) {
        // Follows the effect to its behavior in progress, then the behavior, then the usage, to
        // reach the map template; null means there is no template.
        MapTemplate template = effect.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().getMapTemplate();
        if( template != null ) {
            // A fresh instrument is built for each deletion, bound to the DM and its template
            // commands.
            MapInstrument_Template instrument = new MapInstrument_Template( accessDM(),
                    accessDM().getTemplateCommands() );
            instrument.accessCommands().deleteTemplate( template );
        }
    }

    @Override
    public void gameRoundAdvanced() {
    }

    public void handleOnStay(AbstractCreatureInPlay creatureInPlay) {
        List<AppliedFeatureEffect> allStayEffects =
                FeatureMapTemplateCalculator.findOnStayAppliedEffectsForCreature(creatureInPlay,
                        accessDM());
        for (AppliedFeatureEffect effect : allStayEffects) {
            // A serialization deep copy lets each creature get its own target list without
            // changing the effect the calculator returned.
            AppliedFeatureEffect clone = (AppliedFeatureEffect) ObjectLibrary.deepCloneUsingSerialization(effect);
            // The target list holds only this one creature.
            clone.getFeatureBehaviorInProgress().assignTemplateTriggerTargets(new ArrayList<AbstractCreatureInPlay>(){{add(creatureInPlay);}});
            accessDM().accessFeatureBehaviorManager()
                    .demandApplyTriggeredEffectDecision(clone, FeatureEffectTrigger.OnStay );
        }
    }

    public void handleTemplateEffect( AbstractCreatureInPlay creatureInPlay ) {
        Map<AppliedFeatureEffect, List<FeatureEffectTrigger>> triggerred =
                FeatureMapTemplateCalculator.findEnterExitTriggers( accessDM(), creatureInPlay );
        // Unlike handleOnStay, targets are set on the found effect itself, once before each of its
        // triggers. One decision request is made per effect-trigger pair.
        for( AppliedFeatureEffect effect : triggerred.keySet() ) {
            for( FeatureEffectTrigger trigger: triggerred.get( effect ) ) {
                effect.getFeatureBehaviorInProgress().assignTemplateTriggerTargets( new ArrayList<AbstractCreatureInPlay>() {{add( creatureInPlay );}} );
                accessDM().accessFeatureBehaviorManager().demandApplyTriggeredEffectDecision( effect, trigger );
            }
        }
    }

    public void reapplyEffectsOnNewActiveCreature( CreatureInPlay mobUp ) {
        accessDM().accessFeatureBehaviorManager().reapplyRoundCreatureFeatures( mobUp );
    }
}
