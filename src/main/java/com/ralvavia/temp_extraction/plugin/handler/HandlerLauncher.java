/*
 * Coordinates pluggable feature handlers for one DM. The constructor fetches the handler map bean
 * from the DM's Spring context and initialises every handler with the DM. calcualte and
 * recalcualte first narrow the handlers to those matching the current game system and the
 * feature's type, and store that selection in a shared field; execute and applyUsage reuse it, so
 * one of those two must run first. Per target, impact data is keyed by creature UIN, filled by the
 * saving throw and resistance handlers, then passed to every handler's applyEffect.
 */
package com.ralvavia.temp_extraction.plugin.handler;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HandlerLauncher {
	/**
	 * Name of the Spring bean holding the handler map, looked up in init.
	 */
	private final String CONTEXT_HANDLERS_MAP="featureHandlers";
	private Map<String, FeatureHandler> featureHandlers;
	/**
	 * Selection from the latest findCompatibleHandlers call, keyed by handler key; replaced on
	 * every calcualte or recalcualte and read by the other public methods.
	 */
	private Map<String, FeatureHandler> compatibleFeatureHandlers;
	private DM dm;
	
	public HandlerLauncher(DM dm){
		this.dm=dm;
		init(dm);
	}

	public void calcualte(FeatureBehaviorInProgress featureBehaviorInProgress) {
		findCompatibleHandlers(featureBehaviorInProgress);
		// Needs a compatible handler under the damage key, or get returns null and this call
		// throws; it runs before any target data is built.
		compatibleFeatureHandlers.get(EssentialHandlers.damage).handle(featureBehaviorInProgress);

	    for (AbstractCreatureInPlay creatureInPlay : featureBehaviorInProgress.accessTargets(dm)) {
			CreaturesFeatureImpactData creaturesFeatureImpactData=firstTimecalculateCreaturesFeatureImpactData(creatureInPlay,featureBehaviorInProgress);
			// Stores a fresh impact record per target, replacing any earlier record for that UIN.
			featureBehaviorInProgress.getImpactDataMap().put(creatureInPlay.getUIN(), creaturesFeatureImpactData);
	    }
	}
	
	/**
	 * Recomputes existing impact records in place; each target needs a record from calcualte, or
	 * get returns null and the isForcedSaveOrFail call throws.
	 */
	public void recalcualte(FeatureBehaviorInProgress featureBehaviorInProgress){
		findCompatibleHandlers(featureBehaviorInProgress);

	    for (AbstractCreatureInPlay creatureInPlay : featureBehaviorInProgress.accessTargets(dm)) {
    	    processEssentialParametersCalculation(featureBehaviorInProgress.getImpactDataMap().get(creatureInPlay.getUIN()),creatureInPlay,featureBehaviorInProgress);
	    }
	}
	
	public void execute(FeatureBehaviorInProgress featureBehaviorInProgress) {
		// With no target set, no per-target effect is applied, but applyUsage below still runs.
		if(featureBehaviorInProgress.getTargets()!=null)
		{		
			for (AbstractCreatureInPlay creatureInPlay : featureBehaviorInProgress.getTargets().accessTargets(dm)) {
				executeTargetedCreature(featureBehaviorInProgress.getImpactDataMap().get(creatureInPlay.getUIN()), creatureInPlay, featureBehaviorInProgress);
			}
		}
		
		applyUsage(featureBehaviorInProgress);
	}
	
	private void init(DM dm){
		// Unchecked cast: the bean must be a map from handler key to FeatureHandler.
		featureHandlers =  (Map<String, FeatureHandler>)dm.accessSpringContext().getAutowireCapableBeanFactory().getBean(CONTEXT_HANDLERS_MAP);
		
		for (FeatureHandler handler : featureHandlers.values()) {
			handler.init(dm);
		}
	}

	
	private void findCompatibleHandlers(FeatureBehaviorInProgress featureBehaviorInProgress){
		compatibleFeatureHandlers=findHandlersForVersionAndFeature(featureBehaviorInProgress,featureHandlers.values());
	}
	
	@SuppressWarnings("rawtypes")
	private Map<String, FeatureHandler> findHandlersForVersionAndFeature(FeatureBehaviorInProgress featureBehaviorInProgress,Collection handlers){
		String gameSystem = Rules.getInstance().SYSTEM;
		
		Map<String, FeatureHandler> handlersForCurrentRules=new HashMap<String, FeatureHandler>();
		for (Object o : handlers) {
			
			FeatureHandler effectHandler=(FeatureHandler)o;

			// A handler qualifies when its systems contain the current SYSTEM or "ALL" and its
			// feature types contain the feature's type or "ALL"; for type T under system S, a
			// handler listing systems [ALL] and types [T] is kept. Of two qualifying handlers with
			// the same key, the first met in iteration wins.
			if((effectHandler.getCompatibleGameSystems().contains(gameSystem)||effectHandler.getCompatibleGameSystems().contains("ALL")) &&
			   (effectHandler.getCompatibleFeatureTypes().contains(featureBehaviorInProgress.getBehavior().getFeature().getFeatureType())||
					   effectHandler.getCompatibleFeatureTypes().contains("ALL"))
			   && !handlersForCurrentRules.containsKey(effectHandler.getKey())){
				handlersForCurrentRules.put(effectHandler.getKey(),effectHandler);
			}
		}
	return handlersForCurrentRules;	
	}
	
    private CreaturesFeatureImpactData firstTimecalculateCreaturesFeatureImpactData(AbstractCreatureInPlay creatureInPlay,FeatureBehaviorInProgress featureBehaviorInProgress) {
    	CreaturesFeatureImpactData creaturesFeatureImpactData =new CreaturesFeatureImpactData();
		creaturesFeatureImpactData.setUIN(creatureInPlay.getUIN());
		processEssentialParametersCalculation(creaturesFeatureImpactData,creatureInPlay,featureBehaviorInProgress);

		return creaturesFeatureImpactData;
	}
	
    private void processEssentialParametersCalculation(CreaturesFeatureImpactData creaturesFeatureImpactData,AbstractCreatureInPlay target,FeatureBehaviorInProgress featureBehaviorInProgress){
    	// A forced save-or-fail record keeps its saving throw result; the resistance handler
    	// always runs afterwards on the same record.
    	if (!creaturesFeatureImpactData.isForcedSaveOrFail()) {
    		   runSavingThrowHandlerCalculation(creaturesFeatureImpactData, target,featureBehaviorInProgress);
    	}
    	runHPHandlerCalculation(creaturesFeatureImpactData,target,featureBehaviorInProgress);
    }
	
	private void runSavingThrowHandlerCalculation(CreaturesFeatureImpactData creaturesFeatureImpactData,AbstractCreatureInPlay target,FeatureBehaviorInProgress featureBehaviorInProgress) {
		compatibleFeatureHandlers.get(EssentialHandlers.savingThrow).calculateEffectImpact(creaturesFeatureImpactData, target,featureBehaviorInProgress);
	}
	
	private void runHPHandlerCalculation(CreaturesFeatureImpactData creaturesFeatureImpactData,AbstractCreatureInPlay target,FeatureBehaviorInProgress featureBehaviorInProgress){
		compatibleFeatureHandlers.get(EssentialHandlers.resistance).calculateEffectImpact(creaturesFeatureImpactData, target,featureBehaviorInProgress);
	}
	
	public void applyUsage(FeatureBehaviorInProgress featureBehaviorInProgress){
	   // HashMap iteration has no fixed order, so handlers run in an unspecified order here and in
	   // executeTargetedCreature.
	   for (Map.Entry<String, FeatureHandler> entry : compatibleFeatureHandlers.entrySet()) {
		   entry.getValue().handle(featureBehaviorInProgress);
	   }
	}
	
    public void executeTargetedCreature(CreaturesFeatureImpactData creaturesFeatureImpactData,AbstractCreatureInPlay creatureInPlay,FeatureBehaviorInProgress featureBehaviorInProgress){
	   for (Map.Entry<String, FeatureHandler> entry : compatibleFeatureHandlers.entrySet()) {
		   entry.getValue().applyEffect(creaturesFeatureImpactData, creatureInPlay,featureBehaviorInProgress);
	   }
   }
	
	
	/**
	 * Keys looked up directly by the launcher; they must match the getKey values of the handlers
	 * meant for those roles.
	 */
	public class EssentialHandlers{
		public static final String damage="damage";
		public static final String savingThrow="savingThrow";
		public static final String resistance="resistance";
	}
}
