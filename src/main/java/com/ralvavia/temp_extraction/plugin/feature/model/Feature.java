package com.ralvavia.temp_extraction.plugin.feature.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Something a creature has or can use (feat, spell, skill, attack ...) as the rules library knows
 * it: a name, a type, a level and a pool cost. Behaviors attach to features by name and type.
 */
public class Feature implements Serializable {
    private static final long serialVersionUID = -6016446838838458283L;

    protected String name;
    protected String featureType = "Feature";
    protected byte level;
    protected int cost = 1;

    public Feature() {
    }

    public Feature(String name) {
        this.name = name;
    }

    public String getFeatureName() {
        return name;
    }

    public void setFeatureName(String name) {
        this.name = name;
    }

    public String getFeatureType() {
        return featureType;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = (byte) level;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    /**
     * Library match: same type and the same name ignoring case, whatever the level, cost or class.
     */
    public boolean same(Feature feature) {
        if (feature == null) {
            return false;
        }
        return Objects.equals(featureType, feature.featureType)
                && (name == null ? feature.name == null : name.equalsIgnoreCase(feature.name));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Feature)) return false;
        Feature feature = (Feature) o;
        return level == feature.level && same(feature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name == null ? null : name.toLowerCase(), featureType, level);
    }

    @Override
    public String toString() {
        return name;
    }
}
