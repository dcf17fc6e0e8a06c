/*
 * Holds the live state of one use of a feature behavior: the caster, names, the per-effect
 * in-progress wrappers, per-creature impact data, map templates and creatures waiting on triggers.
 * The constructor wraps each effect of the behavior in a FeatureEffectInProgress and numbers the
 * effects from a shared counter. Target assignment and trigger queries then run across those
 * wrappers and merge their results into sets or lists. Initial targets seed the impact data map
 * and reach only effects marked to apply immediately; later targets reach effects whose trigger
 * matches. Display helpers build description and saving-throw text from the behavior, and
 * remaining rounds come from the DM game's applied-effects list, matched by id.
 */
package com.ralvavia.temp_extraction.plugin.feature.model;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.ChildFeatureData;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;
import com.calsatro.d20.dm.DM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.stream.Collectors;

public class FeatureBehaviorInProgress implements Serializable {

    private static final long serialVersionUID = 1140414531259031427L;
    /**
     * Read by getBehavior and the description and save helpers; compared in equals and hashCode.
     */
    public FeatureBehavior behavior;
    /**
     * A random UUID per instance, replaceable through setId; getAppliedFeatureBehavior finds this
     * instance's applied record by matching it without regard to case.
     */
    private String id;
    private ChildFeatureData childFeatureData;
    private String parentTriggerId;


    /**
     * Also returned by getActorUIN, so caster and actor are always the same creature.
     */
    private long casterUIN;

    private String name;

    /**
     * Starts equal to name but can be changed on its own through setDisplayName.
     */
    private String displayName;

    @Deprecated
    private String actionWord;


    private Pool sourcePool;


    /**
     * Used by getRoundsRemaining only when no applied record exists for this id.
     */
    private Integer calculatedDuration;


    /**
     * Keyed by creature UIN; initImpactDataFromUINS keeps the first entry made for a UIN and never
     * replaces it.
     */
    private Map<Long, CreaturesFeatureImpactData> impactDataMap;

    private List<FeatureEffectInProgress> effectInProgresses;

    /**
     * Left null unless the behavior's usage is a template, so addTemplate and removeTemplate need
     * such a behavior or an earlier setTemplates call.
     */
    private List<MapTemplate> templates;

    private String owner;

    /**
     * Starts at 0 and is pre-incremented, so the first processing id handed out is 1.
     */
    private int effectProcessingIdCouner = 0;

    private boolean equipped;

    private boolean overrideMinimumDamage = false;

    private boolean overwriteOrigin = false;
    /**
     * Creature UINs, created on the first assignTemplateTriggerTargets call.
     */
    private List<Long> templateTriggerTargets;
    private boolean useActionWordLog = true;
    /**
     * The instance-level trigger, separate from each effect's own trigger, which the routing
     * methods use instead.
     */
    private FeatureEffectTrigger trigger;

    /**
     * The caster is unboxed into a long field, so a null caster throws a NullPointerException
     * here.
     */
    public FeatureBehaviorInProgress(Long caster, String name, final FeatureBehavior behavior, String owner) {
        this.id = UUID.randomUUID().toString();
        this.casterUIN = caster;
        this.name = name;
        this.displayName = name;
        this.behavior = behavior;
        this.owner = owner;
        this.impactDataMap = new HashMap<>();
        if (behavior.getFeatureUsage().isTemplate()) {
            this.templates = new ArrayList<>();
        }
        // the parent starts with no trigger by default
        this.trigger = FeatureEffectTrigger.None;
        this.effectInProgresses = new ArrayList<>();

        // Effects get processing ids in list order: with three effects they are numbered 1, 2 and
        // 3, and the counter is left at 3.
        for (int i = 0; i < behavior.getFeatureEffects().size(); i++) {
            FeatureEffect effect = behavior.getFeatureEffects().get(i);
            effect.setProcessingId(generatrProcessingid());
            final FeatureEffectInProgress effectInProgress = new FeatureEffectInProgress(this, effect);
            // Effects triggered on cancel are marked to be ignored for the current round; all
            // other effects start unmarked.
            if (effect.getTrigger().equals(FeatureEffectTrigger.OnCancel)) {
                effectInProgress.setIgnoreOnCurrentRound(true);
            }
            this.effectInProgresses.add(effectInProgress);
        }
    }

