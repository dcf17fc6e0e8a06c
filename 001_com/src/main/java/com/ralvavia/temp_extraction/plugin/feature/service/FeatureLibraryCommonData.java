package com.ralvavia.temp_extraction.plugin.feature.service;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Serializable holder of feature-library lists. Only the fields not marked transient survive
 * serialization.
 */
public class FeatureLibraryCommonData implements Serializable {
    private List<String> effectNames;
    private List<String> usageNames;
    /**
     * Transient: this field and behaviors are null after deserialization until their setters are
     * called again.
     */
    private transient Map<String, Class>  featureClasses;
    private transient List<FeatureBehavior> behaviors;
    /**
     * Each string key maps to its own list of names.
     */
    private Map<String, List<String>> featureEffectActionTypes;
    private List<String> featureEffectModifyTargets;
    private List<String> featureEffectModifyTypes;
    private List<String> featureEffectTrigger;
    private List<String> featureEffectUseSave;

    private  List<String> featurePools;

    /**
     * Getters return the stored reference, not a copy, so a caller's changes to the list alter
     * this object.
     */
    public List<String> getFeaturePools() {
        return featurePools;
    }

    public void setFeaturePools(List<String> featurePools) {
        this.featurePools = featurePools;
    }

    public Map<String, List<String>> getFeatureEffectActionTypes() {
        return featureEffectActionTypes;
    }

    public void setFeatureEffectActionTypes(Map<String, List<String>> featureEffectActionTypes) {
        this.featureEffectActionTypes = featureEffectActionTypes;
    }

    public List<String> getFeatureEffectUseSave() {
        return featureEffectUseSave;
    }

    public void setFeatureEffectUseSave(List<String> featureEffectUseSave) {
        this.featureEffectUseSave = featureEffectUseSave;
    }

    public List<String> getFeatureEffectTrigger() {
        return featureEffectTrigger;
    }

    public void setFeatureEffectTrigger(List<String> featureEffectTrigger) {
        this.featureEffectTrigger = featureEffectTrigger;
    }

    public List<String> getFeatureEffectModifyTargets() {
        return featureEffectModifyTargets;
    }

    /**
     * The parameter name differs from the field, but the value is stored as the modify targets.
     */
    public void setFeatureEffectModifyTargets(List<String> featureEffectModifyParameters) {
        this.featureEffectModifyTargets = featureEffectModifyParameters;
    }

    public List<String> getFeatureEffectModifyTypes() {
        return featureEffectModifyTypes;
    }

    public void setFeatureEffectModifyTypes(List<String> featureEffectModifyTypes) {
        this.featureEffectModifyTypes = featureEffectModifyTypes;
    }


    public List<String> getEffectNames() {
        return effectNames;
    }

    public void setEffectNames(List<String> effectNames) {
        this.effectNames = effectNames;
    }

    public List<String> getUsageNames() {
        return usageNames;
    }

    public void setUsageNames(List<String> usageNames) {
        this.usageNames = usageNames;
    }

    public Map<String, Class> getFeatureClasses() {
        return featureClasses;
    }

    public void setFeatureClasses(Map<String, Class> featureClasses) {
        this.featureClasses = featureClasses;
    }

    public List<FeatureBehavior> getBehaviors() {
        return behaviors;
    }

    public void setBehaviors(List<FeatureBehavior> behaviors) {
        this.behaviors = behaviors;
    }
}
