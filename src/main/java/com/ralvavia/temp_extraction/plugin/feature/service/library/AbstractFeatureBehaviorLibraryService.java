/*
 * Holds a library of feature behaviors with lookups by feature, builds default behaviors, usages
 * and effects, and exposes option lists drawn from FeatureLibraryCommonData. This class never
 * assigns behaviors, so it must be filled before the lookups run. featureLibraryCommonData arrives
 * through its setter and is needed by buildDefaultUsage, buildFeatureByType and every getAvailable
 * method.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureUsageHolder;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.model.Trait;

import java.util.ArrayList;
import java.util.List;

public class AbstractFeatureBehaviorLibraryService {

    private static final String DEFAULT_NAME = "Feature";
    protected AbstractApp app;
    protected FeatureLibraryCommonData featureLibraryCommonData;
    protected List<FeatureBehavior> behaviors;
    protected FeatureUsageHolder featureUsageHolder = new FeatureUsageHolder();
    
    public AbstractFeatureBehaviorLibraryService(AbstractApp abstractApp) {
        this.app = abstractApp;
    }
    
    public FeatureLibraryCommonData getFeatureLibraryCommonData() {
        return featureLibraryCommonData;
    }
    
    public void setFeatureLibraryCommonData(FeatureLibraryCommonData featureLibraryCommonData) {
        this.featureLibraryCommonData = featureLibraryCommonData;
    }

    public FeatureUsageHolder getFeatureUsageHolder() {
        return featureUsageHolder;
    }
    
    public List<FeatureBehavior> getFeatureBehavoiorList(){
        return behaviors;
    }

    public List<FeatureBehavior> findBehaviorsForFeature(Feature feature) {
        List<FeatureBehavior> list = new ArrayList<>();
        // Matches by equals on the feature and keeps every match in library order; an empty list
        // means no match.
        for (FeatureBehavior behavior : behaviors) {
            if (behavior.getFeature().equals(feature)) {
                list.add(behavior);
            }
        }
        return list;
    }

    public boolean checkBehaviorEnabled(Feature feature) {
        // Only the first matching behavior decides; no match gives false.
        for (FeatureBehavior featureBehavior : findBehaviorsForFeature(feature)) {
            return featureBehavior.isEnabled();
        }
        return false;
    }

    protected FeatureBehavior buildDefaultBehavior() {
        FeatureBehavior featureBehavior = new FeatureBehavior();
        // The feature is a new Trait and the group is the current username. The behavior starts
        // disabled and editable under the name Feature.
        featureBehavior.setFeature(new Trait());
        featureBehavior.setGroup(app.accessUsername());
        featureBehavior.setFeatureUsage(buildDefaultUsage());
        featureBehavior.setEdiatable(true);
        featureBehavior.setEncrypted(false);
        featureBehavior.setEnabled(false);
        featureBehavior.setName(DEFAULT_NAME);
        return featureBehavior;
    }

    public FeatureUsage buildDefaultUsage() {
        FeatureUsage usage = new FeatureUsage();
        // Takes the first usage name, so an empty usage-name list throws
        // IndexOutOfBoundsException. Both save DCs start at -1.
        usage.setType(featureLibraryCommonData.getUsageNames().get(0));
        usage.getPrimarySave().setSaveDC(-1);
        usage.getSecondarySave().setSaveDC(-1);
        // The duration is read from Rules by field name. Any failure prints the trace and falls
        // back to the literal instant.
        try {
            usage.setDurationMode((String) Rules.getInstance()
                    .getFieldValue("Rules.Duration.INSTANT"));
        } catch (Exception e) {
            e.printStackTrace();
            usage.setDurationMode("instant");
        }
        usage.setMapTemplate(null);
        return usage;
    }

    public FeatureEffect buildDefaultEffect() {
        FeatureEffect effect = new FeatureEffect();
        effect.setAction("Effect");
        effect.setActionType("None");
        effect.setUseSave(FeatureEffectUseSave.None);
        effect.setTrigger(FeatureEffectTrigger.None);
        effect.setHealing(false);
        effect.setModifyTarget("None");
        effect.setModifyType("None");
        return effect;
    }

    public Feature buildFeatureByType(String type)
            throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        // Looks up the class name registered for the type and instantiates it reflectively, which
        // needs an accessible no-argument constructor. An unregistered type passes null to
        // Class.forName, which throws NullPointerException.
        Class feature =
                Class.forName(featureLibraryCommonData.getFeatureClasses().get(type));
        return (Feature) feature.newInstance();
    }

    public List<String> getAvailableActionTypes(String action) {
        // The map value is cast unchecked to a list of strings.
        return (List) featureLibraryCommonData.getFeatureEffectActionTypes().get(action);
    }

    public List<String> getAvailableFeatureTypes() {
        // Returns a new list of the registered type names, in the map's key order.
        return new ArrayList<>(featureLibraryCommonData.getFeatureClasses().keySet());
    }

    public List<String> getAvailableUsageTypes() {
        return featureLibraryCommonData.getUsageNames();
    }

    public List<String> getAvailableModifyTypes() {
        return featureLibraryCommonData.getFeatureEffectModifyTypes();
    }

    public List<String> getAvailableModifyTargets() {
        return featureLibraryCommonData.getFeatureEffectModifyTargets();
    }

    public List<String> getAvailableFeatureEffectActions() {
        List<String> result = new ArrayList<>();
        // The action names are the keys of the action-type map, copied into a new list.
        result.addAll(featureLibraryCommonData.getFeatureEffectActionTypes().keySet());
        return result;
    }

    public List<String> getAvailableFeatureEffectTrigger() {
        return featureLibraryCommonData.getFeatureEffectTrigger();
    }

    public List<String> getAvailableFeatureEffectUseSave() {
        return featureLibraryCommonData.getFeatureEffectUseSave();
    }
}
