/*
 * Tracks one effect while its feature runs. It keeps two separate sets of creature UINs: the
 * creatures the effect targets, and the creatures a trigger picked. It also keeps two per-round
 * flags. Callers add or remove UINs directly or through creatures. resolve turns the UINs back
 * into creatures through the app and drops any UIN the app no longer returns.
 * accessTargets(boolean) picks between the two sets, and equality rests on the effect and the
 * initial targets only.
 */
package com.ralvavia.temp_extraction.plugin.feature.model;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Runtime state of one effect of a feature in use: the creatures it targets (by UIN), the
 * creatures a trigger picked for the current run, and whether it ran this round.
 */
public class FeatureEffectInProgress implements Serializable {
    private static final long serialVersionUID = -1945236400283946102L;

    private FeatureBehaviorInProgress featureBehaviorInProgress;
    private FeatureEffect effect;
    /**
     * Insertion-ordered, so resolved creature lists come back in the order targets were added; a
     * repeated UIN is ignored by the set.
     */
    private Set<Long> targetList = new LinkedHashSet<>();
    private Set<Long> triggeredTargetList = new LinkedHashSet<>();
    private boolean ignoreOnCurrentRound;
    private boolean executedOnThisRound;

    public FeatureEffectInProgress(FeatureBehaviorInProgress featureBehaviorInProgress, FeatureEffect effect) {
        this.featureBehaviorInProgress = featureBehaviorInProgress;
        this.effect = effect;
    }

    public FeatureBehaviorInProgress getFeatureBehaviorInProgress() {
        return featureBehaviorInProgress;
    }

    public void setFeatureBehaviorInProgress(FeatureBehaviorInProgress featureBehaviorInProgress) {
        this.featureBehaviorInProgress = featureBehaviorInProgress;
    }

    public FeatureEffect getEffect() {
        return effect;
    }

    public void setEffect(FeatureEffect effect) {
        this.effect = effect;
    }

    /**
     * Returns the live set, so changes made through it alter this object's equality and hash.
     */
    public Set<Long> getTargetList() {
        return targetList;
    }

    /**
     * Copies the collection, so later changes to the argument do not reach this object; a null
     * argument throws from the LinkedHashSet constructor.
     */
    public void setTargetList(Collection<Long> targets) {
        this.targetList = new LinkedHashSet<>(targets);
    }

    public Set<Long> getTriggeredTargetList() {
        return triggeredTargetList;
    }

    public void setTriggeredTargetList(Collection<Long> triggeredTargets) {
        this.triggeredTargetList = new LinkedHashSet<>(triggeredTargets);
    }

    /**
     * The UINs of the initial targets, or of the triggered ones.
     */
    public Set<Long> accessTargets(boolean initial) {
        return initial ? targetList : triggeredTargetList;
    }

    /**
     * Same set choice as the overload above, resolved to creatures; for example initial false with
     * triggered UINs {7, 9}, where 9 has left the game, gives a one-element list.
     */
    public List<AbstractCreatureInPlay> accessTargets(boolean initial, AbstractApp app) {
        return resolve(accessTargets(initial), app);
    }

    public boolean isIgnoreOnCurrentRound() {
        return ignoreOnCurrentRound;
    }

    public void setIgnoreOnCurrentRound(boolean ignoreOnCurrentRound) {
        this.ignoreOnCurrentRound = ignoreOnCurrentRound;
    }

    public boolean isExecutedOnThisRound() {
        return executedOnThisRound;
    }

    public void setExecutedOnThisRound(boolean executedOnThisRound) {
        this.executedOnThisRound = executedOnThisRound;
    }

    public boolean hasTargets() {
        return targetList != null && !targetList.isEmpty();
    }

    public boolean hasTriggeredTargets() {
        return triggeredTargetList != null && !triggeredTargetList.isEmpty();
    }

    /**
     * Adds the creatures to the targets; a creature already targeted is not added twice.
     */
    public void assignTargets(Collection<AbstractCreatureInPlay> targets) {
        // Null entries are skipped rather than failing, but a null collection itself throws.
        for (AbstractCreatureInPlay target : targets) {
            if (target != null) {
                addUnique(targetList, target.getUIN());
            }
        }
    }

    public void assignTargetsUINS(Collection<Long> targets) {
        for (Long target : targets) {
            if (target != null) {
                addUnique(targetList, target);
            }
        }
    }

    /**
     * Adds the creatures to the triggered targets; null clears them, as after a trigger fired.
     */
    public void assignTriggeredTargets(Collection<AbstractCreatureInPlay> targets) {
        // Clearing in place keeps the same set instance, so a reference obtained earlier from
        // getTriggeredTargetList sees it emptied.
        if (targets == null) {
            triggeredTargetList.clear();
            return;
        }
        for (AbstractCreatureInPlay target : targets) {
            if (target != null) {
                addUnique(triggeredTargetList, target.getUIN());
            }
        }
    }

    public void addTarget(AbstractCreatureInPlay target) {
        if (target != null) {
            addUnique(targetList, target.getUIN());
        }
    }

    public void addTarget(long uin) {
        addUnique(targetList, uin);
    }

    public void addTriggeredTarget(long uin) {
        addUnique(triggeredTargetList, uin);
    }

    /**
     * Returns true only when the UIN was present.
     */
    public boolean removeTriggeredTarget(long uin) {
        return triggeredTargetList.remove(Long.valueOf(uin));
    }

    public boolean containsTarget(AbstractCreatureInPlay target) {
        return target != null && targetList.contains(target.getUIN());
    }

    public boolean removeTarget(AbstractCreatureInPlay target) {
        return target != null && targetList.remove(Long.valueOf(target.getUIN()));
    }

    public boolean removeTarget(long uin) {
        return targetList.remove(Long.valueOf(uin));
    }

    /**
     * The targeted creatures still in the game; creatures that left are skipped.
     */
    public List<AbstractCreatureInPlay> accessTargets(AbstractApp app) {
        return resolve(targetList, app);
    }

    public List<AbstractCreatureInPlay> accessTriggeredTargets(AbstractApp app) {
        return resolve(triggeredTargetList, app);
    }

    /**
     * Builds a new list on each call, so callers may change it freely; a null set or app gives an
     * empty list rather than an exception.
     */
    private static List<AbstractCreatureInPlay> resolve(Collection<Long> uins, AbstractApp app) {
        List<AbstractCreatureInPlay> creatures = new ArrayList<>();
        if (uins == null || app == null) {
            return creatures;
        }
        for (Long uin : uins) {
            AbstractCreatureInPlay creature = app.accessCreature(uin);
            if (creature != null) {
                creatures.add(creature);
            }
        }
        return creatures;
    }

    /**
     * The long is boxed and Set.add leaves the set unchanged if it is already present, which is
     * what keeps each UIN once.
     */
    private static void addUnique(Set<Long> set, long uin) {
        set.add(uin);
    }

    /**
     * The owning feature is left out, as it compares its effects in turn.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeatureEffectInProgress)) return false;
        FeatureEffectInProgress that = (FeatureEffectInProgress) o;
        // Triggered targets and the round flags are left out, so they can change without affecting
        // equality.
        return Objects.equals(effect, that.effect) && Objects.equals(targetList, that.targetList);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects hash alike; adding a target
        // while this object is a key in a hash-based collection changes its hash.
        return Objects.hash(effect, targetList);
    }
}
