/*
 * Spellcasting settings for one feature usage: a casting class with an optional second class and a
 * flag to use it, spell level, bonus, per-level multiplier, and flags for casting as a class,
 * overcasting and skipping cost debiting. The fixed serialVersionUID keeps serialized instances
 * readable while the class is unchanged in shape.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import java.io.Serializable;

public class FeatureUsageSpellDataHolder implements Serializable {
	/**
	 * The value computed before hashCode was added, so instances stored earlier still read.
	 */
	private static final long serialVersionUID = 5281250879403203382L;

	public static String All_CLASSES_KEY = "All";

	private String spelcastingClassName;

	private String spelcastingMultClassName;
	private boolean useMult;


	private int spellLevel;
	private int spellBonus;
	private double perLevelMultiplier;
	private boolean castAs;
	private boolean overcasting;
	private boolean skipCostDebiting;

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof FeatureUsageSpellDataHolder))
			return false;
		FeatureUsageSpellDataHolder that = (FeatureUsageSpellDataHolder) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// the doubleToLongBits hash below.
		if (Double.compare(that.perLevelMultiplier, this.perLevelMultiplier) != 0)
			return false;
		if (this.spellBonus != that.spellBonus)
			return false;
		if (this.spellLevel != that.spellLevel)
			return false;
		// The second class name, useMult, castAs, overcasting and skipCostDebiting are not
		// compared, so holders that differ only in those are equal and hash alike.
		return ((this.spelcastingClassName != null) ? this.spelcastingClassName.equals(that.spelcastingClassName) : (that.spelcastingClassName == null));
	}

	public int hashCode() {
		long bits = Double.doubleToLongBits(this.perLevelMultiplier);
		// Folds the multiplier's 64 bits into 32. For 1.0 the bits are 0x3FF0000000000000, so the
		// high half 0x3FF00000 XOR the low half 0 gives 0x3FF00000.
		int result = (int) (bits ^ (bits >>> 32));
		result = 31 * result + this.spellBonus;
		result = 31 * result + this.spellLevel;
		result = 31 * result + ((this.spelcastingClassName != null) ? this.spelcastingClassName.hashCode() : 0);
		return result;
	}

	public String getSpelcastingMultClassName() {
		return this.spelcastingMultClassName;
	}

	public void setSpelcastingMultClassName(String spelcastingMultClassName) {
		this.spelcastingMultClassName = spelcastingMultClassName;
	}

	public boolean isUseMult() {
		return useMult;
	}

	public void setUseMult(boolean useMult) {
		this.useMult = useMult;
	}

	public String getSpelcastingClassName() {
		return this.spelcastingClassName;
	}

	public void setSpelcastingClassName(String spelcastingClassName) {
		this.spelcastingClassName = spelcastingClassName;
	}

	/**
	 * The double-l spelling forwards to the single-l accessors, so both names read and write the
	 * same field.
	 */
	public String getSpellcastingClassName() {
		return getSpelcastingClassName();
	}

	public void setSpellcastingClassName(String spellcastingClassName) {
		setSpelcastingClassName(spellcastingClassName);
	}

	/**
	 * Set when a pool casts the feature as a class (at the feature's level) instead of the caster's
	 * own class.
	 */
	public void setCastAs(boolean castAs) {
		this.castAs = castAs;
	}

	/**
	 * Cast with a higher slot than the spell's level: the pool is charged the feature's own cost.
	 */
	public boolean isOvercasting() {
		return overcasting;
	}

	public void setOvercasting(boolean overcasting) {
		this.overcasting = overcasting;
	}

	/**
	 * Use the feature without spending pool charges or spell uses.
	 */
	public boolean isSkipCostDebiting() {
		return skipCostDebiting;
	}

	public void setSkipCostDebiting(boolean skipCostDebiting) {
		this.skipCostDebiting = skipCostDebiting;
	}

	public int getSpellLevel() {
		return this.spellLevel;
	}

	public void setSpellLevel(int spellLevel) {
		this.spellLevel = spellLevel;
	}

	public int getSpellBonus() {
		return this.spellBonus;
	}

	public void setSpellBonus(int spellBonus) {
		this.spellBonus = spellBonus;
	}

	public double getPerLevelMultiplier() {
		return this.perLevelMultiplier;
	}

	public void setPerLevelMultiplier(double perLevelMultiplier) {
		this.perLevelMultiplier = perLevelMultiplier;
	}
}
