/*
 * Holds one effect of a feature: what it changes, whether it heals, how large it is, and when it
 * fires, is delayed or is cancelled. The effect also stores results worked out for one use: a
 * calculated value, a processed expression for display, a final value after saves, and the dice
 * and rolls for both the effect and its attack. clearCalculations resets the calculated values so
 * the same effect can be worked out again. getFullDescription builds a readable summary,
 * preferring shown expressions over raw values. equals and hashCode leave out the calculated
 * values, expressions, dice, rolls and per-use flags such as resolved, so two effects set up alike
 * but rolled differently compare equal.
 */
package com.ralvavia.temp_extraction.plugin.feature.model;

import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerCancelCondition;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeaturesToRunData;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.SpecialAbilitiesSettings;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class FeatureEffect implements Serializable {
    /**
     * Changing this value makes effects serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 5787111240669662630L;
    private int processingId;
    private EffectMultiplyingSettings effectMultiplyingSettings;
    private String action;
    private String actionType;
    private String log;
    private String description;
    private Script script;
    /**
     * The constructor seeds this set with "None", which marks "no status"; getFullDescription
     * hides the statuses whenever "None" is still present, so {"None", "Stunned"} is not shown.
     */
    private Set<String> statuses = new HashSet<>();
    private boolean rollEachTime;
    private ValueOrExpression actionValue;
    /**
     * Cleared by clearCalculations; in the description it comes after publicExpression but before
     * the calculated value.
     */
    private String processedExpression;
    /**
     * Takes precedence over every other amount in getFullDescription and is not reset by
     * clearCalculations.
     */
    private String publicExpression;
    private boolean healing;
    private boolean applyOnSavePassed;
    private boolean applyImmediately;
    private boolean cancelForTargetIfSaved;
    private boolean ignore = false;
    /**
     * While this stays "Inert" and description is null, getFullDescription returns just "Inert".
     */
    private String modifyGroup = "Inert";
    /**
     * "None" here and in modifyType means the part is left out of the description.
     */
    private String modifyTarget = "None";
    private String modifyType = "None";
    private FeatureEffectTrigger trigger = FeatureEffectTrigger.None;
    private FeatureEffectUseSave useSave;
    private TriggerDelayType delayType = TriggerDelayType.NONE;
    private TriggerCancelCondition cancelCondition = TriggerCancelCondition.None;
    private boolean resolved = false;
    private boolean targetCaster = false;
    private boolean excludeCaster = false;
    /**
     * Null means no calculation has been made yet; getFullDescription then falls back to
     * actionValue.
     */
    private Integer calculatedActionValue;
    private boolean isTotalRecalculationRequired;
    private FeaturesToRunData featuresToRun;
    private SpecialAbilitiesSettings specialAbilities;
    /**
     * Null until a handler sets it; getFinalActionValue then falls back to calculatedActionValue.
     */
    private Integer finalActionValue;
    private Dice dice;
    private Dice.RollResult rollResults;
    private Dice attackDice;
    private Dice.RollResult attackRollResults;

    /**
     * Seeds the "None" status marker so a new effect shows no statuses.
     */
    public FeatureEffect() {
        statuses.add("None");
    }

    public FeaturesToRunData getFeaturesToRun() {
        return featuresToRun;
    }

    public void setFeaturesToRun(FeaturesToRunData featuresToRun) {
        this.featuresToRun = featuresToRun;
    }

    public TriggerDelayType getDelayType() {
        return delayType;
    }

    public void setDelayType(TriggerDelayType delayType) {
        this.delayType = delayType;
    }

    /**
     * Any delay type other than NONE counts as a delay; the field defaults to NONE.
     */
    public boolean hasDelay() {
        return !delayType.equals(TriggerDelayType.NONE);
    }

    public boolean isCancelForTargetIfSaved() {
        return cancelForTargetIfSaved;
    }

    public void setCancelForTargetIfSaved(boolean cancelForTargetIfSaved) {
        this.cancelForTargetIfSaved = cancelForTargetIfSaved;
    }

    public boolean isExcludeCaster() {
        return excludeCaster;
    }

    public void setExcludeCaster(boolean excludeCaster) {
        this.excludeCaster = excludeCaster;
    }

    public boolean isTargetCaster() {
        return targetCaster;
    }

    public void setTargetCaster(boolean targetCaster) {
        this.targetCaster = targetCaster;
    }

    public int getProcessingId() {
        return processingId;
    }

    public void setProcessingId(int processingId) {
        this.processingId = processingId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public Boolean getIgnore() {
        return ignore;
    }

    /**
     * The argument is unboxed into a primitive field, so it must not be null.
     */
    public void setIgnore(Boolean ignore) {
        this.ignore = ignore;
    }

    public String getProcessedExpression() {
        return processedExpression;
    }

    public void setProcessedExpression(String processedExpression) {
        this.processedExpression = processedExpression;
    }

    public String getPublicExpression() {
        return publicExpression;
    }

    public void setPublicExpression(String publicExpression) {
        this.publicExpression = publicExpression;
    }

    public boolean isTotalRecalculationRequired() {
        return isTotalRecalculationRequired;
    }

    public void setTotalRecalculationRequired(boolean isChangedOnDecision) {
        this.isTotalRecalculationRequired = isChangedOnDecision;
    }

    public String getModifyGroup() {
        return modifyGroup;
    }

    public void setModifyGroup(String modifyGroup) {
        this.modifyGroup = modifyGroup;
    }

    public TriggerCancelCondition getCancelCondition() {
        return cancelCondition;
    }

    public void setCancelCondition(TriggerCancelCondition cancelCondition) {
        this.cancelCondition = cancelCondition;
    }

    /**
     * Example: description null, modifyGroup "Damage", actionType "Fire", statuses {"None"}, not
     * healing, publicExpression "2d6+3", modifyTarget "HP", modifyType "None", no trigger or delay
     * gives "Fire -<2d6+3> HP".
     */
    public String getFullDescription(boolean showDelta) {
        // A set description replaces the whole generated text.
        if (description != null) {
            return description;
        }
        if (getModifyGroup().equals("Inert"))
            return getModifyGroup();

        StringBuilder builder = new StringBuilder();

        // actionType is compared directly, so it must be set whenever modifyGroup is not "Inert".
        if (!actionType.equals("None")) {
            builder.append(actionType + " ");
        }

        if (!statuses.contains("None")) {
            builder.append(statuses.toString() + "; ");
        }

        // The sign is always written, even when no amount follows.
        builder.append(isHealing() ? "+" : "-");
        String dmg = "";

        // The amount is written only when there is an expression or value to show;
        // otherwise only the sign is appended.
        if (actionValue != null || (showDelta && calculatedActionValue != null) || (publicExpression != null && !publicExpression.isEmpty()) || (processedExpression != null && !processedExpression.isEmpty())) {
            if (publicExpression != null && !publicExpression.isEmpty()) {
                // An expression containing "+" is wrapped in angle brackets so it reads as one
                // amount: "1d8+2" becomes "<1d8+2>", while "1d8" stays as it is.
                if (publicExpression.contains("+")) {
                    dmg += "<" + publicExpression + ">";
                } else {
                    dmg += publicExpression;
                }
            } else if (processedExpression != null && !processedExpression.isEmpty()) {
                dmg = processedExpression;
            } else if (showDelta) {// all others
                if (calculatedActionValue == null) {// if calculations weren't made
                    // With no calculated value, actionValue must be non-null for the outer test to
                    // have passed.
                    dmg += actionValue.toString();
                } else if (isRollEachTime() && processedExpression != null) {
                    dmg = processedExpression;
                } else {
                    // Example: a calculated value of 7 on a non-healing effect gives "-7".
                    dmg = calculatedActionValue.toString();
                }
            } else {
                // Without showDelta and without expressions, the outer test can only have passed
                // through actionValue, so it is non-null here.
                dmg = actionValue.toString();
            }
        }

        builder.append(dmg);

        if (!modifyTarget.equals("None")) {
            builder.append(" " + modifyTarget + "");
        }

        if (!modifyType.equals("None")) {
            builder.append(" [" + modifyType + "]");
        }

        if (!trigger.equals(FeatureEffectTrigger.None)) {
            builder.append(" " + trigger.toString() + "");
        }

        if (!delayType.equals(TriggerDelayType.NONE)) {
            builder.append(" " + delayType.getName() + "");
        }

        return builder.toString();
    }

    public Script getScript() {
        return script;
    }

    public void setScript(Script script) {
        this.script = script;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void clearCalculations() {
        // Leaves dice, rolls, publicExpression and resolved as they are; afterwards
        // getFinalActionValue returns 0 until a new value is calculated.
        setCalculatedActionValue(null);
        setProcessedExpression(null);
        finalActionValue = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeatureEffect)) return false;

        FeatureEffect that = (FeatureEffect) o;

        if (healing != that.healing) return false;
        if (applyImmediately != that.applyImmediately) return false;
        if (applyOnSavePassed != that.applyOnSavePassed) return false;
        if (effectMultiplyingSettings != null ? !effectMultiplyingSettings.equals(that.effectMultiplyingSettings) : that.effectMultiplyingSettings != null)
            return false;
        if (action != null ? !action.equals(that.action) : that.action != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (actionType != null ? !actionType.equals(that.actionType) : that.actionType != null) return false;
        if (statuses != null ? !statuses.equals(that.statuses) : that.statuses != null) return false;
        if (featuresToRun != null ? !featuresToRun.equals(that.featuresToRun) : that.featuresToRun != null)
            return false;
        if (actionValue != null ? !actionValue.equals(that.actionValue) : that.actionValue != null) return false;
        if (modifyTarget != null ? !modifyTarget.equals(that.modifyTarget) : that.modifyTarget != null) return false;
        if (modifyType != null ? !modifyType.equals(that.modifyType) : that.modifyType != null) return false;
        // Enum constants are singletons, so identity comparison is enough.
        if (trigger != that.trigger) return false;
        if (delayType != that.delayType) return false;
        if (cancelCondition != that.cancelCondition) return false;
        if (rollEachTime != that.rollEachTime) return false;
        return useSave == that.useSave;
    }

    @Override
    public int hashCode() {
        // Every field hashed here is also compared in equals, so equal effects get equal hashes;
        // enum hashes are identity-based and can differ between JVM runs.
        int result = action != null ? action.hashCode() : 0;
        result = 31 * result + (actionType != null ? actionType.hashCode() : 0);
        result = 31 * result + (featuresToRun != null ? featuresToRun.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (statuses != null ? statuses.hashCode() : 0);
        result = 31 * result + (healing ? 1 : 0);
        result = 31 * result + (applyOnSavePassed ? 1 : 0);
        result = 31 * result + (applyImmediately ? 1 : 0);
        result = 31 * result + (rollEachTime ? 1 : 0);
        result = 31 * result + (modifyTarget != null ? modifyTarget.hashCode() : 0);
        result = 31 * result + (modifyType != null ? modifyType.hashCode() : 0);
        result = 31 * result + (trigger != null ? trigger.hashCode() : 0);
        result = 31 * result + (delayType != null ? delayType.hashCode() : 0);
        result = 31 * result + (cancelCondition != null ? cancelCondition.hashCode() : 0);
        result = 31 * result + (effectMultiplyingSettings != null ? effectMultiplyingSettings.hashCode() : 0);
        return result;
    }

    public boolean isHealing() {
        return healing;
    }

    public void setHealing(boolean healing) {
        this.healing = healing;
    }

    public Integer getCalculatedActionValue() {
        return calculatedActionValue;
    }

    public void setCalculatedActionValue(Integer calculatedDamage) {
        this.calculatedActionValue = calculatedDamage;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getModifyTarget() {
        return modifyTarget;
    }

    public void setModifyTarget(String modifyTarget) {
        this.modifyTarget = modifyTarget;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }

    public boolean isReapply() {
        // trigger defaults to None, so the effect reapplies only once a trigger is set.
        return !trigger.equals(FeatureEffectTrigger.None);
    }

    public FeatureEffectTrigger getTrigger() {
        return trigger;
    }

    public void setTrigger(FeatureEffectTrigger trigger) {
        this.trigger = trigger;
    }

    public FeatureEffectUseSave getUseSave() {
        return useSave;
    }

    public void setUseSave(FeatureEffectUseSave useSave) {
        this.useSave = useSave;
    }

    public boolean isEffectUseSave() {
        // useSave has no default, so it must be set before this is called.
        return !useSave.equals(FeatureEffectUseSave.None);
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public void setDiceAndRolls(Dice dice, Dice.RollResult rollResult, boolean attack) {
        // The flag picks which pair to overwrite; the other pair keeps its earlier dice and rolls.
        if (attack) {
            attackDice = dice;
            attackRollResults = rollResult;
        } else {
            this.dice = dice;
            this.rollResults = rollResult;
        }
    }

    public Dice getAttackDice() {
        return attackDice;
    }

    public Dice.RollResult getAttackRollResults() {
        return attackRollResults;
    }

    public Dice getDice() {
        return dice;
    }

    public Dice.RollResult getRolls() {
        return rollResults;
    }

    public ValueOrExpression getActionValue() {
        return actionValue;
    }

    public void setActionValue(ValueOrExpression actionValue) {
        this.actionValue = actionValue;
    }

    /**
     * The action value as dice, when it is an expression that reads as dice ("2d6+1"); else null.
     */
    public Dice getActionValueDice() {
        if (actionValue == null || !actionValue.isExpression()) {
            return null;
        }
        try {
            // A new Dice is parsed on every call, including each call to isActionValueDice; parse
            // failures are caught and turned into null.
            return new Dice(actionValue.getExpression());
        } catch (DiceFormatException | RuntimeException e) {
            return null;
        }
    }

    public boolean isActionValueDice() {
        return getActionValueDice() != null;
    }

    /**
     * A null dice leaves the value as it is, so a plain number or text can be set next.
     */
    public void setActionValueDice(Dice dice) {
        if (dice != null) {
            // Stores the dice's text form as an expression, so getActionValueDice parses it back
            // from that text.
            setActionValue(new ValueOrExpression(dice.toString()));
        }
    }

    /**
     * The action value as a number; null when it is an expression.
     */
    public Integer getActionValueInteger() {
        if (actionValue == null || actionValue.isExpression()) {
            return null;
        }
        // Returned only for a plain number, so an expression such as "2d6" never yields a number
        // here.
        return actionValue.getValue();
    }

    public boolean isActionValueInteger() {
        // False both when no value is set and when the value is an expression.
        return getActionValueInteger() != null;
    }

    public void setActionValueInteger(Integer value) {
        setActionValue(new ValueOrExpression(value));
    }

    public String getActionValueString() {
        return actionValue == null ? null : actionValue.toString();
    }

    public void setActionValueString(String value) {
        setActionValue(new ValueOrExpression(value));
    }

    /**
     * The value the effect applies after saves and resistances; until a handler sets it, the
     * calculated value (0 before any calculation).
     */
    public Integer getFinalActionValue() {
        if (finalActionValue != null) {
            return finalActionValue;
        }
        // Example: with no final value and a calculated value of 12 this returns 12; with both
        // unset it returns 0.
        return calculatedActionValue == null ? 0 : calculatedActionValue;
    }

    /**
     * Takes a primitive, so it cannot reset the field to null; clearCalculations does that.
     */
    public void setFinalActionValue(int finalActionValue) {
        this.finalActionValue = finalActionValue;
    }

    public String getFullDescritpion() {
        // Uses showDelta, so calculated values are shown in place of the configured amount.
        return getFullDescription(true);
    }

    public SpecialAbilitiesSettings getSpecialAbilities() {
        return specialAbilities;
    }

    public void setSpecialAbilities(SpecialAbilitiesSettings specialAbilities) {
        this.specialAbilities = specialAbilities;
    }

    public boolean isRollEachTime() {
        return rollEachTime;
    }

    public void setRollEachTime(boolean rollEachTime) {
        this.rollEachTime = rollEachTime;
    }

    public EffectMultiplyingSettings getEffectMultiplyingSettings() {
        return effectMultiplyingSettings;
    }

    public void setEffectMultiplyingSettings(EffectMultiplyingSettings effectMultiplyingSettings) {
        this.effectMultiplyingSettings = effectMultiplyingSettings;
    }

    public void addEmptyEffectMultiplySettings() {
        // Replaces any existing settings, after which isMultipleEffect returns true.
        setEffectMultiplyingSettings(new EffectMultiplyingSettings());
    }

    public boolean isMultipleEffect() {
        return effectMultiplyingSettings != null;
    }

    public Set<String> getStatuses() {
        // Returns the live set, so changes by callers alter this effect and its equality.
        return statuses;
    }

    public void setStatuses(Set<String> statuses) {
        // A set without "None" makes getFullDescription print the statuses.
        this.statuses = statuses;
    }

    public boolean isApplyImmediately() {
        return applyImmediately;
    }

    public void setApplyImmediately(boolean applyImmediately) {
        this.applyImmediately = applyImmediately;
    }

    public boolean isApplyOnSavePassed() {
        return applyOnSavePassed;
    }

    public void setApplyOnSavePassed(boolean applyOnSavePassed) {
        this.applyOnSavePassed = applyOnSavePassed;
    }

}
