/*
 * Shows the calculated result of the feature on each current target: a 32-pixel creature picture
 * with the HP change and the primary and secondary save marks painted over it. The collapsed view
 * lines the pictures up in one row inside a sliding panel, and the expanded body stacks one row
 * per target with its name. Targets come from the parent decision. Each picture's numbers are
 * looked up by the creature's UIN in the in-progress impact data when the view is built, so a view
 * built before calculation shows zeros and no save marks.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_ImageIcon;
import com.calsatro.lf.panel.SlidingPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * What the whole feature does to each target, as calculated: the HP change and the primary and
 * secondary save results. The values are read from the feature's impact data each time the view
 * is updated; the apply decision recalculates them.
 */
public class DecisionSubBody_TotalFeatureImpact extends DecisionVCSubBody {

    /**
     * Null gives the generic title; otherwise the trigger's name goes into the title.
     */
    private final FeatureEffectTrigger trigger;
    /**
     * Changes only the text shown for an empty target list: true gives "no targets", false gives
     * "no triggered targets".
     */
    private final boolean initialTargets;

    public DecisionSubBody_TotalFeatureImpact(DecisionVC_ParentApplyFeature decision, FeatureEffectTrigger trigger, boolean initialTargets) {
        super(decision, decision);
        this.trigger = trigger;
        this.initialTargets = initialTargets;
    }

    /**
     * The constructor accepts only DecisionVC_ParentApplyFeature, so this cast holds.
     */
    private DecisionVC_ParentApplyFeature accessParent() {
        return (DecisionVC_ParentApplyFeature) accessDecision();
    }

    private FeatureBehaviorInProgress accessFeatureInProgress() {
        return accessParent().accessFeatureInProgress();
    }

    @Override
    protected String defineTitle() {
        return trigger == null ? "Total Creature Impact" : "Total " + trigger.getName() + " Impact";
    }

    /**
     * The same view, one creature a row with its name.
     */
    @Override
    protected JComponent buildSubBody() {
        // Zero rows and one column make one row per target, however many targets there are.
        JComponent rows = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
        for (AbstractCreatureInPlay target : accessParent().accessTargets()) {
            JComponent row = PanelFactory.newClearPanel(new BorderLayout(4, 0));
            row.add(buildCreature(target), BorderLayout.WEST);
            row.add(D20LF.L.labelCommon(target.getName(), SwingConstants.LEFT, 14), BorderLayout.CENTER);
            rows.add(row);
        }
        // The list is held at 150 pixels high whatever the number of targets.
        PanelFactory.fixHeight(rows, 150);
        return rows;
    }

    @Override
    public void commit() throws UserVisibleException, UserCancelledException {
    }

    @Override
    protected boolean suppressDelete() {
        return true;
    }

    @Override
    protected JComponent accessCollapsedView() {
        List<AbstractCreatureInPlay> targets = accessParent().accessTargets();
        // An empty target list shows only the text, with no sliding panel.
        if (targets.isEmpty()) {
            JComponent label = D20LF.L.labelCommon(initialTargets ? "no targets" : "no triggered targets", SwingConstants.LEFT, 16);
            label.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
            return label;
        }
        // One row with any number of columns puts the pictures side by side, 2 pixels apart.
        JComponent areaTargets = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 0));
        for (AbstractCreatureInPlay target : targets) {
            areaTargets.add(buildCreature(target));
        }
        areaTargets.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
        SlidingPanel adjustable = D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(areaTargets));
        adjustable.setDeltaX(50);
        return adjustable;
    }

    private JComponent buildCreature(AbstractCreatureInPlay target) {
        FeatureBehaviorInProgress inProgress = accessFeatureInProgress();
        // A target with no entry for its UIN, for example before calculation, gets a zero HP
        // change and no save marks.
        CreaturesFeatureImpactData impact = inProgress.getImpactDataMap().get(target.getUIN());
        boolean hasPrimary = inProgress.getBehavior().getFeatureUsage().getPrimarySave().hasSavingThrow();
        boolean hasSecondary = inProgress.getBehavior().getFeatureUsage().getSecondarySave().hasSavingThrow();
        // Save codes are 0 for no mark (no impact data, or the usage has no such save), 1 for
        // saved and 2 for failed. Example: a primary save is present and isSavedPrimary is false,
        // so primary is 2.
        byte primary = impact == null || !hasPrimary ? 0 : (byte) (impact.isSavedPrimary() ? 1 : 2);
        byte secondary = impact == null || !hasSecondary ? 0 : (byte) (impact.isSavedSecondary() ? 1 : 2);
        int hpDelta = impact == null ? 0 : impact.getHpDelta();
        return new ImpactedCreature(target, primary, secondary, hpDelta);
    }

    /**
     * The creature's picture with the HP change and the save results painted over it.
     */
    private class ImpactedCreature extends JLabel {
        private final byte primarySave;
        private final byte secondarySave;
        private final int hpDelta;

        /**
         * The picture is the creature's image scaled to 32 by 32; a stored delta of 8 is painted
         * as -8.
         */
        private ImpactedCreature(AbstractCreatureInPlay creature, byte primarySave, byte secondarySave, int hpDelta) {
            super(IconFactory.newImageIcon(accessParent().accessApp().accessImageProvider().getCreatureImage(creature.getImageID()),
                    new Dimension(32, 32), D20LF.OBS));
            this.primarySave = primarySave;
            this.secondarySave = secondarySave;
            // damage is stored positive and shown as a loss
            this.hpDelta = -hpDelta;
            setToolTipText(creature.getName());
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The icon is painted first so the HP change and save marks are drawn on top of it.
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            GameLogEntryToken_ImageIcon.paintDelta(g2, hpDelta);
            GameLogEntryToken_ImageIcon.paintPrimarySaveResult(g2, primarySave, true);
            GameLogEntryToken_ImageIcon.paintSecondarySaveResult(g2, secondarySave, false);
        }
    }
}
