/*
 * Keeps the in-memory list of feature behaviors and answers lookups on it: by feature, by name, by
 * trigger, by type, or as a deep copy. It also builds new behaviors from defaults and checks the
 * lock flag before XML export. Option lists such as feature types, actions, modify targets and
 * usage names are read each time from the shared common data. That data comes from the app's sync
 * manager, so the lists follow its latest rebuild. Most finders skip disabled behaviors; findSame
 * and the type filter do not.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.feature;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.SavingThrowDataHolder;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureUsageHolder;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.ralvavia.temp_extraction.plugin.feature.service.xml.CommonXMLExporter;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Library of FeatureBehavior entries held in `behaviors`. The subclass or caller fills the list;
 * this class only reads and filters it.
 */
public abstract class AbstractFeatureBehaviorLibraryService extends CommonRulesLibrary<FeatureBehavior> {
    protected static final Logger lg = Logger.getLogger(AbstractFeatureBehaviorLibraryService.class);
    /**
     * Serves as the default behavior name and type for buildDefaultBehavior(), and as the only
     * type that findBehaviorsForTrigger accepts.
     */
    private static final String DEFAULT_NAME = "Feature";

    /**
     * Must stay an ArrayList, because clone() casts it to one before serializing.
     */
    protected List<FeatureBehavior> behaviors;
    private CommonXMLExporter<FeatureBehavior> saver;
    protected FeatureUsageHolder featureUsageHolder = new FeatureUsageHolder();

    public AbstractFeatureBehaviorLibraryService(AbstractApp abstractApp) {
        super(abstractApp);
        this.behaviors = new ArrayList<>();
    }

    /**
     * Returns the live list, so callers that add or remove entries change the library itself.
     */
    public List<FeatureBehavior> getFeatureBehaviorList(){
        return this.behaviors;
    }

    public List<FeatureBehavior> getFeatureBehavoiorList() {
        return getFeatureBehaviorList();
    }

    /**
     * The shared library data (usages, modify targets, actions ...) held by the common data sync
     * manager.
     */
    public FeatureLibraryCommonData getFeatureLibraryCommonData() {
        // Every getAvailable* method below goes through here on each call, so nothing is cached in
        // this class.
        return app.accessCommonDataSyncManager().getFeatureLibraryCommonData();
    }

    public FeatureUsageHolder getFeatureUsageHolder() {
        return featureUsageHolder;
    }

    public List<String> getAvailableFeatureTypes() {
        return new ArrayList<>(getFeatureLibraryCommonData().getFeatureClasses().keySet());
    }

    /**
     * The action types of one action; null for an action the data does not know.
     */
    public List<String> getAvailableActionTypes(String action) {
        return getFeatureLibraryCommonData().getFeatureEffectActionTypes().get(action);
    }

    public List<String> getAvailableFeatureEffectActions() {
        return new ArrayList<>(getFeatureLibraryCommonData().getFeatureEffectActionTypes().keySet());
    }

    public List<String> getAvailableModifyTypes() {
        // Returned as the common data holds it, with no copy made here.
        return getFeatureLibraryCommonData().getFeatureEffectModifyTypes();
    }

