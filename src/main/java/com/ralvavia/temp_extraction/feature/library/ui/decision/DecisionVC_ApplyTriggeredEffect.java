/*
 * Shows a decision panel for one trigger's template-triggered effects on a feature behavior in
 * progress, and runs those effects on commit. The body puts an actor banner above three labeled
 * rows: a name field, a collapsed behavior editor, and a collapsed impact view bound to the
 * trigger. commit passes the in-progress behavior and the trigger to the DM's feature behavior
 * manager, then clears the stored template trigger targets that accessTargets and assignTargets
 * read and replace.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class DecisionVC_ApplyTriggeredEffect extends DecisionVC_AbstractApplyFeature {

    private final FeatureEffectTrigger trigger;

    private DecisionSubBody_EditFeatureBehavior subBodyEditBehavior;
    private DecisionSubBody_FeatureImpact subBodyImpact;
    private JTextField _textName;

    public DecisionVC_ApplyTriggeredEffect(DM dm, FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger) {
        super("Apply " + inProgress.getName() + " " + trigger.getName() + " triggered effects ", dm, inProgress);

        this.trigger = trigger;
    }

    protected JComponent buildContent_Body() {
        JComponent areaNorth = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        areaNorth.add(new ActorBannerView(this.app, this.inProgress.getActorUIN()), "North");

        // Each header labels the content at the same index in contents below, so both arrays must
        // stay three long and in the same order.
        String[] headers = {inProgress.getActionWord(), "effect", "target"};
        JComponent[] wests = new JComponent[headers.length];
        for (int i = 0; i < headers.length; ++i) {
            wests[i] = D20LF.L.labelCommon(headers[i]);
            // A fixed width of 50 keeps the three labels in one aligned column.
            PanelFactory.fixWidth(wests[i], 50);
        }

        this.subBodyEditBehavior = new DecisionSubBody_EditFeatureBehavior(this, this, this.inProgress.getBehavior(), this.app);
        this.subBodyImpact = new DecisionSubBody_FeatureImpact(this, trigger);

        this._textName = D20LF.T.field(this.inProgress.getDisplayName(), 18);
        // Putting the caret at 0 shows the start of a name that is longer than the 18-column
        // field.
        this._textName.setCaretPosition(0);

        JComponent[] contents = {this._textName, this.subBodyEditBehavior.buildCollapsedView(), this.subBodyImpact.buildCollapsedView()};

        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 6));
        area.setBorder(D20LF.Brdr.padded(2));

        area.add(areaNorth, "North");
        area.add(D20LF.Pnl.labeled(wests, contents), "Center");

        area.setPreferredSize(defineSize());

        return area;
    }

    public void commit() throws UserVisibleException, UserCancelledException {
        ((DM) app).accessFeatureBehaviorManager().executeTemplateTriggeredFeatureEffects(inProgress, trigger);
        // Resetting to null after execution leaves no targets behind for a later trigger on the
        // same in-progress behavior.
        inProgress.setTemplateTriggerTargets(null);
    }

    public List<AbstractCreatureInPlay> accessTargets() {
        // Arrays.asList returns a fixed-size view of the array, so callers cannot add or remove
        // targets through it.
        return Arrays.asList(inProgress.accessTemplateTriggerTargets(accessApp()));
    }

    /**
     * The targets are the creatures the template trigger found.
     */
    public void assignTargets(List<AbstractCreatureInPlay> targets) {
        // Clearing first means the new list does not build on targets kept from an earlier call.
        inProgress.setTemplateTriggerTargets(null);
        inProgress.assignTemplateTriggerTargets(targets);
    }

}
