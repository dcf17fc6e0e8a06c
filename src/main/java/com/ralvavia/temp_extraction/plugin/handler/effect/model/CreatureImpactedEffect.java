/*
 * Holds one creature's record of one feature effect. The record has the effect, an impact history
 * mapping apply number (1 is the first apply) to the signed amount recorded then, a reapply
 * counter telling how many history entries count, and flags for this round's save, the
 * calculations done, a forced outcome and negation. BasicFeatureEffectHandler.handleReapply reads
 * and writes the history and the counter. clearRoundDeltas resets only the round outcome, while
 * wipeAll returns the record to its state before the first apply. Equality and hash use only the
 * effect, the history and the counter, so a stored instance changes its hash whenever it is
 * applied.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect.model;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CreatureImpactedEffect implements Serializable {
    private FeatureEffect effect;
    private Map<Integer, Integer> impactHistory;
    /**
     * 0 means never applied, and handleReapply treats 0 as a first apply.
     */
    private int reapplyMult;
    /**
     * While true, impactEffectAndModifyDelta records nothing for this effect.
     * CreaturesFeatureImpactData also sorts effects into saved and failed lists by this flag.
     */
    private boolean curretRoundSaveResult;
    private boolean saveCalculationPerformed;
    private boolean expressionCalculated;
    private boolean erCalculationPerformed;
    private boolean forcedSaveOrFail;
    private boolean negated;

    public CreatureImpactedEffect(FeatureEffect effect) {
        this.effect = effect;
        this.reapplyMult = 0;
        this.impactHistory = new HashMap<Integer, Integer>();
        this.curretRoundSaveResult = false;
    }

    public boolean isCurretRoundSaveResult() {
        return curretRoundSaveResult;
    }

    public void setCurretRoundSaveResult(boolean curretRoundSaveResult) {
        this.curretRoundSaveResult = curretRoundSaveResult;
    }

    /**
     * Raises the counter without adding a history entry. handleReapply later reads keys 1 through
     * the counter, so each of those keys needs an entry.
     */
    public void increaseReapplyMult() {
        this.reapplyMult++;
    }

    public int getReapplyMult() {
        return reapplyMult;
    }

    public void setReapplyMult(int reapplyMult) {
        this.reapplyMult = reapplyMult;
    }

    public Map<Integer, Integer> getImpactHistory() {
        return impactHistory;
    }

    /**
     * A null map makes wipeAll, equals and hashCode throw.
     */
    public void setImpactHistory(Map<Integer, Integer> impactHistory) {
        this.impactHistory = impactHistory;
    }

    public FeatureEffect getEffect() {
        return effect;
    }

    public void setEffect(FeatureEffect effect) {
        this.effect = effect;
    }

    public boolean isSaveCalculationPerformed() {
        return saveCalculationPerformed;
    }

    public void setSaveCalculationPerformed(boolean saveCalculationPerformed) {
        this.saveCalculationPerformed = saveCalculationPerformed;
    }

    public void setExpressionCalculated(boolean expressionCalculated) {
        this.expressionCalculated = expressionCalculated;
    }

    public void setERCalculationPerformed(boolean erCalculationPerformed) {
        this.erCalculationPerformed = erCalculationPerformed;
    }

    /**
     * A forced result keeps the save outcome when the round is cleared.
     */
    public void setForcedSaveOrFail(boolean forcedSaveOrFail) {
        this.forcedSaveOrFail = forcedSaveOrFail;
    }

    /**
     * True when save and resistance reduced this effect to nothing this round.
     */
    public boolean isNegated() {
        return negated;
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    /**
     * Drops this round's outcome; the impact history stays for reapplying.
     */
    public void clearRoundDeltas() {
        this.negated = false;
        // A forced true result survives the clear, so the effect keeps being skipped in later
        // rounds. The calculation flags are not touched here.
        if (!forcedSaveOrFail)
            this.curretRoundSaveResult = false;
    }

    /**
     * Back to the state before the first apply.
     */
    public void wipeAll() {
        // The map is cleared in place, so a map passed in through setImpactHistory is emptied as
        // well. The effect itself is kept.
        this.impactHistory.clear();
        this.reapplyMult = 0;
        this.curretRoundSaveResult = false;
        this.saveCalculationPerformed = false;
        this.expressionCalculated = false;
        this.erCalculationPerformed = false;
        this.forcedSaveOrFail = false;
        this.negated = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CreatureImpactedEffect)) return false;

        CreatureImpactedEffect that = (CreatureImpactedEffect) o;

        if (reapplyMult != that.reapplyMult) return false;
        // The effect must be non-null. The save and calculation flags play no part in equality.
        if (!effect.equals(that.effect)) return false;
        return impactHistory.equals(that.impactHistory);

    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals compares.
        int result = effect.hashCode();
        result = 31 * result + impactHistory.hashCode();
        result = 31 * result + reapplyMult;
        return result;
    }


}
