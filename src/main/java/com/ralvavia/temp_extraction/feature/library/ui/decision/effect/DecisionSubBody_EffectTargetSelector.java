/*
 * Wraps a TargetCreaturesView for choosing the effect's targets. buildSubBody creates the view,
 * demand refills it from the parent's current targets, and commit reads creature targets back and
 * assigns them to the parent. _targets is created only in buildSubBody, so demand and commit
 * depend on it having run first, while cleanup checks for null. The collapsed view shows the
 * parent's targets as creatures whose press action runs this step's demand action.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision.effect;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.TargetedCreature;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.decision.game.TargetCreaturesView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.lf.panel.SlidingPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Step of an effect decision where the effect's own targets are chosen; committing hands them to
 * the effect, which recalculates its impact.
 */
public class DecisionSubBody_EffectTargetSelector extends DecisionVCSubBody {

    /**
     * Null until buildSubBody runs.
     */
    private TargetCreaturesView _targets;

    public DecisionSubBody_EffectTargetSelector(DecisionVC_ApplyFeatureEffect decision) {
        super(decision, decision);
    }

    private DecisionVC_ApplyFeatureEffect accessParent() {
        return (DecisionVC_ApplyFeatureEffect) accessDecision();
    }

    @Override
    protected String defineTitle() {
        return "Select Effect Targets";
    }

    @Override
    protected JComponent buildSubBody() {
        _targets = new TargetCreaturesView(accessParent().accessApp());
        JComponent subBody = _targets.buildView();
        PanelFactory.fixHeight(subBody, 150);
        return subBody;
    }

    @Override
    public void demand() {
        // The view is cleared and initialized before the parent's targets are declared into it.
        _targets.clearTargets();
        _targets.initialize();
        GenericInitModel game = accessParent().accessApp().accessGame();
        for (AbstractCreatureInPlay target : accessParent().accessTargets()) {
            // Each creature is declared as a Target_CreatureInPlay built from its UIN and the
            // current game model.
            _targets.recognizeDeclareTarget(new Target_CreatureInPlay(target.getUIN(), game));
        }
    }

    @Override
    public void cleanup() {
        if (_targets != null) {
            _targets.cleanup();
        }
    }

    /**
     * Only creature targets count; other kinds of target are dropped.
     */
    @Override
    public void commit() throws UserVisibleException, UserCancelledException {
        List<Target_Abstract> rawTargets = _targets.accessTargets();
        // Sized to the raw target count, the most creatures the filter below can keep.
        List<AbstractCreatureInPlay> targets = new ArrayList<>(rawTargets.size());
        for (Target_Abstract target : rawTargets) {
            if (target instanceof Target_CreatureInPlay) {
                targets.add(((Target_CreatureInPlay) target).accessTarget());
            }
        }
        // The parent receives a new list, which is empty when no creature targets were chosen.
        accessParent().assignTargets(targets);
        // Refreshes the collapsed row so it shows the targets just assigned.
        updateCollapsedView();
    }

    @Override
    protected JComponent accessCollapsedView() {
        List<AbstractCreatureInPlay> targets = accessParent().accessTargets();
        // With no targets, a prompt label takes the place of the creature row.
        if (targets.isEmpty()) {
            JComponent label = D20LF.L.labelCommon("click to edit targets", 2, 16);
            label.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
            return label;
        }
        JComponent areaTargets = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 0));
        for (AbstractCreatureInPlay target : targets) {
            // A creature that fails to build is logged and left out, and the others still appear.
            try {
                areaTargets.add(new TargetedCreature(target, new TargetedCreature.Provider() {
                    @Override
                    public AbstractApp peekApp() {
                        return accessParent().accessApp();
                    }

                    @Override
                    public ActionListener buildPressAction() {
                        // Pressing a shown creature runs this sub body's demand action.
                        return buildDemandAction();
                    }
                }));
            } catch (Exception e) {
                LoggingManager.severe(DecisionSubBody_EffectTargetSelector.class, "Failed to add TargetedCreature for: " + target, e);
            }
        }
        areaTargets.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
        SlidingPanel adjustable = D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(areaTargets));
        adjustable.setDeltaX(50);
        return adjustable;
    }
}
