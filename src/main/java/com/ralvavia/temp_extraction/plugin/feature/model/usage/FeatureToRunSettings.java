/*
 * Holds the flags that say which of a parent's properties a child feature takes over, plus one
 * flag for charging the parent's pool. Flags without an initializer start false, and only targets
 * and class level start true. A fresh instance, such as the one ChildFeatureData builds when it is
 * given null, therefore inherits those two and nothing else. equals and hashCode both cover all
 * eight flags.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import java.io.Serializable;
import java.util.Objects;

/**
 * What a child feature started by a parent feature takes over from the parent.
 */
public class FeatureToRunSettings implements Serializable {
    private static final long serialVersionUID = -1581939372216301417L;

    /**
     * Starts true, unlike most flags here, so changing this default changes every child whose
     * settings were created fresh.
     */
    private boolean useParentTargets = true;
    private boolean useParentPoolSettings;
    private boolean useParentCost;
    private boolean useParentDuration;
    private boolean useParentLevel;
    /**
     * The second of the two flags that default to true.
     */
    private boolean useParentClassLevel = true;
    private boolean useParentSavingThrow;
    /**
     * Off by default; ChildFeatureData records the parent's pool next to these settings for this
     * flag to act on.
     */
    private boolean debitParentPool;

    public boolean isUseParentTargets() {
        return useParentTargets;
    }

    public void setUseParentTargets(boolean useParentTargets) {
        this.useParentTargets = useParentTargets;
    }

    public boolean isUseParentPoolSettings() {
        return useParentPoolSettings;
    }

    public void setUseParentPoolSettings(boolean useParentPoolSettings) {
        this.useParentPoolSettings = useParentPoolSettings;
    }

    public boolean isUseParentCost() {
        return useParentCost;
    }

    public void setUseParentCost(boolean useParentCost) {
        this.useParentCost = useParentCost;
    }

    public boolean isUseParentDuration() {
        return useParentDuration;
    }

    public void setUseParentDuration(boolean useParentDuration) {
        this.useParentDuration = useParentDuration;
    }

    public boolean isUseParentLevel() {
        return useParentLevel;
    }

    public void setUseParentLevel(boolean useParentLevel) {
        this.useParentLevel = useParentLevel;
    }

    public boolean isUseParentClassLevel() {
        return useParentClassLevel;
    }

    public void setUseParentClassLevel(boolean useParentClassLevel) {
        this.useParentClassLevel = useParentClassLevel;
    }

    public boolean isUseParentSavingThrow() {
        return useParentSavingThrow;
    }

    public void setUseParentSavingThrow(boolean useParentSavingThrow) {
        this.useParentSavingThrow = useParentSavingThrow;
    }

    public boolean isDebitParentPool() {
        return debitParentPool;
    }

    public void setDebitParentPool(boolean debitParentPool) {
        this.debitParentPool = debitParentPool;
    }

    /**
     * Compares all eight flags; because the check uses instanceof, a subclass instance with the
     * same flags also compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeatureToRunSettings)) return false;
        FeatureToRunSettings that = (FeatureToRunSettings) o;
        return useParentTargets == that.useParentTargets && useParentPoolSettings == that.useParentPoolSettings
                && useParentCost == that.useParentCost && useParentDuration == that.useParentDuration
                && useParentLevel == that.useParentLevel && useParentClassLevel == that.useParentClassLevel
                && useParentSavingThrow == that.useParentSavingThrow && debitParentPool == that.debitParentPool;
    }

    /**
     * Hashes the same eight flags that equals checks, so equal settings hash alike; a new flag
     * must be added to both methods or equal objects could hash differently.
     */
    @Override
    public int hashCode() {
        return Objects.hash(useParentTargets, useParentPoolSettings, useParentCost, useParentDuration,
                useParentLevel, useParentClassLevel, useParentSavingThrow, debitParentPool);
    }
}