    /**
     * Older form naming the action word; the word in use comes from the behavior's usage.
     */
    public FeatureBehaviorInProgress(Long caster, String name, String actionWord, final FeatureBehavior behavior, String owner) {
        this(caster, name, behavior, owner);
        setActionWord(actionWord);
    }

    public FeatureEffectTrigger getTrigger() {
        return trigger;
    }

    public void setTrigger(FeatureEffectTrigger trigger) {
        this.trigger = trigger;
    }

    public long getCasterUIN() {
        return this.casterUIN;
    }

    /**
     * The acting creature is the caster.
     */
    public long getActorUIN() {
        return this.casterUIN;
    }

    /**
     * All current targets of all effects, as one target selection.
     */
    public Target_MultipleCreatureInPlay getTargets() {
        List<AbstractCreatureInPlay> targets = new ArrayList<>();
        AbstractApp app = Rules.getInstance().getAbstractApp();
        if (app != null) {
            for (Long uin : accessTargetsUINS()) {
                AbstractCreatureInPlay creature = app.accessCreature(uin);
                if (creature != null) {
                    targets.add(creature);
                }
            }
        }
        return new Target_MultipleCreatureInPlay(targets);
    }

    /**
     * Creatures that entered, stayed in or left one of the feature's map templates and wait for
     * the triggered effects.
     */
    public void assignTemplateTriggerTargets(List<AbstractCreatureInPlay> targets) {
        if (templateTriggerTargets == null) {
            templateTriggerTargets = new ArrayList<>();
        }
        for (AbstractCreatureInPlay target : targets) {
            if (target != null && !templateTriggerTargets.contains(target.getUIN())) {
                templateTriggerTargets.add(target.getUIN());
            }
        }
    }

    /**
     * Stores the given list itself; later assignTemplateTriggerTargets calls add to that same
     * list.
     */
    public void setTemplateTriggerTargets(List<Long> templateTriggerTargets) {
        this.templateTriggerTargets = templateTriggerTargets;
    }

    /**
     * Resolves the stored UINs through the given app and drops those it cannot find; if none were
     * ever assigned, the array is empty.
     */
    public AbstractCreatureInPlay[] accessTemplateTriggerTargets(AbstractApp app) {
        List<AbstractCreatureInPlay> targets = new ArrayList<>();
        if (templateTriggerTargets != null) {
            for (Long uin : templateTriggerTargets) {
                AbstractCreatureInPlay creature = app.accessCreature(uin);
                if (creature != null) {
                    targets.add(creature);
                }
            }
        }
        return targets.toArray(new AbstractCreatureInPlay[0]);
    }

    public void setCasterUIN(long casterUIN) {
        this.casterUIN = casterUIN;
    }

    public ChildFeatureData getChildFeatureData() {
        return childFeatureData;
    }

    public void setChildFeatureData(ChildFeatureData childFeatureData) {
        this.childFeatureData = childFeatureData;
    }

    public void addTemplate(MapTemplate template) {
        this.templates.add(template);
    }

    public boolean removeTemplate(MapTemplate template) {
        // Returns true only if the template was in the list.
        return this.templates.remove(template);

    }

    public boolean isOverwriteOrigin() {
        return overwriteOrigin;
    }

    public void setOverwriteOrigin(boolean overwriteOrigin) {
        this.overwriteOrigin = overwriteOrigin;
    }

    /**
     * Each call advances the shared counter, so after construction with two effects the next call
     * returns 3.
     */
    public int generatrProcessingid() {
        return ++effectProcessingIdCouner;
    }

    public boolean isEquipped() {
        return equipped;
    }

    public void setEquipped(boolean equipped) {
        this.equipped = equipped;
    }

    public String getParentTriggerId() {
        return parentTriggerId;
    }

    public void setParentTriggerId(String parentTriggerId) {
        this.parentTriggerId = parentTriggerId;
    }

    public Pool getSourcePool() {
        return sourcePool;
    }

