package com.ralvavia.temp_extraction.plugin.handler.effect.model;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-creature outcome of one feature behavior: save results, hp deltas and per-effect history.
 */
public class CreaturesFeatureImpactData implements Serializable {

	private long UIN;

	private boolean isSavedPrimary;
	private boolean isSavedSecondary;
	private byte save = 0;

	//Result with impact (aka after save)
	private int hpDelta;
	// used for cases when there is no save but full ray cast calculation required, so we have access to
	// considering damage resistance, miss and critical
	private int hpDeltaWithoutSave;
	private boolean negated = false;

	/**
	 * Keys are fixed at construction from the behavior's effects. Handlers look effects up here
	 * and assume they are present.
	 */
	private Map<FeatureEffect, CreatureImpactedEffect> effectsImpacted;
	// to hold only hp delta data that was calculated by feature + effects not from actor or ray
	private Map<String, Map<String, Integer>> effectsDeltaFromFeature;

	private boolean forcedSaveOrFail;

	private int reapplyHpDelta;

	public List<FeatureEffect> getEffectsWithFailedSave() {
		return getFeatureEffectsWithSaveResult(false);
	}

	public List<FeatureEffect> getEffectsSaved() {
		return getFeatureEffectsWithSaveResult(true);
	}

	/**
	 * Order follows the HashMap and is not defined.
	 */
	private List<FeatureEffect> getFeatureEffectsWithSaveResult(boolean saveResult) {
		List<FeatureEffect> effects = new ArrayList<FeatureEffect>();
		for (Map.Entry<FeatureEffect, CreatureImpactedEffect> entry : effectsImpacted.entrySet())
			if (entry.getValue().isCurretRoundSaveResult() == saveResult)
				effects.add(entry.getKey());
		return effects;
	}

	/**
	 * Resets only per-round values. Effect histories, save flags, forced save and reapply delta
	 * survive. The feature delta map is cleared in place, so references held elsewhere see it
	 * emptied.
	 */
	public void clearRoundDeltas() {
		this.hpDelta = 0;
		this.hpDeltaWithoutSave = 0;
		this.effectsDeltaFromFeature.clear();
		this.save = 0;
		this.negated = false;
	}

	public Map<FeatureEffect, CreatureImpactedEffect> getEffectsImpacted() {
		return effectsImpacted;
	}

	public void setEffectsImpacted(Map<FeatureEffect, CreatureImpactedEffect> effectsImpacted) {
		this.effectsImpacted = effectsImpacted;
	}

	public int getHpDeltaWithoutSave() {
		return hpDeltaWithoutSave;
	}

	public void setHpDeltaWithoutSave(int hpDeltaWithoutSave) {
		this.hpDeltaWithoutSave = hpDeltaWithoutSave;
	}

	public boolean isForcedSaveOrFail() {
		return forcedSaveOrFail;
	}

	public void setForcedSaveOrFail(boolean forcedSaveOrFail) {
		this.forcedSaveOrFail = forcedSaveOrFail;
	}

	public int getReapplyHpDelta() {
		return reapplyHpDelta;
	}

	public void setReapplyHpDelta(int reapplyHpDelta) {
		this.reapplyHpDelta = reapplyHpDelta;
	}


	/**
	 * Effects that are equal as map keys collapse into a single entry.
	 */
	public CreaturesFeatureImpactData(FeatureBehavior behavior) {
		this.effectsImpacted = new HashMap<FeatureEffect, CreatureImpactedEffect>();
		this.effectsDeltaFromFeature = new HashMap<String, Map<String, Integer>>();

		for (FeatureEffect effect : behavior.getFeatureEffects())
			effectsImpacted.put(effect, new CreatureImpactedEffect(effect));
	}


	/**
	 * Equality also checks hp delta and the save fields. hashCode uses only UIN, which stays
	 * consistent because equal objects share a UIN.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CreaturesFeatureImpactData)) return false;

		CreaturesFeatureImpactData that = (CreaturesFeatureImpactData) o;

		if (UIN != that.UIN) return false;
		if (hpDelta != that.hpDelta) return false;
		if (isSavedPrimary != that.isSavedPrimary) return false;
		if (isSavedSecondary != that.isSavedSecondary) return false;
		if (save != that.save) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return (int) (UIN ^ (UIN >>> 32));
	}

	public long getUIN() {
		return UIN;
	}

	public void setUIN(long UIN) {
		this.UIN = UIN;
	}

	public boolean isSavedPrimary() {
		return isSavedPrimary;
	}

	public void setSavedPrimary(boolean isSaved) {
		this.isSavedPrimary = isSaved;
	}

	public boolean isSavedSecondary() {
		return isSavedSecondary;
	}

	public void setSavedSecondary(boolean isSaved) {
		this.isSavedSecondary = isSaved;
	}

	public byte getSave() {
		return save;
	}

	public void setSave(byte save) {
		this.save = save;
	}

	public int getHpDelta() {
		return hpDelta;
	}

	public void setHpDelta(int hpDelta) {
		this.hpDelta = hpDelta;
	}

	public Map<String, Map<String, Integer>> getEffectsDeltaFromFeature() {
		return effectsDeltaFromFeature;
	}

	public void setEffectsDeltaFromFeature(Map<String, Map<String, Integer>> effectsDeltaFromFeature) {
		this.effectsDeltaFromFeature = effectsDeltaFromFeature;
	}

	public boolean isNegated() {
		return negated;
	}

	public void setNegated(boolean negated) {
		this.negated = negated;
	}


}
