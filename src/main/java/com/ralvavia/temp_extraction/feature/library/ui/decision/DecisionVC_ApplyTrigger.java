/*
 * Presents and applies a triggered feature for one trigger and delay type, as a Swing decision
 * panel. Both constructors first work out the feature's level from the source pool and then run a
 * first calculation. buildContent_Body builds the visible panel with the name, the effect
 * description and a collapsed impact view. demandEffectDecisions opens one child decision for each
 * matching effect. The calculate, recalculate and apply steps, and the target handling, hand this
 * panel's trigger, initialTargets flag and delay type to the app's feature behavior manager.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.decision.effect.DecisionVC_ApplyFeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.util.SerializablePair;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class DecisionVC_ApplyTrigger extends DecisionVC_ParentApplyFeature implements TableUpdateRequiredListener {
    private TriggerDelayType delayType;
    private JTextField _textName;
    private static final Logger lg = Logger.getLogger(DecisionVC_ApplyTrigger.class);
    public DecisionVC_ApplyTrigger( AbstractApp app, FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, TriggerDelayType delayType) {
        super("Apply " + inProgress.getOwner()+ " trigger " + trigger.getName() + " " + delayType.getName(), app, inProgress, null, trigger,false);
        // With a trigger, initialTargets becomes false, so later calculate, apply and target calls
        // all pass false.
        if(trigger != null) initialTargets = false;
        this.delayType = delayType;
        if(inProgress.getSourcePool() != null) {
            // "none" is compared case-insensitively; a positive castAsLevel with a named class
            // takes this branch, a positive one with "none" takes the next, and anything else
            // falls back to the source link's level.
            if(inProgress.getSourcePool().getCastAsLevel() > 0 && !inProgress.getSourcePool().getCastAsClass().equalsIgnoreCase("none")) {
                if(inProgress.getSourcePool().isUseHigherLevel()) {

                    // With useHigherLevel, the level is the higher of the caster's level in that
                    // class and castAsLevel. For castAsLevel 5, a level-7 caster gives 7 and a
                    // level-3 caster gives 5. A caster without the class gets castAsLevel.
                    if(app.accessCreature(inProgress.getCasterUIN()).getTemplate().getClasses().hasClass(inProgress.getSourcePool().getCastAsClass())) {
                        int level = app.accessCreature(inProgress.getCasterUIN()).getTemplate().getClasses().accessClass(inProgress.getSourcePool().getCastAsClass()).getLevel();

                        if (level > inProgress.getSourcePool().getCastAsLevel())
                            inProgress.getBehavior().getFeature().setLevel((byte) (level));
                        else
                            inProgress.getBehavior().getFeature().setLevel((byte) (inProgress.getSourcePool().getCastAsLevel().intValue()));
                    } else {
                        inProgress.getBehavior().getFeature().setLevel((byte) (inProgress.getSourcePool().getCastAsLevel().intValue()));
                    }
                }else{
                    inProgress.getBehavior().getFeature().setLevel((byte)(inProgress.getSourcePool().getCastAsLevel().intValue()));
                }

            }else if(inProgress.getSourcePool().getCastAsLevel() > 0 && inProgress.getSourcePool().getCastAsClass().equalsIgnoreCase("none")) {
                if(inProgress.getSourcePool().isUseHigherLevel()) {
                    // With class "none", the caster template's overall level is used instead of a
                    // class level, again taking the higher of it and castAsLevel.
                    int level = app.accessCreature(inProgress.getCasterUIN()).getTemplate().getLevel();

                    if (level > inProgress.getSourcePool().getCastAsLevel())
                        inProgress.getBehavior().getFeature().setLevel((byte)(level));
                    else
                        inProgress.getBehavior().getFeature().setLevel((byte) (inProgress.getSourcePool().getCastAsLevel().intValue()));

                }else{
                    inProgress.getBehavior().getFeature().setLevel((byte)(inProgress.getSourcePool().getCastAsLevel().intValue()));
                }

            }else {
                // A castAsLevel of zero or less ignores the cast-as settings and copies the level
                // of the pool's source link.
                inProgress.getBehavior().getFeature().setLevel((byte) inProgress.getSourcePool().getSourceLink().getLevel());
            }
        }
        // This runs after delayType and the feature level are set, because the calculation reads
        // both.
        callCalculate();

    }

    /**
     * Same level rules as the other constructor, but the caller chooses initialTargets instead of
     * having it forced to false.
     */
    public DecisionVC_ApplyTrigger( AbstractApp app, FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, boolean initialTargets, TriggerDelayType delayType) {
        super("Apply " + inProgress.getOwner()+ " trigger " + trigger.getName() + " " + delayType.getName(), app, inProgress, null, trigger,false);
        this.initialTargets = initialTargets;
        this.delayType = delayType;
        if(inProgress.getSourcePool() != null) {
            if(inProgress.getSourcePool().getCastAsLevel() > 0 && !inProgress.getSourcePool().getCastAsClass().equalsIgnoreCase("none")) {
                if(inProgress.getSourcePool().isUseHigherLevel()) {

                    if(app.accessCreature(inProgress.getCasterUIN()).getTemplate().getClasses().hasClass(inProgress.getSourcePool().getCastAsClass())) {
                        int level = app.accessCreature(inProgress.getCasterUIN()).getTemplate().getClasses().accessClass(inProgress.getSourcePool().getCastAsClass()).getLevel();

                        if (level > inProgress.getSourcePool().getCastAsLevel())
                            inProgress.getBehavior().getFeature().setLevel((byte) (level));
                        else
                            inProgress.getBehavior().getFeature().setLevel((byte) (inProgress.getSourcePool().getCastAsLevel().intValue()));
                    } else {
                        inProgress.getBehavior().getFeature().setLevel((byte) (inProgress.getSourcePool().getCastAsLevel().intValue()));
                    }
                }else{
                    inProgress.getBehavior().getFeature().setLevel((byte)(inProgress.getSourcePool().getCastAsLevel().intValue()));
                }

            }else if(inProgress.getSourcePool().getCastAsLevel() > 0 && inProgress.getSourcePool().getCastAsClass().equalsIgnoreCase("none")) {
                if(inProgress.getSourcePool().isUseHigherLevel()) {
                    int level = app.accessCreature(inProgress.getCasterUIN()).getTemplate().getLevel();

                    if (level > inProgress.getSourcePool().getCastAsLevel())
                        inProgress.getBehavior().getFeature().setLevel((byte)(level));
                    else
                        inProgress.getBehavior().getFeature().setLevel((byte) (inProgress.getSourcePool().getCastAsLevel().intValue()));

                }else{
                    inProgress.getBehavior().getFeature().setLevel((byte)(inProgress.getSourcePool().getCastAsLevel().intValue()));
                }

            }else {
                inProgress.getBehavior().getFeature().setLevel((byte) inProgress.getSourcePool().getSourceLink().getLevel());
            }
        }
        callCalculate();

    }



    /**
     * Used as the fixed preferred size of the body area.
     */
    public static Dimension defineSize( )
    {
        return new Dimension(300,200);
    }

    @Override
    protected JComponent buildContent_Body()
    {
        JComponent areaNorth = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        areaNorth.add(new ActorBannerView(this.app, this.inProgress.getCasterUIN()), "North");

        // The three labels are paired by index with the three entries of contents below, so both
        // arrays must keep the same order and length.
        String[] headers = { this.inProgress.getActionWord(), "effect", "target" };
        JComponent[] wests = new JComponent[headers.length];
        for (int i = 0; i < headers.length; i++)
        {
            wests[i] = D20LF.L.labelCommon(headers[i]);
            PanelFactory.fixWidth(wests[i], 75);
        }

        this.description = D20LF.T.field(this.inProgress.getEffectDescription(false), 15);
        // Only a DM gets the tooltip with the fuller description, which is fetched with the true
        // flag.
        if (accessApp() instanceof DM)
            this.description.setToolTipText(this.inProgress.getEffectDescription(true));
        // An empty description marks the effect as inert. Its cost is set to 1, then replaced by
        // any custom cost in the source pool whose feature name matches case-insensitively, and if
        // several match the last one wins. A pool entry naming this feature with cost 3 gives cost
        // 3.
        if(description.getText().isEmpty()) {
            description.setText("Inert");
            inProgress.getBehavior().getFeature().setCost(1);
            Feature f = this.accessFeatureInProgress().getBehavior().getFeature();
            if(inProgress.getSourcePool() != null && inProgress.getSourcePool().getCustomCost().size() > 0) {
                for (SerializablePair<Feature, Integer> p : inProgress.getSourcePool().getCustomCost()) {
                    Feature nf = p.getFst();
                    if (nf.getFeatureName().equalsIgnoreCase(f.getFeatureName())) {
                        inProgress.getBehavior().getFeature().setCost(p.getSnd());
                    }
                }
            }
        }
        this.description.setEditable(false);

        _clicker.setSubject(this.description);

        this.impact = new DecisionSubBody_TotalFeatureImpact(this, this.trigger, this.initialTargets);

        _textName = D20LF.T.field(this.inProgress.getDisplayName(), 18);
        // Caret at 0 keeps the start of a long name visible in the narrow field.
        _textName.setCaretPosition(0);

        JComponent contentPane = PanelFactory.newClearPanel();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.X_AXIS));
        contentPane.add(_textName);
        contentPane.add(picLabel);

        // Name and picture row, description, then the collapsed impact view, matching the action
        // word, effect and target labels.
        JComponent[] contents = { contentPane, this.description, this.impact.buildCollapsedView() };
        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 6));
        area.setBorder(D20LF.Brdr.padded(2));
        area.add(areaNorth, "North");
        area.add(D20LF.Pnl.labeled(wests, contents), "Center");
        area.setPreferredSize(defineSize());

        return area;
    }

    @Override
    protected void demandEffectDecisions()
    {
        //apply effects from trigger that match the delay type
        for (FeatureEffectInProgress featureEffectInProgress : this.inProgress.getEffectInProgresses()) {

            // Only effects whose trigger equals this trigger are considered, and of those only
            // ones with this panel's delay type get a child decision; others are logged and
            // skipped.
            if (featureEffectInProgress.getEffect().getTrigger().equals(this.trigger)) {
                if (!this.delayType.equals(featureEffectInProgress.getEffect().getDelayType())) {

                    lg.debug("skipped " + featureEffectInProgress.getEffect().getDelayType());
                    continue;
                }
                DecisionVC_ApplyFeatureEffect decision = new DecisionVC_ApplyFeatureEffect(accessApp(), featureEffectInProgress, this, this.trigger, this.delayType);
                // Each child is kept in effectDecisions as well as demanded from the app.
                this.effectDecisions.add(decision);
                accessApp().demandDecision(decision);
            }
        }
    }

    @Override
    public void discard()
    {
        discaredChilds();
    }

    @Override
    protected void callCalculate() {
        accessApp().accessFeatureBehaviorManager().recalculateTriggeredEffects(this.inProgress, this.trigger, this.initialTargets, this.delayType);
    }

    @Override
    protected void callRecalculate() {
        // Recalculation is the same call as the first calculation.
        callCalculate();
    }

    @Override
    protected void callApply()
    {
        // Applies with the same trigger, target flag and delay type used in calculation, so
        // results match what was shown.
        accessApp().accessFeatureBehaviorManager().executeTriggeredFeature(this.inProgress, this.trigger, this.initialTargets, this.delayType);
    }

    @Override
    public List<AbstractCreatureInPlay> accessTargets()
    {
        // Returns a new list, so callers can change it without changing the list held by
        // inProgress.
        return new ArrayList<>(this.inProgress.accessTargets(this.initialTargets, this.app));
    }

    @Override
    public void assignTargets(List<AbstractCreatureInPlay> targets)
    {
        // Once targets are assigned by hand, initialTargets stays false, and the targets are
        // stored against this trigger.
        this.initialTargets = false;
        this.inProgress.assignTriggeredTargets(targets, this.trigger);
    }

    @Override
    public void update(Object commonPool) {

    }
}
