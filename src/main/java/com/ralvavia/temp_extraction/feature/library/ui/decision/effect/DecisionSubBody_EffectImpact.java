/*
 * Shows one icon per target of the parent effect decision. Each icon carries the effect's signed
 * value and a save mark, in both the expanded list and the collapsed row. All values are read from
 * the parent's feature in progress while the views are built. recalculateCreature asks the feature
 * behavior manager to recompute and then refreshes the collapsed view. The trigger,
 * initial-targets flag and delay type are fixed at construction. They decide whether the whole
 * feature or only the triggered effects are recalculated.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreatureImpactedEffect;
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
 * What one effect does to each of its targets: its calculated value and whether the target saved
 * against it. Recalculating goes through the feature manager, for the whole feature or, for a
 * trigger, for the triggered effects only.
 */
public class DecisionSubBody_EffectImpact extends DecisionVCSubBody {

    private final FeatureEffectTrigger trigger;
    private final boolean initialTargets;
    private final TriggerDelayType delayType;

    public DecisionSubBody_EffectImpact(DecisionVC_ApplyFeatureEffect decision, FeatureEffectTrigger trigger,
                                        boolean initialTargets, TriggerDelayType delayType) {
        super(decision, decision);
        this.trigger = trigger;
        this.initialTargets = initialTargets;
        // A null delay type is stored as NONE, so recalculateTriggeredEffects never receives null.
        this.delayType = delayType == null ? TriggerDelayType.NONE : delayType;
    }

    private DecisionVC_ApplyFeatureEffect accessParent() {
        // The cast relies on accessDecision returning the DecisionVC_ApplyFeatureEffect given to
        // the constructor.
        return (DecisionVC_ApplyFeatureEffect) accessDecision();
    }

    /**
     * Recalculates the feature (for one creature when given) and shows the new values.
     */
    public void recalculateCreature(AbstractCreatureInPlay creature) {
        FeatureBehaviorInProgress inProgress = accessParent().accessFeatureInProgress();
        // Without a trigger, a null creature means the whole feature is recalculated, otherwise
        // only that creature. With a trigger, the creature argument is ignored.
        if (trigger == null) {
            if (creature == null) {
                accessParent().accessApp().accessFeatureBehaviorManager().recalculate(inProgress);
            } else {
                accessParent().accessApp().accessFeatureBehaviorManager().recalculate(inProgress, creature);
            }
        } else {
            accessParent().accessApp().accessFeatureBehaviorManager().recalculateTriggeredEffects(inProgress, trigger, initialTargets, delayType);
        }
        // Only the collapsed view is asked to refresh here.
        updateCollapsedView();
    }

    @Override
    protected String defineTitle() {
        return "Effect Impact";
    }

    @Override
    protected JComponent buildSubBody() {
        // GridLayout with 0 rows and 1 column gives one row per target, stacked vertically.
        JComponent rows = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
        for (AbstractCreatureInPlay target : accessParent().accessTargets()) {
            JComponent row = PanelFactory.newClearPanel(new BorderLayout(4, 0));
            row.add(buildCreature(target), BorderLayout.WEST);
            row.add(D20LF.L.labelCommon(target.getName(), SwingConstants.LEFT, 14), BorderLayout.CENTER);
            rows.add(row);
        }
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
        // With no targets, a text label takes the place of the icon row.
        if (targets.isEmpty()) {
            JComponent label = D20LF.L.labelCommon("no targets", SwingConstants.LEFT, 16);
            label.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
            return label;
        }
        // GridLayout with 1 row and 0 columns puts all target icons side by side.
        JComponent areaTargets = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 0));
        for (AbstractCreatureInPlay target : targets) {
            areaTargets.add(buildCreature(target));
        }
        areaTargets.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
        SlidingPanel adjustable = D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(areaTargets));
        adjustable.setDeltaX(50);
        return adjustable;
    }

    /**
     * Save status 0 without a save for this effect, 1 saved, 2 failed.
     */
    private JComponent buildCreature(AbstractCreatureInPlay target) {
        FeatureBehaviorInProgress inProgress = accessParent().accessFeatureInProgress();
        FeatureEffect effect = accessParent().accessEffectInProgress().getEffect();
        // Impact data is keyed by creature UIN. A target with no entry gets no impacted effect, so
        // it shows save 0 and the full value.
        CreaturesFeatureImpactData impact = inProgress.getImpactDataMap().get(target.getUIN());
        // Within a creature's impact, effects are keyed by the effect's processing id.
        CreatureImpactedEffect impacted = impact == null ? null : impact.getEffectsImpacted().get(effect.getProcessingId());
        byte save = 0;
        // A save mark needs the impact entry, a non-null getUseSave and isEffectUseSave all at
        // once.
        if (impacted != null && effect.getUseSave() != null && effect.isEffectUseSave()) {
            // A true save result for the current round gives 1, and false gives 2.
            save = (byte) (impacted.isCurretRoundSaveResult() ? 1 : 2);
        }
        // A negated effect shows 0. Otherwise the final action value is shown whether or not the
        // target saved.
        int value = impacted != null && impacted.isNegated() ? 0 : effect.getFinalActionValue();
        // Healing keeps its sign and anything else is negated. For example, a final value of 7
        // shows as +7 when healing and -7 otherwise.
        return new ImpactedCreature(target, save, effect.isHealing() ? value : -value);
    }

    /**
     * A label whose icon is the creature's image scaled to 32 by 32, with the delta and save
     * result drawn over it.
     */
    private class ImpactedCreature extends JLabel {
        private final byte save;
        private final int delta;

        private ImpactedCreature(AbstractCreatureInPlay creature, byte save, int delta) {
            super(IconFactory.newImageIcon(accessParent().accessApp().accessImageProvider().getCreatureImage(creature.getImageID()),
                    new Dimension(32, 32), D20LF.OBS));
            this.save = save;
            this.delta = delta;
            setToolTipText(creature.getName());
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The label paints first, so the delta and save marks are drawn on top of the icon.
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            GameLogEntryToken_ImageIcon.paintDelta(g2, delta);
            GameLogEntryToken_ImageIcon.paintPrimarySaveResult(g2, save, true);
        }
    }
}
