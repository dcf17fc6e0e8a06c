/*
 * Holds one library entry describing how a feature behaves: its group, source, owning feature,
 * usage, descriptive text, effects and granted attacks. Name, type and level are read from the
 * wrapped feature, and renaming writes to it, so a feature must be set before those calls. Effect
 * text is the short description when it has visible text, otherwise attack names followed by each
 * effect's full description. Effects also convert into score modifiers. Full equality compares
 * every field, while same() matches two behaviors by their features alone.
 */
package com.ralvavia.temp_extraction.plugin.feature.model;

import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.util.CryptUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

public class FeatureBehavior extends LibraryObject implements Serializable, CryptUtil.Encryptable {
    private static final long serialVersionUID = 1623300985658810394L;

    private String group;
    private String source;
    private Feature feature;
    private FeatureUsage featureUsage;
    private String shortDescription;
    private String logEntry;
    private List<FeatureEffect> featureEffects = new ArrayList<>();
    private List<CreatureAttack> attacks = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The inherited library-object state must match before any behavior field is compared.
        if (!super.equals(o)) return false;

        FeatureBehavior behavior = (FeatureBehavior) o;

        if (group != null ? !group.equals(behavior.group) : behavior.group != null) return false;
        if (source != null ? !source.equals(behavior.source) : behavior.source != null) return false;
        // Feature and usage are dereferenced without a null check, so both must be set before
        // comparing or hashing.
        if (!feature.equals(behavior.feature)) return false;
        if (!featureUsage.equals(behavior.featureUsage)) return false;
        if (shortDescription != null ? !shortDescription.equals(behavior.shortDescription) : behavior.shortDescription != null)
            return false;
        if (logEntry != null ? !logEntry.equals(behavior.logEntry) : behavior.logEntry != null) return false;
        if (featureEffects != null ? !featureEffects.equals(behavior.featureEffects) : behavior.featureEffects != null)
            return false;
        return attacks != null ? attacks.equals(behavior.attacks) : behavior.attacks == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, in the same order, so equal behaviors
        // produce equal hashes.
        int result = super.hashCode();
        result = 31 * result + (group != null ? group.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + feature.hashCode();
        result = 31 * result + featureUsage.hashCode();
        result = 31 * result + (shortDescription != null ? shortDescription.hashCode() : 0);
        result = 31 * result + (logEntry != null ? logEntry.hashCode() : 0);
        result = 31 * result + (featureEffects != null ? featureEffects.hashCode() : 0);
        result = 31 * result + (attacks != null ? attacks.hashCode() : 0);
        return result;
    }

    @Override
    public boolean same(LibraryObject object) {
        // Only the features are compared; usage, text, effects and attacks are ignored, and any
        // object that is not a behavior never matches.
        if (object instanceof FeatureBehavior) {
            return feature.same(((FeatureBehavior) object).getFeature());
        }
        return false;
    }

    public String getLogEntry() {
        return logEntry;
    }

    public void setLogEntry(String logEntry) {
        this.logEntry = logEntry;
    }

    public List<CreatureAttack> getAttacks() {
        return attacks;
    }

    public void setAttacks(List<CreatureAttack> attacks) {
        this.attacks = attacks;
    }

    public String getShortDescription() {
        // The stored text may contain HTML; Jsoup strips tags and normalizes whitespace, so
        // "<b>Heals</b>  5" comes back as "Heals 5". The raw markup is what equals and hashCode
        // see.
        return shortDescription == null ? null : Jsoup.parse(shortDescription).text();
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getAttacksDescription() {
        // An empty string here lets getEffectDescription start with no prefix and no leading
        // separator.
        if (attacks.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("grants attack: ");

        // The flag puts ", " only between names, so attacks Bite and Claw give "grants attack:
        // Bite, Claw".
        boolean first = true;
        for (CreatureAttack attack : attacks) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(attack.getName());
            first = false;
        }

        return builder.toString();
    }

    /**
     * The short description when there is one, else the granted attacks and every effect's
     * description, separated by "; ".
     */
    public String getEffectDescription() {
        String shortText = getShortDescription();
        // Text that parses to empty, such as markup with no words, falls through to the built
        // description.
        if (shortText != null && !shortText.isEmpty()) {
            return shortText;
        }
        StringBuilder builder = new StringBuilder(getAttacksDescription());
        for (FeatureEffect effect : featureEffects) {
            // The separator is added only once something precedes it, so with no attacks and
            // effects A and B the result is "A; B", not "; A; B".
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(effect.getFullDescription(false));
        }
        return builder.toString();
    }

    /**
     * The effects as score modifiers named after what they modify: dice stay dice, numbers become
     * the modifier (negative when the effect harms rather than heals).
     */
    public List<EffectScoreModifier> getEffectScoreModifiers() {
        List<EffectScoreModifier> modifiers = new ArrayList<>();
        for (FeatureEffect effect : featureEffects) {
            // Each modifier is named by the score the effect modifies.
            EffectScoreModifier modifier = new EffectScoreModifier(effect.getModifyTarget());
            if (effect.isActionValueDice()) {
                modifier.setDice(effect.getActionValueDice());
            } else {
                // A calculated value takes precedence, then a plain integer value; an effect with
                // neither contributes 0.
                int value = effect.getCalculatedActionValue() != null ? effect.getCalculatedActionValue()
                        : effect.isActionValueInteger() ? effect.getActionValueInteger() : 0;
                // The sign records direction: a value of 4 becomes +4 for a healing effect and -4
                // otherwise.
                modifier.setModifier(effect.isHealing() ? value : -value);
            }
            modifiers.add(modifier);
        }
        return modifiers;
    }

    public List<FeatureEffect> getFeatureEffects() {
        return featureEffects;
    }

    public void setFeatureEffects(List<FeatureEffect> featureEffects) {
        this.featureEffects = featureEffects;
    }

    public FeatureUsage getFeatureUsage() {
        return featureUsage;
    }

    public void setFeatureUsage(FeatureUsage featureUsage) {
        this.featureUsage = featureUsage;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    @Override
    public String getType() {
        return feature.getFeatureType();
    }

    @Override
    public String getName() {
        return feature.getFeatureName();
    }

    @Override
    public int getLevel() {
        return feature.getLevel();
    }

    @Override
    public void setName(String name) {
        // The name lives on the wrapped feature, so this changes the feature itself and getName
        // returns the new value.
        feature.setFeatureName(name);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }


}
