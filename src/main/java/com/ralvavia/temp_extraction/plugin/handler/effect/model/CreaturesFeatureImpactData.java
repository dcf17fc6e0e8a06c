package com.ralvavia.temp_extraction.plugin.handler.effect.model;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;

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
	 * Keyed by the effect's processing id. Handlers look effects up here and assume they are
	 * present.
	 */
	private Map<Integer, CreatureImpactedEffect> effectsImpacted;
	// to hold only hp delta data that was calculated by feature + effects not from actor or ray
	private Map<String, Map<String, Integer>> effectsDeltaFromFeature;

	private boolean forcedSaveOrFail;

	private int reapplyHpDelta;

	// save roll totals, null until rolled
	private Integer primaryRoll;
	private Integer secondaryRoll;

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
		for (CreatureImpactedEffect impacted : effectsImpacted.values())
			if (impacted.isCurretRoundSaveResult() == saveResult)
				effects.add(impacted.getEffect());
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

	public Map<Integer, CreatureImpactedEffect> getEffectsImpacted() {
		return effectsImpacted;
	}

	public void setEffectsImpacted(Map<Integer, CreatureImpactedEffect> effectsImpacted) {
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
	 * Empty impact data; entries are added per effect as targets are known.
	 */
	public CreaturesFeatureImpactData() {
		this.effectsImpacted = new HashMap<Integer, CreatureImpactedEffect>();
		this.effectsDeltaFromFeature = new HashMap<String, Map<String, Integer>>();
	}

	/**
	 * One entry per effect in progress, keyed by its processing id.
	 */
	public CreaturesFeatureImpactData(FeatureBehaviorInProgress inProgress) {
		this();
		for (FeatureEffectInProgress effectInProgress : inProgress.getEffectInProgresses())
			effectsImpacted.put(effectInProgress.getEffect().getProcessingId(),
					new CreatureImpactedEffect(effectInProgress.getEffect()));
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

	/**
	 * A success on either save.
	 */
	public boolean isSaved() {
		return isSavedPrimary || isSavedSecondary;
	}

	public void setPrimaryRoll(Integer primaryRoll) {
		this.primaryRoll = primaryRoll;
	}

	public void setSecondaryRoll(Integer secondaryRoll) {
		this.secondaryRoll = secondaryRoll;
	}

	/**
	 * Total of the primary save roll, 0 when not rolled.
	 */
	public int getPrimarySaveResultValue() {
		return primaryRoll == null ? 0 : primaryRoll;
	}

	/**
	 * Total of the secondary save roll, 0 when not rolled.
	 */
	public int getSecondarySaveResultValue() {
		return secondaryRoll == null ? 0 : secondaryRoll;
	}
}
