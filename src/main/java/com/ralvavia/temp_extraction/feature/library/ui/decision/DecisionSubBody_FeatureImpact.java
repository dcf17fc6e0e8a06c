/*
 * Computes and shows how a feature in progress affects each of its targets. The constructor copies
 * the decision's targets into an array and runs calculate at once, so impact data exists before
 * any view is built. A null trigger selects the feature manager's full calculate and recalculate
 * methods; otherwise the manager's template-triggered variants run for that trigger. The expanded
 * view is a CreatureSaveBinPanel, and the collapsed view is a row of creature icons, each marked
 * with its HP change and save results. recalculateCreature reruns the manager and then refreshes
 * both views. All impact data lives in the feature in progress owned by the decision.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.service.manager.FeatureBehaviorManager_DM;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_ImageIcon;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.panel.SlidingPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class DecisionSubBody_FeatureImpact extends DecisionVCSubBody {

    private FeatureBehaviorManager_DM featureManager;
    /**
     * A copy taken in the constructor, so a later change to the decision's target list does not
     * show up here.
     */
    private AbstractCreatureInPlay[] targets;
    /**
     * Null until buildSubBody runs, and updateView depends on it being set.
     */
    private CreatureSaveBinPanel bins;
    private DM dm;

    /**
     * Null means the whole feature is calculated; otherwise only the effects tied to this trigger
     * are.
     */
    private FeatureEffectTrigger trigger;

    /**
     * Constructor for when implementing a feature
     *
     * @param decision parent decision (contains the feature in progress)
     */
    public DecisionSubBody_FeatureImpact(DecisionVC_AbstractApplyFeature decision, FeatureEffectTrigger trigger) {
        super(decision, decision);

        // The decision's app must be a DM, or this cast throws ClassCastException.
        dm = (DM) decision.accessApp();
        featureManager = accessDM().accessFeatureBehaviorManager();
        targets = ((DecisionVC_AbstractApplyFeature) accessDecision()).accessTargets().toArray(new AbstractCreatureInPlay[0]);
        this.trigger = trigger;

        // Running calculate here fills the impact data map that accessCollapsedView reads for
        // every target.
        calculate();
    }


    /**
     * Recalculate feaure impact data and update view.
     *
     * @param creatureInPlay creature impact to recalc
     */
    public void recalculateCreature(AbstractCreatureInPlay creatureInPlay) {
        DecisionVC_AbstractApplyFeature decision = (DecisionVC_AbstractApplyFeature) accessDecision();
        // Uses the same null check as calculate, so a recalculation always takes the same branch
        // as the first calculation.
        if (trigger == null) {
            ((DM) decision.accessApp()).accessFeatureBehaviorManager().recalculate(accessFeatureInProgress());
        } else {
            ((DM) decision.accessApp()).accessFeatureBehaviorManager().recalculateTemplateTriggeredEffects(accessFeatureInProgress(), trigger);
        }
        updateView();
    }

    /**
     * Updates view, does not recalc
     */
    public void updateView() {
        // Valid only after buildSubBody has assigned bins.
        bins.updateView();
        updateCollapsedView();
    }

    public DM accessDM() {
        return dm;
    }

    public FeatureBehaviorInProgress accessFeatureInProgress() {
        return ((DecisionVC_AbstractApplyFeature) accessDecision()).accessFeatureInPrgress();
    }

    @Override
    protected JComponent buildSubBody() {
        bins = new CreatureSaveBinPanel(this);
        // The bin panel is fixed at 150 pixels high.
        PanelFactory.fixHeight(bins, 150);

        return bins;
    }

    @Override
    public void commit() throws UserVisibleException, UserCancelledException {
    }

    @Override
    protected String defineTitle() {
        String title = "Confirm Creature Impact";
        return title;
    }

    @Override
    protected boolean suppressDelete() {
        return true;
    }

    @Override
    protected JComponent accessCollapsedView() {
        DecisionVC_AbstractApplyFeature decision =
                (DecisionVC_AbstractApplyFeature) accessDecision();
        JComponent areaTargets = null;

        // With zero targets a plain "no targets" label is returned in place of the icon row.
        if (this.targets.length == 0) {
            JComponent label = D20LF.L.labelCommon(
                    "no targets", SwingConstants.LEFT, 16);
            label.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
            return label;
        } else {
            // One row with as many columns as there are targets, spaced 2 pixels apart.
            areaTargets = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 0));
        }

        // Both save flags come from the behavior's usage and apply to every target alike.
        boolean hasPrimarySave = decision.accessFeatureInPrgress().behavior.getFeatureUsage().getPrimarySave().hasSavingThrow();
        boolean hasSecondarySave = decision.accessFeatureInPrgress().behavior.getFeatureUsage().getSecondarySave().hasSavingThrow();
        for (AbstractCreatureInPlay creatureInPlay : targets) {

            // Each target's UIN must have an entry in the impact data map, or get returns null and
            // this line fails.
            byte secondatySaveStatus = chooseSaveStatusIcon(hasSecondarySave,
                    accessFeatureInProgress().getImpactDataMap().get(creatureInPlay.getUIN()).isSavedSecondary());

            byte primarySaveStatus = chooseSaveStatusIcon(hasPrimarySave,
                    accessFeatureInProgress().getImpactDataMap().get(creatureInPlay.getUIN()).isSavedPrimary());

            // The raw HP delta is passed in, and EffectedCreature flips its sign.
            areaTargets.add(new EffectedCreature(creatureInPlay, primarySaveStatus, secondatySaveStatus, (accessFeatureInProgress().getImpactDataMap().get(creatureInPlay.getUIN()).getHpDelta())));

        }


        areaTargets.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
        SlidingPanel adjustable = D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(areaTargets));
        adjustable.setDeltaX(50);
        return adjustable;
    }

    /**
     * Maps to 0 when there is no save, 1 when the save succeeded and 2 when it failed; for
     * example, hasSave true with saveResult false gives 2.
     */
    private byte chooseSaveStatusIcon(boolean hasSave, boolean saveResult) {
        byte saveStatus;
        if (hasSave) {
            if (saveResult) {
                saveStatus = 1;
            } else {
                saveStatus = 2;
            }
        } else {
            saveStatus = 0;
        }
        return saveStatus;
    }

    /**
     * Runs the first calculation, while recalculateCreature runs the matching recalculate method
     * and also refreshes the view.
     */
    public void calculate() {
        DecisionVC_AbstractApplyFeature decision = (DecisionVC_AbstractApplyFeature) accessDecision();
        if (trigger == null) {
            ((DM) decision.accessApp()).accessFeatureBehaviorManager().calculate(accessFeatureInProgress());
        } else {
            ((DM) decision.accessApp()).accessFeatureBehaviorManager().calculateTemplateTriggeredEffects(accessFeatureInProgress(), trigger);
        }
    }

    public AbstractCreatureInPlay[] getTargets() {
        return targets;
    }

    /**
     * Shows one target's image scaled to 32 by 32 with its HP change, its two save markers and,
     * when enabled, its UIN drawn over it.
     */
    private class EffectedCreature extends JLabel {
        private final Long _UIN;
        private final byte _primarySaveResult;
        private final byte _secondarySaveResult;
        private final int _hpDelta;

        private EffectedCreature(AbstractCreatureInPlay ctr,
                                 byte primarySaveResult, byte secondarySaveResult, int hpDelta) {
            super(IconFactory.newImageIcon(
                    ((DecisionVC_AbstractApplyFeature) accessDecision()).accessApp().accessImageProvider().getCreatureImage(ctr.getImageID()),
                    new Dimension(32, 32),
                    D20LF.OBS));

            _UIN = new Long(ctr.getUIN());
            _primarySaveResult = primarySaveResult;
            _secondarySaveResult = secondarySaveResult;
            // Stored negated, so a delta of 5 is painted as -5.
            _hpDelta = -hpDelta;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Dimension size = getSize();
            size.height = size.height - 4;    //truncate two pixels from top and two from bottom so image is more like face, not badge

            Graphics2D g2 = (Graphics2D) g;
            GameLogEntryToken_ImageIcon.paintDelta(g2, _hpDelta);
            GameLogEntryToken_ImageIcon.paintPrimarySaveResult(g2, _primarySaveResult, true);
            GameLogEntryToken_ImageIcon.paintSecondarySaveResult(g2, _secondarySaveResult, false);

            // For a label 32 pixels high, size.height becomes 28, so the UIN is drawn in the
            // rectangle (0, 2, width, 28) and 14 is passed as the last argument.
            if (((DecisionVC_AbstractApplyFeature) accessDecision()).accessApp().isCreatureIDShowing())
                D20LF.FX.paintMessageOverAlpha(g2, _UIN.toString(),
                        new Rectangle(0, 2, size.width, size.height),
                        size.height / 2);


        }

    }

}
