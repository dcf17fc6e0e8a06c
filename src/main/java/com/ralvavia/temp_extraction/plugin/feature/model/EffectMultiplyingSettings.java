package com.ralvavia.temp_extraction.plugin.feature.model;

import com.ralvavia.temp_extraction.plugin.feature.model.enums.MultApplyType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * How an effect grows with level: a multiplier per class level (or per feature level), counted
 * from the chosen classes or only at the chosen levels, applied by multiplying the effect's value
 * or by repeating the effect. The calculated values and the clone id are set when the feature is
 * used.
 */
public class EffectMultiplyingSettings implements Serializable {
    private static final long serialVersionUID = -6780150478224617961L;

    private double valuePerLevel = 1.0;
    private List<String> multiplierClassName = new ArrayList<>();
    private List<String> applyAtLevel = new ArrayList<>();
    private MultApplyType multApplyType = MultApplyType.Multiply;
    private boolean stackClassLevels;
    private boolean useFeaturelevel;

    private int cloneId;
    private int calculatedMultipler = 1;
    private int calculatedClassLevel;

    public double getValuePerLevel() {
        return valuePerLevel;
    }

    public void setValuePerLevel(double valuePerLevel) {
        this.valuePerLevel = valuePerLevel;
    }

    public List<String> getMultiplierClassName() {
        return multiplierClassName;
    }

    public void setMultiplierClassName(List<String> multiplierClassName) {
        this.multiplierClassName = multiplierClassName;
    }

    public List<String> getApplyAtLevel() {
        return applyAtLevel;
    }

    public void setApplyAtLevel(List<String> applyAtLevel) {
        this.applyAtLevel = applyAtLevel;
    }

    public MultApplyType getMultApplyType() {
        return multApplyType;
    }

    public void setMultApplyType(MultApplyType multApplyType) {
        this.multApplyType = multApplyType;
    }

    public boolean isStackClassLevels() {
        return stackClassLevels;
    }

    public void setStackClassLevels(boolean stackClassLevels) {
        this.stackClassLevels = stackClassLevels;
    }

    public boolean isUseFeaturelevel() {
        return useFeaturelevel;
    }

    public void setUseFeaturelevel(boolean useFeaturelevel) {
        this.useFeaturelevel = useFeaturelevel;
    }

    /**
     * 0 for the effect as defined; 1, 2 ... for the copies made when the effect is repeated.
     */
    public int getCloneId() {
        return cloneId;
    }

    public void setCloneId(int cloneId) {
        this.cloneId = cloneId;
    }

    public int getCalculatedMultipler() {
        return calculatedMultipler;
    }

    public void setCalculatedMultipler(int calculatedMultipler) {
        this.calculatedMultipler = calculatedMultipler;
    }

    public int getCalculatedClassLevel() {
        return calculatedClassLevel;
    }

    public void setCalculatedClassLevel(int calculatedClassLevel) {
        this.calculatedClassLevel = calculatedClassLevel;
    }

    /**
     * The settings only; calculated values and clone ids belong to one use.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EffectMultiplyingSettings)) return false;
        EffectMultiplyingSettings that = (EffectMultiplyingSettings) o;
        return Double.compare(that.valuePerLevel, valuePerLevel) == 0
                && stackClassLevels == that.stackClassLevels && useFeaturelevel == that.useFeaturelevel
                && Objects.equals(multiplierClassName, that.multiplierClassName)
                && Objects.equals(applyAtLevel, that.applyAtLevel) && multApplyType == that.multApplyType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(valuePerLevel, multiplierClassName, applyAtLevel, multApplyType, stackClassLevels, useFeaturelevel);
    }
}
