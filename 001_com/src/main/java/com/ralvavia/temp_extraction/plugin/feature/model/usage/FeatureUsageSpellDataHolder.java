package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import java.io.Serializable;

/**
 * Spell data for a usage. equals compares class name, level, bonus and multiplier; the multiclass
 * name and useMult are not part of equality.
 */
public class FeatureUsageSpellDataHolder implements Serializable {
	/**
	 * Non-final static: any assignment changes the key for every user of this class.
	 */
	public static String All_CLASSES_KEY = "All";

	private String spelcastingClassName;

	private String spelcastingMultClassName;
	private boolean useMult;


	private int spellLevel;
	private int spellBonus;
	private double perLevelMultiplier;

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof FeatureUsageSpellDataHolder))
			return false;
		FeatureUsageSpellDataHolder that = (FeatureUsageSpellDataHolder) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
		if (Double.compare(that.perLevelMultiplier, this.perLevelMultiplier) != 0)
			return false;
		if (this.spellBonus != that.spellBonus)
			return false;
		if (this.spellLevel != that.spellLevel)
			return false;
		return ((this.spelcastingClassName != null) ? this.spelcastingClassName.equals(that.spelcastingClassName) : (that.spelcastingClassName == null));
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
