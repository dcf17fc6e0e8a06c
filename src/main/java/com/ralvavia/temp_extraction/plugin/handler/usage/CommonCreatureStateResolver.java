/*
 * Declares a usage-type feature effect handler keyed "CREATURE_STATE_RESOLVER" that applies only
 * to the "Spell" feature type, with game system and modify target lists that each hold the single
 * entry "ALL". Before each calculation it clears the per-round deltas of every creature's impact
 * data. Its afterApply step does nothing.
 */
package com.ralvavia.temp_extraction.plugin.handler.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;

import java.util.ArrayList;
import java.util.List;

public class CommonCreatureStateResolver extends BasicFeatureEffectHandler {

   /**
    * Each list is built by double-brace initialisation, an anonymous ArrayList subclass made once
    * per instance. The getters hand out this same mutable list, so any change a caller makes is
    * seen by later calls.
    */
   private final List<String> compatibleGameSystems = new ArrayList<String>() {{
      add("ALL");
   }};
   private final List<String> compatibleModifyTargets = new ArrayList<String>() {{
      add("ALL");
   }};
   private final List<String> compatibleFeatureTypes = new ArrayList<String>() {{
      add("Spell");
   }};

   @Override
   public FeatureEffectHandler.HandlerType getType() {return FeatureEffectHandler.HandlerType.USAGE;}

   @Override
   public String getKey() {return "CREATURE_STATE_RESOLVER";}

   @Override
   public List<String> getCompatibleGameSystems() {return compatibleGameSystems;}

   @Override
   public List<String> getCompatibleFeatureTypes() {return compatibleFeatureTypes;}

   @Override
   public List<String> getCompatibleModifyTargets() {return compatibleModifyTargets;}

   @Override
   public void beforeCalculation(FeatureBehaviorInProgress inProgress) {
      // Reset the per-round deltas of every impacted creature before a new calculation
      for (CreaturesFeatureImpactData impactData : inProgress.getImpactDataMap().values()) {
         // Only the map's values are visited, so an empty map clears nothing.
         impactData.clearRoundDeltas();
      }
   }

   @Override
   public void afterApply(FeatureBehaviorInProgress inProgress) {
      // Currently NOTHING to do here.
   }
}