    public void setSourcePool(Pool sourcePool) {
        this.sourcePool = sourcePool;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Always read from the behavior's usage, so a word passed to the older constructor has no
     * effect on the result.
     */
    public String getActionWord() {
        return this.behavior.getFeatureUsage().getActionWord();
    }

    @Deprecated
    public void setActionWord(String value) {
        // no-op
    }


    public String getOwner() {
        return owner;
    }

    public void setOwner(String _owner) {
        this.owner = _owner;
    }


    /**
     * A null or empty collection changes nothing; null elements are filtered out first.
     */
    public void assignTargets(final Collection<AbstractCreatureInPlay> targets) {
        if (null != targets && !targets.isEmpty()) {

            // Example: targets [A, null, B] become [A, B]; impact data is made for A and B, and
            // each immediate effect receives [A, B].
            Collection<AbstractCreatureInPlay> cleantargets = new ArrayList<>();
            targets.stream().filter(value -> value != null).forEach(v-> cleantargets.add(v));

            // Impact data is created before any effect gets its targets; effects not marked to
            // apply immediately get nothing here and wait for assignTriggeredTargets.
            initImpactData(cleantargets);
            for (FeatureEffectInProgress effectInProgress : effectInProgresses) {
                if (effectInProgress.getEffect().isApplyImmediately()) {
                    effectInProgress.assignTargets(cleantargets);
                }
            }
        }
    }

    /**
     * Same flow as assignTargets but for UINs, with no filtering of null elements.
     */
    public void assignTargetsUINS(final Collection<Long> targets) {
        if (!(null != targets && !targets.isEmpty())) {
            return;
        }
        initImpactDataFromUINS(targets);
        for (FeatureEffectInProgress effectInProgress : effectInProgresses) {
            if (effectInProgress.getEffect().isApplyImmediately()) {
                effectInProgress.assignTargetsUINS(targets);
            }
        }
    }

    private void initImpactData(Collection<AbstractCreatureInPlay> targets) {
        initImpactDataFromUINS(targets.stream().mapToLong(target -> target.getUIN()).boxed().collect(Collectors.toList()));
    }

    /**
     * A new impact data object is built for every UIN but stored only when the UIN has no entry
     * yet, so a repeated UIN keeps its existing data.
     */
    private void initImpactDataFromUINS(Collection<Long> targets) {
        for (Long target : targets) {
            CreaturesFeatureImpactData impactData = new CreaturesFeatureImpactData(this);
            impactData.setUIN(target);
            if (!getImpactDataMap().containsKey(target)) {
                getImpactDataMap().put(target, impactData);
            }
        }

    }

    public Map<Long, CreaturesFeatureImpactData> getImpactDataMap() {
        return impactDataMap;
    }

    public void setImpactDataMap(Map<Long, CreaturesFeatureImpactData> impactDataMap) {
        this.impactDataMap = impactDataMap;
    }

    /**
     * True selects the initial targets, false the triggered targets.
     */
    public Set<AbstractCreatureInPlay> accessTargets(boolean InitialTargets, AbstractApp abstractApp) {
        return InitialTargets ? accessTargets(abstractApp) : accessTriggeredTargets(abstractApp);
    }

    public boolean hasTargets() {
        return hasTargets(true);
    }

    /**
     * True as soon as any one effect has targets of the requested kind.
     */
    public boolean hasTargets(boolean InitialTargets) {
        if (InitialTargets) {
            return effectInProgresses.stream().anyMatch(FeatureEffectInProgress::hasTargets);
        } else {
            return effectInProgresses.stream().anyMatch(FeatureEffectInProgress::hasTriggeredTargets);
        }
    }

    /**
     * The set merges the effects' targets, so a creature targeted by several effects appears once.
     */
    public Set<AbstractCreatureInPlay> accessTargets(AbstractApp abstractApp) {
        Set<AbstractCreatureInPlay> allTargets = new HashSet<>();
        for (FeatureEffectInProgress featureEffectInProgress : effectInProgresses) {

            if (featureEffectInProgress.accessTargets(abstractApp) != null) {
                allTargets.addAll(featureEffectInProgress.accessTargets(abstractApp));
            }
        }
        return allTargets;
    }

    /**
     * Merged through a HashSet, so each UIN appears once and the list order is not defined.
     */
    public List<Long> accessTargetsUINS() {
        Set<Long> allTargets = new HashSet<>();
        for (FeatureEffectInProgress featureEffectInProgress : effectInProgresses) {
            if (featureEffectInProgress.getTargetList() != null && !featureEffectInProgress.getTargetList().isEmpty()) {
                allTargets.addAll(featureEffectInProgress.getTargetList());
            }
        }
        return new ArrayList<>(allTargets);
    }

    public List<Long> accessTriggeredTargetsUINS() {
        Set<Long> allTargets = new HashSet<>();
        for (FeatureEffectInProgress featureEffectInProgress : effectInProgresses) {
            if (featureEffectInProgress.getTriggeredTargetList() != null && !featureEffectInProgress.getTriggeredTargetList().isEmpty()) {
                allTargets.addAll(featureEffectInProgress.getTriggeredTargetList());
            }
        }
        return new ArrayList<>(allTargets);
    }

    /**
     * Only effects with a non-empty triggered list add creatures; duplicates across effects are
     * merged.
     */
    public Set<AbstractCreatureInPlay> accessTriggeredTargets(AbstractApp abstractApp) {
        Set<AbstractCreatureInPlay> triggeredTargets = new HashSet<>();
        for (FeatureEffectInProgress featureEffectInProgress : effectInProgresses) {
            if (featureEffectInProgress.getTriggeredTargetList() != null && !featureEffectInProgress.getTriggeredTargetList().isEmpty()) {
                triggeredTargets.addAll(featureEffectInProgress.accessTriggeredTargets(abstractApp));
            }
        }
        return triggeredTargets;
    }

    /**
     * Empties each effect's target list in place; the impact data map and template trigger targets
     * stay as they are.
     */
    public void clearTargets() {
        for (FeatureEffectInProgress featureEffectInProgress : effectInProgresses) {
            if (featureEffectInProgress.getTargetList() != null && !featureEffectInProgress.getTargetList().isEmpty()) {
                featureEffectInProgress.getTargetList().clear();
            }
        }
    }

    public void clearTriggeredTargets() {
        for (FeatureEffectInProgress featureEffectInProgress : effectInProgresses) {
            if (featureEffectInProgress.getTriggeredTargetList() != null && !featureEffectInProgress.getTriggeredTargetList().isEmpty()) {
                featureEffectInProgress.getTriggeredTargetList().clear();
            }
        }
    }

    /**
     * A null trigger sends the creatures to every effect; otherwise only effects whose own trigger
     * equals it receive them.
     */
    public void assignTriggeredTargets(List<AbstractCreatureInPlay> targets, FeatureEffectTrigger trigger) {
        for (FeatureEffectInProgress featureEffectInProgress : effectInProgresses) {
            if (trigger == null || featureEffectInProgress.getEffect().getTrigger().equals(trigger)) {
                featureEffectInProgress.assignTriggeredTargets(targets);
            }
        }
    }

    public Integer getCalculatedDuration() {
        return this.calculatedDuration;
    }

    public void setCalculatedDuration(Integer calculatedDuration) {
        this.calculatedDuration = calculatedDuration;
    }

    /**
     * Keeps the effects' order; the list is empty when no effect has that trigger.
     */
    public List<FeatureEffectInProgress> getTriggeringEffects(FeatureEffectTrigger trigger) {
        List<FeatureEffectInProgress> result = new ArrayList<>();

        for (FeatureEffectInProgress effectInProgress : effectInProgresses) {
            if (effectInProgress.getEffect().getTrigger().equals(trigger)) {
                result.add(effectInProgress);
            }
        }

        return result;
    }

    public boolean hasTrigger(FeatureEffectTrigger trigger) {
        for (FeatureEffectInProgress effectInProgress : effectInProgresses) {
            if (effectInProgress.getEffect().getTrigger().equals(trigger)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trigger and delay type must both match on the same effect.
     */
    public boolean hasDelayedTrigger(FeatureEffectTrigger trigger, TriggerDelayType delayType) {
        for (FeatureEffectInProgress effectInProgress : effectInProgresses) {
            if (effectInProgress.getEffect().getTrigger().equals(trigger) && effectInProgress.getEffect().getDelayType().equals(delayType)) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A short description on the behavior wins outright; otherwise the attacks description is
     * followed by the effect descriptions joined with "; ", cleaned, and ended with a space.
     */
    public String getEffectDescription(boolean showDelta) {

        if (behavior.getShortDescription() != null) {
            return behavior.getShortDescription();
        }
        String decr = "";
        decr += getBehavior().getAttacksDescription();
        String dmg = "";
        // Pushed in effect order; processPublicExpression reverses the stack twice, so the order
        // comes back unchanged.
        Stack<String> descriptors = new Stack<>();
        boolean first = true;
        for (Iterator it = getEffectInProgresses().iterator(); it.hasNext(); ) {
            if (first) {
                descriptors.push(((FeatureEffectInProgress) it.next()).getEffect().getFullDescription(showDelta));
                first = false;
            } else {
                descriptors.push("; " + ((FeatureEffectInProgress) it.next()).getEffect().getFullDescription(showDelta));
            }
        }

        decr += processPublicExpression(descriptors);
        decr += " ";
        return decr;
    }


    /**
     * Parser to convert internal formulation to nice displayer string
     */
    private String processPublicExpression(Stack<String> publicExpression) {
        // Popping into a second stack reverses the order, and popping that stack restores the
        // original push order for the concatenation.
        Stack<String> elements = new Stack<String>();
        while (!publicExpression.empty()) {
            elements.push(publicExpression.pop());
        }
        String retv = "";
        while (!elements.isEmpty()) {
            retv += elements.pop();
        }
        // Removes zero-dice terms with a sign in front or at the start: "1d6+0d4" becomes "1d6",
        // while "+10d6" is left alone because the sign must sit directly before the 0.
        if (retv.toLowerCase().contains("0d")) {
            String regex = "((?:[+-])0(?:[dD])\\d*)|^0(?:[dD])\\d*";
            retv = retv.replaceAll(regex, "");
        }
        // Example: "(1d6)(2)" becomes "(1d6+2)", then "1d6+2)", then "1d6+2 ", and since a plus
        // remains the result is "(1d6+2 )".
        retv = retv.replaceAll("dice", "");
        retv = retv.replaceAll("\\)\\(", "+");
        retv = retv.replaceAll("\\(", "");
        retv = retv.replaceAll("\\)", " ");
        // A plus followed by whitespace, left once parentheses become spaces, collapses to a
        // single space.
        retv = retv.replaceAll("\\+\\s+", " ");
        if (retv.contains("+"))
            retv = "(" + retv + ")";
        return retv;
    }

    public FeatureBehavior getBehavior() {
        return behavior;
    }

    public void setBehavior(FeatureBehavior behavior) {
        this.behavior = behavior;
    }

    public List<FeatureEffectInProgress> getEffectInProgresses() {
        return effectInProgresses;
    }

    public void setEffectInProgresses(List<FeatureEffectInProgress> effectInProgresses) {
        this.effectInProgresses = effectInProgresses;
    }

    /**
     * Returns the first effect's definition, so the list must have at least one effect or List.get
     * throws.
     */
    public FeatureEffect getEffectInProgress() {
        return effectInProgresses.get(0).getEffect();
    }

    /**
     * Casts the running app to DM, so this works only where the app is one; returns null when no
     * applied record has this id.
     */
    public AppliedFeatureBehavior getAppliedFeatureBehavior() {
        List<AppliedFeatureBehavior> appliedFeatureBehaviorList = ((DM) Rules.getInstance().getAbstractApp()).accessGameNative().accessAppliedFeatureEffects();
        for (AppliedFeatureBehavior e : appliedFeatureBehaviorList) {
            if (e.getFeatureBehaviorInProgress().getId().equalsIgnoreCase(getId())) {
                return e;
            }
        }
        return null;
    }

    /**
     * The applied record's rounds take precedence; otherwise the calculated duration is used.
     */
    public int getRoundsRemaining() {
        if (getAppliedFeatureBehavior() != null) {
            return getAppliedFeatureBehavior().getRoundsRemaining();
        }
        return getCalculatedDuration();

    }

    public boolean isOverrideMinimumDamage() {
        return overrideMinimumDamage;
    }

    public void setOverrideMinimumDamage(boolean overrideMinimumDamage) {
        this.overrideMinimumDamage = overrideMinimumDamage;
    }

    public List<MapTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<MapTemplate> templates) {
        this.templates = templates;
    }

    /**
     * Save names come from the rules field; any exception falls back to three built-in names
     * indexed by save type.
     */
    public String getSaves() {
        String[] saves;
        try {
            saves = (String[]) Rules.getInstance().getFieldValue("Rules.Save.NAMES");
        } catch (Exception e) {
            saves = new String[]{"Fort", "Ref", "Will"};
        }
        // Set to 1, 2 or 3 only when a branch below runs; with no saving throw the result is an
        // empty string.
        int useSave = 0;
        StringBuffer sbuf = new StringBuffer();
        int pdc = 0;
        int sdc = 0;
        // With both saves the two parts are joined by " & "; a DC of -1 gives "Save vs" text with
        // no number.
        if (getBehavior().getFeatureUsage().getPrimarySave().hasSavingThrow() && getBehavior().getFeatureUsage().getSecondarySave().hasSavingThrow()) {
            useSave = 3;
            pdc = getBehavior().getFeatureUsage().getPrimarySave().getSaveDC().getValue();
            sdc = getBehavior().getFeatureUsage().getSecondarySave().getSaveDC().getValue();
            if (pdc == -1) {
                sbuf.append("Save vs " + saves[getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + " [" + getBehavior().getFeatureUsage().getPrimarySave().getSaveResult() + "] & ");
            } else {
                sbuf.append("DC " + pdc + " vs " + saves[getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + " [" + getBehavior().getFeatureUsage().getPrimarySave().getSaveResult() + "] & ");
            }
            if (sdc == -1) {
                sbuf.append("Save vs " + saves[getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + " [" + getBehavior().getFeatureUsage().getSecondarySave().getSaveResult() + "]");
            } else {
                sbuf.append("DC " + sdc + " vs " + saves[getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + " [" + getBehavior().getFeatureUsage().getSecondarySave().getSaveResult() + "]");
            }
        } else if (getBehavior().getFeatureUsage().getPrimarySave().hasSavingThrow()) {
            // Example: primary DC 15, save type 1 with the built-in names gives "DC15 vs Ref
            // [result]".
            useSave = 1;
            pdc = getBehavior().getFeatureUsage().getPrimarySave().getSaveDC().getValue();
            if (pdc == -1) {
                sbuf.append("Save vs " + saves[getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + " [" + getBehavior().getFeatureUsage().getPrimarySave().getSaveResult() + "]");
            } else {
                sbuf.append("DC" + pdc + " vs " + saves[getBehavior().getFeatureUsage().getPrimarySave().getSaveType()] + " [" + getBehavior().getFeatureUsage().getPrimarySave().getSaveResult() + "]");
            }
        } else if (getBehavior().getFeatureUsage().getSecondarySave().hasSavingThrow()) {
            useSave = 2;
            sdc = getBehavior().getFeatureUsage().getSecondarySave().getSaveDC().getValue();
            if (sdc == -1) {
                sbuf.append("Save vs " + saves[getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + " [" + getBehavior().getFeatureUsage().getSecondarySave().getSaveResult() + "]");
            } else {
                sbuf.append("DC" + sdc + " vs " + saves[getBehavior().getFeatureUsage().getSecondarySave().getSaveType()] + " [" + getBehavior().getFeatureUsage().getSecondarySave().getSaveResult() + "]");
            }
        }
        if (useSave > 0) {
            return sbuf.toString();
        }
        return "";
    }


    /**
     * Compares the flags, caster, behavior, id, parent trigger id, names, source pool, effect list
     * and owner; the trigger, templates, impact data, duration and child data are not compared. id
     * and name must be non-null or this throws.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        FeatureBehaviorInProgress that = (FeatureBehaviorInProgress) o;

        if (equipped != that.equipped)
            return false;
        if (overrideMinimumDamage != that.overrideMinimumDamage)
            return false;
        if (overwriteOrigin != that.overwriteOrigin)
            return false;
        if (casterUIN != that.casterUIN)
            return false;
        if (behavior != null ? !behavior.equals(that.behavior) : that.behavior != null)
            return false;
        if (!id.equals(that.id))
            return false;
        if (parentTriggerId != null ? !parentTriggerId.equals(that.parentTriggerId) : that.parentTriggerId != null)
            return false;
        if (!name.equals(that.name))
            return false;
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
            return false;
        if (sourcePool != null ? !sourcePool.equals(that.sourcePool) : that.sourcePool != null)
            return false;
        if (effectInProgresses != null ? !effectInProgresses.equals(that.effectInProgresses) : that.effectInProgresses != null)
            return false;
        return owner != null ? owner.equals(that.owner) : that.owner == null;
    }

    /**
     * Combines the same fields that equals compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        int result = behavior != null ? behavior.hashCode() : 0;
        result = 31 * result + id.hashCode();
        result = 31 * result + Long.valueOf(casterUIN).hashCode();
        result = 31 * result + (parentTriggerId != null ? parentTriggerId.hashCode() : 0);
        result = 31 * result + name.hashCode();
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (sourcePool != null ? sourcePool.hashCode() : 0);
        result = 31 * result + (effectInProgresses != null ? effectInProgresses.hashCode() : 0);
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        result = 31 * result + (equipped ? 1 : 0);
        result = 31 * result + (overrideMinimumDamage ? 1 : 0);
        result = 31 * result + (overwriteOrigin ? 1 : 0);
        return result;
    }
}
