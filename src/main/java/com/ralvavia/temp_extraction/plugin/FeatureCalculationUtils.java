/*
 * Merges a feature's per-round effect deltas into a creature's deltas, nested as group, then
 * target, then modifier type, to an integer. runMergeDeltasInApply wraps both sides under one
 * shared group key and passes them to mergeFeatureToCreature, which writes into the creature's
 * maps. Each type present on both sides is settled by resolveEffect, which asks the Rules
 * singleton for stacking and for the unique-type list.
 */
package com.ralvavia.temp_extraction.plugin;

import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FeatureCalculationUtils {

    private static Logger lg = Logger.getLogger(FeatureCalculationUtils.class.getName());

    /**
     * Targets listed here skip the per-type merge: the feature's whole type map replaces the
     * creature's entry for that target.
     */
    private static List<String> NOT_PERSISTENT_EFFECTS = new ArrayList<>();

    static {
        NOT_PERSISTENT_EFFECTS.add("HP");
    }

    public static void runMergeDeltasInApply(CreaturesFeatureImpactData impactData , AbstractCreatureInPlay creatureInPlay) {
        // Получение данных о текущих эффектах существа в игре
        // both sides key deltas by target then type, so they are merged as one group
        Map<String, Map<String, Map<String, Integer>>> creatureDeltas = new java.util.HashMap<>();
        // The merge writes into the map object returned here, so changes land wherever that object
        // is held.
        creatureDeltas.put("", creatureInPlay.getTemplate().getCreatureTemplateModifiers().getEffectsImpactedDeltaPerRound());

        // Получение данных о влиянии эффектов на существо от фичи, которую применяем
        Map<String, Map<String, Map<String, Integer>>> featureDeltas = new java.util.HashMap<>();
        featureDeltas.put("", impactData.getEffectsDeltaFromFeature());

        // Объединение данных о влиянии эффектов на существо от фичи и текущих эффектов существа
        mergeFeatureToCreature(     creatureDeltas, featureDeltas   );
    }
    /**
     * Метод объединяет данные о новых эффектах для существа с данными существа,
     * каждого его эффекта, учитывая тип стакинга или расчитывая на основании типа:
     * постоянный/не постоянный.
     * Результат записывается в allCreatureEffects.
     */
    protected static void mergeFeatureToCreature(Map<String, Map<String, Map<String, Integer>>> allCreatureEffects,
                                                 Map<String, Map<String, Map<String, Integer>>> newFeatureDelta) {
        // Groups, targets or types missing on the creature side are copied in by reference, so
        // later writes to them also change the feature's maps.
        for (String modGroup : newFeatureDelta.keySet()) {
            if (allCreatureEffects.containsKey(modGroup)) {
                Map<String, Map<String, Integer>> featureGroup = newFeatureDelta.get(modGroup);
                Map<String, Map<String, Integer>> creatureGroup = allCreatureEffects.get(modGroup);

                for (String modTarget : featureGroup.keySet()) {
                    // For a target such as HP, the creature's old values are dropped even when the
                    // target exists.
                    if(creatureGroup.containsKey(modTarget) && !NOT_PERSISTENT_EFFECTS.contains(modTarget)) {
                        Map<String, Integer> creature = creatureGroup.get(modTarget);
                        Map<String, Integer> feature = featureGroup.get(modTarget);
                        for (String modType : feature.keySet()) {
                            if(creature.containsKey(modType)) {
                                int oldDmg = creature.get(modType);
                                int newDmg = feature.get(modType);

                                // Stacking is looked up once for each type present on both sides,
                                // each time through the Rules singleton.
                                boolean stacking = checkStackingForFeature(modType);

                                int delta = resolveEffect(modType , oldDmg  ,newDmg ,stacking );
                                creature.put(modType, delta);
                            } else {
                                creature.put(modType, feature.get(modType));
                            }
                        }
                    } else {
                        creatureGroup.put(modTarget, featureGroup.get(modTarget));
                    }
                }
            } else {
                allCreatureEffects.put(modGroup, newFeatureDelta.get(modGroup));
            }
        }
    }


    public static boolean checkStackingForFeature(String modType) {
        try {
            // Any failure, including a null or non-Boolean result when it is unboxed or cast
            // inside the try, is logged and falls through to true.
            Boolean stsck = (Boolean) Rules.getInstance().invokeMethod("Rules.ModifyType.isStack", modType);

            return stsck;
        } catch (Exception e) {
            lg.error(e.getMessage());
        }

        return true;
    }

    /*
    отрицательное влияние - duffs     ( >=0 - >=0 )
    положительное влияние - buffs      (<0  - <0 )
     */
    public static int resolveEffect(String modType, int oldDmg, int newDmg, boolean stacking) {
        int delta = 0;
        // The list is fetched again on each call. If the lookup fails it is empty, so no type is
        // treated as unique.
        List<String> unique = fetchUnique();

        if(unique.contains(modType)) {
            delta = handleUniqueType(modType , newDmg , oldDmg);
        } else if(stacking) {
            // Stacking sums the values, e.g. old 3 and new 2 give 5.
            delta = newDmg + oldDmg;
        } else if((oldDmg >= 0 && newDmg >= 0 && newDmg > oldDmg)
                || (oldDmg <= 0 && newDmg < 0 && newDmg < oldDmg)) {
            // With the same sign, the larger magnitude wins: old 2 and new 5 give 5, and old -1
            // and new -4 give -4. Old 0 with new -3 gives -3 here.
            delta = newDmg;
        } else if((oldDmg >= 0 && newDmg < 0)
                || (oldDmg < 0 && newDmg > 0)) {
            // With opposite signs, the values offset: old 3 and new -2 give 1.
            delta = newDmg + oldDmg;
        } else if(oldDmg == newDmg) {
            return newDmg;
        } else {
            // What remains is a weaker value of the same sign, so the old one is kept: old 5 and
            // new 2 give 5.
            delta = oldDmg;
        }

        return delta;
    }

    public static List<String> fetchUnique() {
        List<String> unique = new ArrayList<>();
        try {
            unique = Arrays.asList( (String[])Rules.getInstance().getFieldValue("Rules.ModifyType.UNIQUE")) ;
        } catch (Exception e) {
            lg.error(e.getMessage());
        }
        return unique;
    }

    /**
     * resolveEffect passes the new value as impact and the old value as existing. Both are
     * ignored, so any unique type on both sides ends at 0.
     */
    public static int handleUniqueType(String modType, Integer impact, Integer existing) {
        // TODO: пока что логика для этих эффектов не заведена, всегда 0
        return 0;
    }
}
