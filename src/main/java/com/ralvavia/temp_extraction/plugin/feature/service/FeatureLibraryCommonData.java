/*
 * Bundles the lists and maps that make up a feature library into one object: effect and usage
 * names, a string-to-string class map, behaviors, option lists for effects, pools, triggers and
 * scripts, plus a stamped int. Every field is a plain reference behind a getter, and most also
 * have a setter. The object copies nothing and validates nothing. equals and hashCode both read
 * the same fourteen content fields.
 */
package com.ralvavia.temp_extraction.plugin.feature.service;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Serializable holder of feature-library lists, sent by the DM to every player.
 */
public class FeatureLibraryCommonData implements Serializable {
    /**
     * Starts null, as do featureEffectModifyTargets and featureEffectTrigger, so their getters
     * return null until a setter runs; equals and hashCode go through Objects and accept those
     * nulls.
     */
    private List<String> effectNames;
    private List<String> usageNames = new ArrayList<>();
    private Map<String, String> featureClasses = new HashMap<>();
    private List<FeatureBehavior> behaviors = new ArrayList<>();
    /**
     * Each string key maps to its own list of names.
     */
    private Map<String, List<String>> featureEffectActionTypes = new HashMap<>();
    private List<String> featureEffectModifyTargets;
    private List<String> featureEffectModifyTypes = new ArrayList<>();
    private List<String> featureEffectTrigger;
    private List<String> featureEffectUseSave = new ArrayList<>();
    private List<Pool> featurePools = new ArrayList<>();
    private List<String> featureEffectStatuses = new ArrayList<>();
    private Map<String, List<String>> modifyGroupToTarget = new HashMap<>();
    private List<FeatureTrigger> featureTriggers = new ArrayList<>();
    private List<Script> scripts = new ArrayList<>();
    /**
     * Content hash the DM stamped on this data when it was built; a player sends it back so the
     * DM can tell whether the player's copy is current.
     */
    private int gmHash;

    /**
     * Getters return the stored reference, not a copy, so a caller's changes to the list alter
     * this object.
     */
    public List<Pool> getFeaturePools() {
        // Returns the live list, so adding a Pool here changes what equals and hashCode see.
        return featurePools;
    }

    /**
     * Stores the given list itself; passing null makes the getter return null, and later edits to
     * the argument show through.
     */
    public void setFeaturePools(List<Pool> featurePools) {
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

    /**
     * usageNames starts as an empty list, so it is null only if null is passed here.
     */
    public void setUsageNames(List<String> usageNames) {
        this.usageNames = usageNames;
    }

    public Map<String, String> getFeatureClasses() {
        return featureClasses;
    }

    public void setFeatureClasses(Map<String, String> featureClasses) {
        this.featureClasses = featureClasses;
    }

    public List<FeatureBehavior> getBehaviors() {
        return behaviors;
    }

    public void setBehaviors(List<FeatureBehavior> behaviors) {
        this.behaviors = behaviors;
    }
    /**
     * Statuses and modifyGroupToTarget have no setter, so callers fill them only through the
     * references these getters return.
     */
    public List<String> getFeatureEffectStatuses() {
        return featureEffectStatuses;
    }

    public Map<String, List<String>> getModifyGroupToTarget() {
        return modifyGroupToTarget;
    }

    public List<FeatureTrigger> getFeatureTriggers() {
        return featureTriggers;
    }

    public void setFeatureTriggers(List<FeatureTrigger> featureTriggers) {
        this.featureTriggers = featureTriggers;
    }

    public List<Script> getScripts() {
        return scripts;
    }

    public void setScripts(List<Script> scripts) {
        this.scripts = scripts;
    }

    public int getGmHash() {
        return gmHash;
    }

    /**
     * Accepts any int, and zero is the value until this is called; the content-based hashCode
     * neither reads nor updates it.
     */
    public void setGmHash(int gmHash) {
        this.gmHash = gmHash;
    }

    /**
     * Content equality; the stamped hash is not part of it.
     */
    @Override
    public boolean equals(Object o) {
        // The instanceof check also rejects null, so equals(null) is false.
        if (this == o) return true;
        if (!(o instanceof FeatureLibraryCommonData)) return false;
        FeatureLibraryCommonData that = (FeatureLibraryCommonData) o;
        // List fields compare element by element in order, so the same names in a different order
        // are unequal, while the map fields compare by entries regardless of order.
        return Objects.equals(effectNames, that.effectNames) && Objects.equals(usageNames, that.usageNames)
                && Objects.equals(featureClasses, that.featureClasses) && Objects.equals(behaviors, that.behaviors)
                && Objects.equals(featureEffectActionTypes, that.featureEffectActionTypes)
                && Objects.equals(featureEffectModifyTargets, that.featureEffectModifyTargets)
                && Objects.equals(featureEffectModifyTypes, that.featureEffectModifyTypes)
                && Objects.equals(featureEffectTrigger, that.featureEffectTrigger)
                && Objects.equals(featureEffectUseSave, that.featureEffectUseSave)
                && Objects.equals(featurePools, that.featurePools)
                && Objects.equals(featureEffectStatuses, that.featureEffectStatuses)
                && Objects.equals(modifyGroupToTarget, that.modifyGroupToTarget)
                && Objects.equals(featureTriggers, that.featureTriggers) && Objects.equals(scripts, that.scripts);
    }

    @Override
    public int hashCode() {
        // Hashes the same fourteen fields that equals compares, so equal bundles hash alike.
        // Because the lists and maps are mutable, changing one after this object is stored in a
        // hash-based collection changes its hash and can make it unfindable there.
        return Objects.hash(effectNames, usageNames, featureClasses, behaviors, featureEffectActionTypes,
                featureEffectModifyTargets, featureEffectModifyTypes, featureEffectTrigger, featureEffectUseSave,
                featurePools, featureEffectStatuses, modifyGroupToTarget, featureTriggers, scripts);
    }
}
