/*
 * Serializable settings for one way a feature is used: cost and uses, recharge, saving throws,
 * spell data, attack and map-template data, duration and description. The duration is a
 * ValueOrExpression plus a mode string, and it is turned into rounds, checked for instant or
 * infinite, and formatted by looking up fields and methods on the Rules singleton. Each lookup
 * that fails prints its stack trace and falls back to an empty string or zero rather than
 * throwing.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.map.template.MapTemplate;

import java.io.Serializable;

public class FeatureUsage
		implements Serializable {

	/**
	 * The constructor fills the spell holder and both saves, so they are never null unless a
	 * setter passes null.
	 */
	private FeatureUsageSpellDataHolder spellDataHolder;
	private SavingThrowDataHolder       primarySave;
	private SavingThrowDataHolder       secondarySave;
	private String                      type;
	private int                         usesTotal;
	private int                         usesRemain;
	private String                      cost;
	private String rechargeOn;
	private String rechargeDieEqualation;
	private int    rechargeRangeMin;
	private int    rechargeRangeMax;
	/**
	 * A duration value of -1 skips every conversion and comes back as -1 rounds.
	 */
	public static final  int                 NO_DURATION             = -1;
	private              MapTemplate         mapTemplate;
	/**
	 * Compared with the Rules strings for INSTANT and INFINITE and passed to the rounds
	 * conversion.
	 */
	public               String              durationMode;
	/**
	 * Starts at 0, so a new usage converts a zero duration in whatever mode it has.
	 */
	private              ValueOrExpression duration = new ValueOrExpression(0);
	private short spellResistanceRoll;
	private String                      description             = "";
	private String                      notes                   = "";
	private String                      poolSource;
	private AttackDataHolder            attackDataHolder;
	private MapTemplateDataHolder       templateDataHolder;
	private FeaturesToRunData           featuresToRun;
	private String                      actionWord;
	private boolean                     useActionWord = true;

	public FeatureUsage() {
		usesRemain = 0;
		usesTotal = 0;

		spellDataHolder = new FeatureUsageSpellDataHolder();
		primarySave = new SavingThrowDataHolder();
		secondarySave = new SavingThrowDataHolder();
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getPoolSource() {
		return poolSource;
	}

	public void setPoolSource(String poolSource) {
		this.poolSource = poolSource;
	}

	public String getRechargeDieEqualation() {
		return rechargeDieEqualation;
	}

	public void setRechargeDieEqualation(String rechargeDieEqualation) {
		this.rechargeDieEqualation = rechargeDieEqualation;
	}

	/**
	 * True when either save reports one; see SavingThrowDataHolder.hasSavingThrow for the test.
	 */
	public boolean hasSavingThrow() {
		return primarySave.hasSavingThrow() || secondarySave.hasSavingThrow();
	}

	public int getRechargeRangeMax() {
		return rechargeRangeMax;
	}

	public void setRechargeRangeMax(int rechargeRangeMax) {
		this.rechargeRangeMax = rechargeRangeMax;
	}

	public int getRechargeRangeMin() {
		return rechargeRangeMin;
	}

	public void setRechargeRangeMin(int rechargeRangeMin) {
		this.rechargeRangeMin = rechargeRangeMin;
	}

	public String getRechargeOn() {
		return rechargeOn;
	}

	public void setRechargeOn(String rechargeOn) {
		this.rechargeOn = rechargeOn;
	}

	public FeatureUsageSpellDataHolder getSpellDataHolder() {
		return spellDataHolder;
	}

	public void setSpellDataHolder(FeatureUsageSpellDataHolder spellDataHolder) {
		this.spellDataHolder = spellDataHolder;
	}

	public SavingThrowDataHolder getSecondarySave() {
		return secondarySave;
	}

	public void setSecondarySave(SavingThrowDataHolder secondarySave) {
		this.secondarySave = secondarySave;
	}

	public SavingThrowDataHolder getPrimarySave() {
		return primarySave;
	}

	public void setPrimarySave(SavingThrowDataHolder primarySave) {
		this.primarySave = primarySave;
	}

	public boolean isTemplate() {
		return this.mapTemplate != null;
	}

	public MapTemplate getMapTemplate() {
		return this.mapTemplate;
	}

	public void setMapTemplate(MapTemplate mapTemplate) {
		this.mapTemplate = mapTemplate;
	}

	public String getDurationMode() {
		return this.durationMode;
	}

	public void setDurationMode(String durationMode) {
		this.durationMode = durationMode;
	}

	public ValueOrExpression getDuration() {
		return this.duration;
	}

	/**
	 * Writes into the current duration object rather than replacing it, so anything else holding
	 * that object sees the new value; the other overload replaces the reference.
	 */
	public void setDuration(int duration) {
		this.duration.setValueOrExpression(duration);
	}

	public void setDuration(ValueOrExpression duration) {
		this.duration = duration;
	}

	public AttackDataHolder getAttackDataHolder() {
		return attackDataHolder;
	}

	public void setAttackDataHolder(AttackDataHolder attackDataHolder) {
		this.attackDataHolder = attackDataHolder;
	}

	public MapTemplateDataHolder getTemplateDataHolder() {
		return templateDataHolder;
	}

	public void setTemplateDataHolder(MapTemplateDataHolder templateDataHolder) {
		this.templateDataHolder = templateDataHolder;
	}

	public FeaturesToRunData getFeaturesToRun() {
		return featuresToRun;
	}

	public void setFeaturesToRun(FeaturesToRunData featuresToRun) {
		this.featuresToRun = featuresToRun;
	}

	/**
	 * The verb the decision and the game log use for this feature ("casts", "uses" ...); without
	 * a word of its own in use, "apply".
	 */
	public String getActionWord() {
		// For example, with useActionWord true and actionWord "casts", this returns "casts". With
		// useActionWord false, or actionWord null or "", it returns "apply".
		return useActionWord && null != actionWord && !actionWord.isEmpty() ? actionWord : "apply";
	}

	public void setActionWord(String actionWord) {
		this.actionWord = actionWord;
	}

	public void setUseActionWord(boolean useActionWord) {
		this.useActionWord = useActionWord;
	}

	/**
	 * The primary save's type and result, for handlers that know a single save.
	 */
	public byte getSaveType() {
		return primarySave.getSaveType();
	}

	public String getSaveResult() {
		return primarySave.getSaveResult();
	}

	public short getSpellResistanceRoll() {
		return this.spellResistanceRoll;
	}

	public void setSpellResistanceRoll(short roll) {
		this.spellResistanceRoll = roll;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNotes() {
		return this.notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getUsesTotal() {
		return this.usesTotal;
	}

	public void setUsesTotal(int usesTotal) {
		this.usesTotal = usesTotal;
	}

	public int getUsesRemain() {
		return this.usesRemain;
	}

	public void setUsesRemain(int usesRemain) {
		this.usesRemain = usesRemain;
	}

	/**
	 * Compares uses, duration and mode, spell resistance roll, spell data, both saves, type, map
	 * template, description and notes. It ignores cost, recharge, pool source, attack and template
	 * data, features to run and the action word, so usages that differ only in those fields are
	 * equal.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof FeatureUsage))
			return false;
		FeatureUsage usage = (FeatureUsage) o;
		if (this.usesTotal != usage.usesTotal)
			return false;
		if (this.usesRemain != usage.usesRemain)
			return false;
		if ((this.duration != null) ? !this.duration.equals(usage.duration) : (usage.duration != null))
			return false;
		if (this.spellResistanceRoll != usage.spellResistanceRoll)
			return false;
		if ((this.durationMode != null) ? !this.durationMode.equals(usage.durationMode) : (usage.durationMode != null))
			return false;
		if ((this.spellDataHolder != null) ? !this.spellDataHolder.equals(usage.spellDataHolder) : (usage.spellDataHolder != null))
			return false;
		if ((this.primarySave != null) ? !this.primarySave.equals(usage.primarySave) : (usage.primarySave != null))
			return false;
		if ((this.secondarySave != null) ? !this.secondarySave.equals(usage.secondarySave) : (usage.secondarySave != null))
			return false;
		if ((this.type != null) ? !this.type.equals(usage.type) : (usage.type != null))
			return false;
		if ((this.mapTemplate != null) ? !this.mapTemplate.equals(usage.mapTemplate) : (usage.mapTemplate != null))
			return false;
		if ((this.description != null) ? !this.description.equals(usage.description) : (usage.description != null))
			return false;
		return ((this.notes != null) ? this.notes.equals(usage.notes) : (usage.notes == null));
	}

	/**
	 * Hashes the same fields that equals compares, so equal usages always give equal hashes.
	 */
	public int hashCode() {
		int result = (this.durationMode != null) ? this.durationMode.hashCode() : 0;
		result = 31 * result + ((this.spellDataHolder != null) ? this.spellDataHolder.hashCode() : 0);
		result = 31 * result + ((this.primarySave != null) ? this.primarySave.hashCode() : 0);
		result = 31 * result + ((this.secondarySave != null) ? this.secondarySave.hashCode() : 0);
		result = 31 * result + ((this.type != null) ? this.type.hashCode() : 0);
		result = 31 * result + this.usesTotal;
		result = 31 * result + this.usesRemain;
		result = 31 * result + ((this.mapTemplate != null) ? this.mapTemplate.hashCode() : 0);
		result = 31 * result + ((this.duration != null) ? this.duration.hashCode() : 0);
		result = 31 * result + this.spellResistanceRoll;
		result = 31 * result + ((this.description != null) ? this.description.hashCode() : 0);
		result = 31 * result + ((this.notes != null) ? this.notes.hashCode() : 0);
		return result;
	}


	/**
	 * The Rules script formats the rounds count. For the infinite mode it receives
	 * Integer.MAX_VALUE, and for NO_DURATION it receives -1. If the call fails, the result is "".
	 */
	public String formatDuration() {
		String retv = "";

		try {
			retv = (String) Rules.getInstance().invokeMethod("Rules.Duration.formatRounds", new Object[]{
					Integer.valueOf(accessDurationInRounds())});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retv;
	}

	public boolean isInstant() {
		String duration = "";
		try {
			duration = (String) Rules.getInstance().getFieldValue("Rules.Duration.INSTANT");
		} catch (Exception e) {
			e.printStackTrace();
		}


		// If the Rules lookup fails, the compare is against ""; a null durationMode never matches,
		// because "".equals(null) is false.
		return duration.equals(this.durationMode);
	}

	public boolean isInfinite() {
		String duration = "";
		try {
			duration = (String) Rules.getInstance().getFieldValue("Rules.Duration.INFINITE");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return duration.equals(this.durationMode);
	}

	/**
	 * Uses the duration's plain value as it stands; an expression has to be evaluated first and
	 * then passed to the static overload.
	 */
	public int accessDurationInRounds() {
		return accessDurationInRounds(this.duration.getValue(), this.durationMode);
	}

	/**
	 * Same conversion for a duration already evaluated (an expression duration is evaluated by the
	 * script manager first).
	 */
	public static int accessDurationInRounds(int duration, String durationMode) {
		// This check runs before the mode is looked at, so -1 stays -1 even when the mode is
		// infinite.
		if (duration == NO_DURATION)
			return NO_DURATION;
		String infinite = "";
		try {
			infinite = (String) Rules.getInstance().getFieldValue("Rules.Duration.INFINITE");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The infinite mode skips the Rules conversion and returns the UNLIMITED marker that the
		// applied effects test in isUnlimited.
		if (infinite.equals(durationMode))
			return Integer.MAX_VALUE;
		// Each duration that reaches the conversion writes a trace line to standard output.
		System.out.println("Duration " + duration + " ==> " + durationMode);

		// Stays 0 if the Rules call throws or returns something that is not an Integer. An effect
		// built from that result starts already expired.
		int rounds = 0;
		try {
			rounds = ((Integer) Rules.getInstance().invokeMethod("Rules.Duration.convertToRounds", new Object[]{
					Integer.valueOf(duration), durationMode})).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rounds;
	}
}