    /**
     * Every modify target of every modify group, once each.
     */
    public List<String> getAvailableModifyTargets() {
        // Keeps first-seen order across groups: groups A=[x,y] then B=[y,z] give [x,y,z]. The
        // contains() check scans the result list each time.
        List<String> targets = new ArrayList<>();
        for (List<String> groupTargets : getFeatureLibraryCommonData().getModifyGroupToTarget().values()) {
            for (String target : groupTargets) {
                if (!targets.contains(target)) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    public List<String> getAvailableFeatureEffectTrigger() {
        return FeatureEffectTrigger.listValues();
    }

    public List<String> getAvailableFeatureEffectUseSave() {
        return FeatureEffectUseSave.listValues();
    }

    public List<Feature> getFeaturesList() {
        // One feature per behavior, in list order, disabled behaviors included.
        return this.behaviors.stream().map(FeatureBehavior::getFeature).collect(Collectors.toList());
    }

    public List<FeatureBehavior> getFeatureBehaviorList(String type) {
        // A null type gives back the live list itself; any other type gives a new filtered list.
        if(type == null) return getFeatureBehaviorList();
        List<FeatureBehavior> res = new ArrayList<>();
        for (FeatureBehavior behavior : getFeatureBehaviorList()) {
           if(behavior.getFeature().getFeatureType().equals(type)) res.add(behavior);
        }
        return res;
    }

    @Override
    public List<FeatureBehavior> findSame(FeatureBehavior featureBehavior) {
        // Unlike the find* methods, this ignores the enabled flag.
        return this.behaviors.stream().filter(exist -> exist.getFeature().same(featureBehavior.getFeature())).collect(Collectors.toList());
    }

    public List<FeatureBehavior> getClonedFeatureBehaviors() {
        return clone(this.behaviors);
    }

    private List<FeatureBehavior> clone(List<FeatureBehavior> behaviors) {
        // Serialization round trip, so edits to the result never reach the library's own
        // behaviors.
        return (List<FeatureBehavior>)ObjectLibrary.deepCloneUsingSerialization((ArrayList<FeatureBehavior>)behaviors);
    }

    public List<FeatureBehavior> findBehaviorsForFeature(Feature feature) {
        return this.behaviors.stream().filter(behavior -> behavior.isEnabled() && behavior.getFeature().same(feature)).collect(Collectors.toList());
    }

    public List<FeatureBehavior> findBehaviorForFeatureByName(String name) {
        // Case-insensitive: "power attack" matches a feature named "Power Attack". Only enabled
        // behaviors count.
        return this.behaviors.stream()
                .filter(behavior -> behavior.isEnabled() && behavior.getFeature().getFeatureName().equalsIgnoreCase(name))
                .collect(Collectors.toList());
    }

    public List<FeatureBehavior> findBehaviorsForTrigger(FeatureTrigger trigger) {
        List<FeatureBehavior> behavior = new ArrayList<>();
        // Matches on the behavior's own name equalling the trigger's name, case-sensitively. Only
        // enabled behaviors of type "Feature" qualify.
        return this.behaviors.stream().filter(behavior1 -> behavior1.isEnabled()
                && behavior1.getName().equals(trigger.getName())
                && behavior1.getType().equals(DEFAULT_NAME))
                .collect(Collectors.toList());
    }

    public List<FeatureBehavior> findEnabledBehaviorForFeature(Feature feature) {
        return this.behaviors.stream().filter(featureBehavior -> featureBehavior.isEnabled() && featureBehavior.getFeature().same(feature)).collect(Collectors.toList());
    }

    public FeatureBehavior findBehaviorForFeature(Feature feature) {
        // First enabled match in list order, or null if there is none.
        return this.behaviors.stream().filter(featureBehavior -> featureBehavior.isEnabled() && featureBehavior.getFeature().same(feature)).findFirst().orElse(null);
    }

    public boolean checkBehaviorEnabled(Feature feature) {
        // findBehaviorsForFeature returns only enabled behaviors, so this returns true exactly
        // when at least one enabled behavior matches the feature.
        for (FeatureBehavior featureBehavior : findBehaviorsForFeature(feature)) {
            return featureBehavior.isEnabled();
        }
        return false;
    }

    public FeatureBehavior buildDefaultBehavior(String type) {
        FeatureBehavior featureBehavior = new FeatureBehavior();
        try {
            // Reflection failures while creating the feature become an IllegalArgumentException
            // after being logged.
            featureBehavior.setFeature(buildFeatureByType(type));
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            lg.error("Cannot build feature of type " + type, e);
            throw new IllegalArgumentException("Cannot build feature of type " + type, e);
        }
        // The group is the current username; exportToDirectory later uses it in the file name.
        featureBehavior.setGroup(app.accessUsername());
        featureBehavior.setFeatureUsage(buildDefaultUsage());
        featureBehavior.setEditable(true);
        featureBehavior.setEncrypted(false);
        // New behaviors start disabled, so the finders ignore them until they are enabled.
        featureBehavior.setEnabled(false);
        featureBehavior.setName(type);
        featureBehavior.setShortDescription("");
        // Every default behavior starts with exactly one effect from buildDefaultEffect().
        featureBehavior.getFeatureEffects().add(buildDefaultEffect());
        return featureBehavior;
    }

    public FeatureBehavior buildDefaultBehavior() {
        return buildDefaultBehavior(DEFAULT_NAME);
    }

    public FeatureUsage buildDefaultUsage() {
        FeatureUsage usage = new FeatureUsage();
        // Takes the first usage name, so the usage list must not be empty.
        // LibraryCommonDataBuilder puts the rules' names there, or "At Will" first when those
        // fail.
        usage.setType(app.accessCommonDataSyncManager().getFeatureLibraryCommonData().getUsageNames().get(0));
        usage.getPrimarySave().getSaveDC().setValueOrExpression(SavingThrowDataHolder.NO_SAVE);
        usage.getSecondarySave().getSaveDC().setValueOrExpression(SavingThrowDataHolder.NO_SAVE);
        try {
            // Any failure to read the rules constant falls back to the literal "instant".
            usage.setDurationMode((String)Rules.getInstance().getFieldValue("Rules.Duration.INSTANT"));
        } catch (Exception e) {
            e.printStackTrace();
            usage.setDurationMode("instant");
        }
        usage.setTemplateDataHolder(null);
        return usage;
    }

    public FeatureEffect buildDefaultEffect() {
        FeatureEffect effect = new FeatureEffect();
        effect.setAction("Effect");
        effect.setActionType("None");
        effect.setStatuses(new HashSet<>());
        effect.getStatuses().add("None");
        effect.setUseSave(FeatureEffectUseSave.None);
        effect.setTrigger(FeatureEffectTrigger.None);
        effect.setDelayType(TriggerDelayType.NONE);
        effect.setApplyImmediately(true);
        effect.setHealing(false);
        effect.setActionValue(new ValueOrExpression(Integer.valueOf(0)));
        return effect;
    }

    public Feature buildFeatureByType(String type) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        // Maps the type to a class name through the common data's class map, then loads that class
        // by name. newInstance() needs an accessible no-argument constructor.
        Class feature = Class.forName(app.accessCommonDataSyncManager().getFeatureLibraryCommonData().getFeatureClasses().get(type));
        return (Feature) feature.newInstance();
    }

    @Override
    public void exportToDirectory(FeatureBehavior behavior, File location) throws UserVisibleException {
        final String regex = "[^a-zA-Z0-9.-]";

        // Every character other than letters, digits, dot and hyphen becomes an underscore: name
        // "Power Attack" with group "dm:1" gives "Power_Attack-dm_1.xml".
        String fn = behavior.getName().replaceAll(regex, "_") + "-" + behavior.getGroup().replaceAll(regex, "_");

        File file = new File(location.getAbsoluteFile() + File.separator + fn + ".xml");
        exportToXML(behavior, file);
    }

    @Override
    public void exportToXML(FeatureBehavior behavior, File location) throws UserVisibleException {
        // Encrypted behaviors are refused unless D20.ALLOW_EXPORT is set. exportToDirectory passes
        // through this check too.
        if(!D20.ALLOW_EXPORT && behavior.isEncrypted()){
            throw new UserVisibleException("Locked Feature may not be exported. \nPlease deselect any features that are locked and try again.");
        }
        super.exportToXML(behavior, location);
    }
}
