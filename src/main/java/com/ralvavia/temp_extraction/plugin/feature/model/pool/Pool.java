/*
 * Models a pool of charges that a list of features draws from, with optional per-pool cost
 * overrides and behaviour chosen by a usage type. A caller normally asks canUseFeature or
 * getEstimatedUsageCount, which price the feature through findCost, then spends with useFeature or
 * debitPool, which lower remainingCharges; isExhausted reads that count and rest restores it from
 * totalCharges. syncProperties overwrites this pool's settings, charges, features and costs from
 * another pool. Most usage methods dereference usageType, so it must be set before they are
 * called.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.pool;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.util.SerializablePair;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.util.CryptUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class Pool extends LibraryObject implements Serializable, CryptUtil.Encryptable {

    /**
     * Sentinel for castAsClass; isCastingLevelOverwritten treats any other value, null included,
     * as an override.
     */
    public static final String NONE = "None";
    public static final String TYPE_POOL = "Pool";
    /**
     * Fixed so that serialized pools still deserialize; changing it makes Java reject older
     * streams with InvalidClassException.
     */
    private static final long serialVersionUID = 4264172984647607213L;

    private String id;
    private boolean fetchFeaturesFromLibrary = true;

    private boolean consumable;
    private String ammunitionType;

    private List<Feature> features = new ArrayList<Feature>();
    private List<SerializablePair<Feature, Boolean>> featuresEnabled = new ArrayList<>();

    /**
     * Per-pool cost overrides, matched to a feature by Feature.same; findCost takes the first
     * matching pair.
     */
    private List<SerializablePair<Feature, Integer>> customCost = new ArrayList<SerializablePair<Feature, Integer>>();
    private String name;
    private String templateName;
    private String initialValue;
    /**
     * Part of equals and hashCode, so InitializePool changes how this pool compares and hashes.
     */
    private boolean isInitialized = false;


    @Override
    public boolean same(LibraryObject libraryObject)
    {
        // Abort if wrongly instantiated.
        if (!(libraryObject instanceof Pool)) {
            return false;
        }
        Pool obj = (Pool) libraryObject;

        // If the two pools reference the same object, abort returning false.
        if (this == obj) return false;

        // Calling getName and getTemplateName on obj fills whichever of its two fields is null
        // from the other. A null name on obj makes this line throw NullPointerException.
        if (!obj.getName().equals(name))
            return false;
        if (!obj.getTemplateName().equals(templateName))
            return false;

        // Reached only for a distinct Pool with equal name and template name; charges, features
        // and usage type are not compared here, unlike in equals.
        return true;
    }

    public String getCastAsClass() {
        return castAsClass;
    }

    public void setCastAsClass(String castAsClass) {
        this.castAsClass = castAsClass;
    }

    public Integer getCastAsLevel() {
        return castAsLevel;
    }

    public void setCastAsLevel(Integer castAsLevel) {
        this.castAsLevel = castAsLevel;
    }

    public boolean isCastingLevelOverwritten() {
        return !NONE.equals(castAsClass);
    }

    public boolean isUseHigherLevel() {
        return useHigherLevel;
    }

    public void setUseHigherLevel(boolean useHigherLevel) {
        this.useHigherLevel = useHigherLevel;
    }

    /**
     * Side effect: a null name is filled from templateName, so reading the template can change
     * what getName returns.
     */
    public String getTemplateName() {
        if(name == null)
            name = templateName;
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * Returns the live list, so changes by the caller alter findCost results directly.
     */
    public List<SerializablePair<Feature, Integer>> getCustomCost() {
        return customCost;
    }

    public void setCustomCost(List<SerializablePair<Feature, Integer>> customCost) {
        this.customCost = customCost;
    }

    public Integer getTotalCharges() {
        return totalCharges;
    }

    public void setTotalCharges(Integer totalCharges) {
        this.totalCharges = totalCharges;
    }

    public Integer getRemainingCharges() {
        return remainingCharges;
    }

    public void setRemainingCharges(Integer remainingCharges) {
        this.remainingCharges = remainingCharges;
    }

    public PoolUsageTypes getUsageType() {
        return usageType;
    }

    public void setUsageType(PoolUsageTypes usageType) {
        this.usageType = usageType;
    }

    public String getInitialValue() { return initialValue; }

    public void setInitialValue(String initialValue) { this.initialValue = initialValue; }

    public boolean getIsInitialized() { return isInitialized; }

    public void setIsInitialized(boolean initialized) { isInitialized = initialized; }

    public FeatureTrigger getSourceLink() {
        return sourceLink;
    }

    public void setSourceLink(FeatureTrigger sourceLink) {
        this.sourceLink = sourceLink;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain Pool.
        if (obj == null || getClass() != obj.getClass())
            return false;

        if (!super.equals(obj))
            return false;

        Pool pool = (Pool) obj;

        // remainingCharges, featuresEnabled and sourceLink are left out, so two pools at different
        // charge levels can be equal. name is dereferenced without a null check, so a null name
        // throws here.
        return fetchFeaturesFromLibrary == pool.fetchFeaturesFromLibrary &&
                consumable == pool.consumable &&
                useHigherLevel == pool.useHigherLevel &&
                !(id != null ? !id.equals(pool.id) : pool.id != null) &&
                !(ammunitionType != null ? !ammunitionType.equals(pool.ammunitionType) : pool.ammunitionType != null) &&
                !(features != null ? !features.equals(pool.features) : pool.features != null) &&
                !(customCost != null ? !customCost.equals(pool.customCost) : pool.customCost != null) &&
                name.equals(pool.name) &&
                !(templateName != null ? !templateName.equals(pool.templateName) : pool.templateName != null) &&
                !(totalCharges != null ? !totalCharges.equals(pool.totalCharges) : pool.totalCharges != null) &&
                !(castAsClass != null ? !castAsClass.equals(pool.castAsClass) : pool.castAsClass != null) &&
                !(castAsLevel != null ? !castAsLevel.equals(pool.castAsLevel) : pool.castAsLevel != null) &&
                usageType == pool.usageType &&
                Objects.equals(initialValue, pool.initialValue) &&
                isInitialized == pool.isInitialized;
    }

    @Override
    public int hashCode() {
        // Folds in the same fields as equals with the usual 31 multiplier; a field added to one
        // method must be added to the other or equal pools may hash differently.
        int result = super.hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (fetchFeaturesFromLibrary ? 1 : 0);
        result = 31 * result + (consumable ? 1 : 0);
        result = 31 * result + (ammunitionType != null ? ammunitionType.hashCode() : 0);
        result = 31 * result + (features != null ? features.hashCode() : 0);
        result = 31 * result + (customCost != null ? customCost.hashCode() : 0);
        result = 31 * result + name.hashCode();
        result = 31 * result + (templateName != null ? templateName.hashCode() : 0);
        result = 31 * result + (totalCharges != null ? totalCharges.hashCode() : 0);
        result = 31 * result + (castAsClass != null ? castAsClass.hashCode() : 0);
        result = 31 * result + (castAsLevel != null ? castAsLevel.hashCode() : 0);
        result = 31 * result + (useHigherLevel ? 1 : 0);
        result = 31 * result + (usageType != null ? usageType.hashCode() : 0);
        result = 31 * result + (initialValue != null ? initialValue.hashCode() : 0);
        result = 31 * result + (this.isInitialized ? 1 : 0);
        return result;
    }

    /**
     * Both start at 10; rest copies totalCharges into remainingCharges.
     */
    private Integer totalCharges = 10;
    private Integer remainingCharges = 10;
    private String castAsClass = NONE; // name of the class to cast as
    private Integer castAsLevel = 0;
    private boolean useHigherLevel = false;
    /**
     * No default, so a new pool throws NullPointerException from canUseFeature, isExhausted and
     * the other usage checks until this is set.
     */
    private PoolUsageTypes usageType;
    private FeatureTrigger sourceLink;

    public boolean isConsumable() {
        return consumable;
    }
    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }
    /**
     * Depends only on ammunitionType being non-empty, not on usageType being AMMO.
     */
    public boolean isAmmunition() {
        if(null != ammunitionType && !ammunitionType.isEmpty())
            return true;
        else
            return false;
    }
    public String getAmmunitionType() {
        return ammunitionType;
    }
    public void setAmmunitionType(String ammunitionType) {
        this.ammunitionType = ammunitionType;
    }

    public boolean isFetchFeaturesFromLibrary() {
        return fetchFeaturesFromLibrary;
    }
    public void setFetchFeaturesFromLibrary(boolean fetchFeaturesFromLibrary) {
        this.fetchFeaturesFromLibrary = fetchFeaturesFromLibrary;
    }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public boolean isTargetOnSelf() {
        // Throws NullPointerException when usageType is null.
        return usageType.equals(PoolUsageTypes.ON_EQUIP) ||
                usageType.equals(PoolUsageTypes.ON_UNEQUIP);
    }

    @Override
    public String getType() {
        return TYPE_POOL;
    }

    @Override
    public String getName() {
        // Mirrors getTemplateName: a null templateName is filled from name on read.
        if(templateName == null)
            templateName = name;

        return name;
    }

    @Override
    public int getLevel() {
        // Pools report no level of their own.
        return 0;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public boolean containsFeature(Feature feature) {
        // Matches by Feature.same, not equals, so a differently built but same feature counts as
        // present.
        for(Feature f : features) {
            if(f.same(feature))
                return true;
        }
        return false;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(List<Feature> features) {
        // Stores the list returned by ObjectLibrary.deepCloneUsingSerialization. The cast throws
        // ClassCastException if the passed list type is not Serializable.
        this.features = (List) ObjectLibrary.deepCloneUsingSerialization(((Serializable)features));
    }

    public boolean attachFeature(Feature feature) {
        // Deduplicates with Feature.same; returns false and leaves the list unchanged when a
        // matching feature is already attached.
        if(!containsFeature(feature)) {
            features.add(feature);
            return true;
        }

        return false;
    }

    public boolean detachFeature(Feature feature) {
        for(Iterator<Feature> it = features.iterator(); it.hasNext();) {
            Feature next = it.next();

            // Stops at the first same match. The result comes from List.remove, which removes the
            // first element that equals that match.
            if(next.same(feature))
                return features.remove(next);
        }

        return false;
    }

    public Integer findCost(Feature feature) {
        for(SerializablePair<Feature, Integer> pair : customCost) {
            // Example: with an override pair for a feature whose own cost is 5 and pair value 3,
            // this returns 3; with no pair it returns 5.
            if (pair.getFst().same(feature))
                return pair.getSnd();
        }

        return feature.getCost();
    }

    public boolean canUseFeature(Feature feature) {
        // Equip and unequip pools never allow a direct use, whatever their charges.
        if (usageType.equals(PoolUsageTypes.ON_EQUIP) ||
                usageType.equals(PoolUsageTypes.ON_UNEQUIP))
            return false;

        if (usageType.equals(PoolUsageTypes.AT_WILL))
            return true;

        // Example: remaining 4 and cost 3 gives 1, so true; cost 5 gives -1, so false. Exactly
        // reaching zero is allowed.
        return (remainingCharges - findCost(feature)) >= 0;
    }

    public int getEstimatedUsageCount(Feature feature) {
        // -1 means the count is not limited by charges here, for equip and unequip as well as
        // at-will pools.
        if (usageType.equals(PoolUsageTypes.ON_EQUIP) ||
                usageType.equals(PoolUsageTypes.ON_UNEQUIP))
            return -1;

        if (usageType.equals(PoolUsageTypes.AT_WILL))
            return -1;

        int cost = findCost(feature);

        if(usageType.equals(PoolUsageTypes.AMMO))
            return cost > 1 ? cost : 1; // rough guess

        // Integer division drops the remainder, for example 10 charges at cost 3 gives 3; a zero
        // cost gives 0 to avoid division by zero.
        return (cost == 0) ? 0 : remainingCharges / cost;
    }

    public String getDescription() {
        if (usageType.equals(PoolUsageTypes.AT_WILL)) {
            return "Infinite";
        } else if (usageType.equals(PoolUsageTypes.ON_EQUIP)) {
            return usageType.getName();
        }
        else if (usageType.equals(PoolUsageTypes.ON_UNEQUIP)) {
            return usageType.getName();
        } else if (usageType.equals(PoolUsageTypes.RECHARGE)) {
            return "Recharge";
        } else if (usageType.equals(PoolUsageTypes.AMMO)) {
            return "Ammunition";
        } else
            return remainingCharges + " / " + totalCharges + " : " + getUsageType().getName();
    }

    public boolean isExhausted() {
        if (usageType.equals(PoolUsageTypes.AT_WILL))
            return false;

        if (usageType.equals(PoolUsageTypes.ON_EQUIP) ||
                usageType.equals(PoolUsageTypes.ON_UNEQUIP))
            return false;

        // Uses <= because the use methods subtract without a floor, so the count can go negative.
        return remainingCharges <= 0;
    }


    public boolean compareNameAndType(Pool pool) {
        // Looser than same: the name ignores case, the template name is not checked, and the usage
        // type must match.
        if (!name.equalsIgnoreCase(pool.name))
            return false;
        if (usageType != pool.usageType)
            return false;

        return true;
    }

    public void useFeature(Feature feature, boolean overcasting) {
        if (usageType.equals(PoolUsageTypes.AT_WILL))
            return;
        // Overcasting charges the feature's base cost and ignores any override in customCost.
        if(overcasting)
            remainingCharges = remainingCharges - feature.getCost();
        else
            remainingCharges = remainingCharges - findCost(feature);
    }

    public void debitPool(Feature feature){
        if (usageType.equals(PoolUsageTypes.AT_WILL))
            return;
        // Always the base cost, and like useFeature there is no check that enough charges remain.
        remainingCharges = remainingCharges - feature.getCost();
    }

    public Feature getFeatureByName(String name){
        for(Feature f : getFeatures()){
            // Objects.equals lets a null name match a feature with a null name; returns the first
            // match, or null when none matches.
            if (Objects.equals(f.getFeatureName(), name))
                return f;
        }
        return null;
    }

    /**
     *      One-time initialization; marks the pool as initialized.
     */
    public void InitializePool(){
        if(!getIsInitialized()){
            setIsInitialized(true);
        }

    }

    public void rest(){
        // No usage-type check, so at-will and equip pools are reset too.
        remainingCharges = totalCharges;
    }

    public String toString() {
        return name + " " + getDescription();
    }

    public void syncProperties(Pool pool) {
        setUsageType(pool.getUsageType());
        setConsumable(pool.isConsumable());
        setAmmunitionType(pool.getAmmunitionType());
        setTotalCharges(pool.getTotalCharges());

        // Remaining charges are replaced when the incoming total is above the current remaining
        // count. Otherwise the local count is cut down to the new total.
        if (pool.getTotalCharges() > getRemainingCharges()) {
            setRemainingCharges(pool.getRemainingCharges());
        } else {
            setRemainingCharges(pool.getTotalCharges());
        }
        // setFeatures and the customCost line both go through
        // ObjectLibrary.deepCloneUsingSerialization rather than storing the other pool's list
        // references.
        setFeatures(pool.getFeatures());
        setCustomCost((List) ObjectLibrary.deepCloneUsingSerialization(((Serializable)pool.getCustomCost())));
        setCastAsLevel(pool.getCastAsLevel());
        setCastAsClass(pool.getCastAsClass());
    }
}
