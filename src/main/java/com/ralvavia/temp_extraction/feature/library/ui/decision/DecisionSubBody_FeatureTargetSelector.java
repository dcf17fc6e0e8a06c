/*
 * Lets the user pick creature targets for a feature use, as one sub-step of a
 * DecisionVC_UseFeature. buildSubBody creates the TargetCreaturesView that the other methods use,
 * so it must run first. demand seeds the view from the decision's current targets, and commit
 * writes the creature targets back and refreshes the collapsed view. The collapsed view shows a
 * prompt when there are no targets, otherwise a scrollable row of creature entries that reopen
 * editing when pressed.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.TargetedCreature;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.decision.game.TargetCreaturesView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.map.template.MapInstrument_Template;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.template.TemplateMode_Abstract;
import com.calsatro.d20.common.map.template.TemplateMode_Box;
import com.calsatro.d20.common.map.template.TemplateMode_Burst;
import com.calsatro.d20.common.map.template.TemplateMode_Cone;
import com.calsatro.d20.common.map.template.TemplateMode_Line;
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

@Deprecated
public class DecisionSubBody_FeatureTargetSelector extends DecisionVCSubBody {

    /**
     * Created in buildSubBody; demand, commit and cleanup dereference it.
     */
    private TargetCreaturesView _targets;
    private MapInstrument_Template _instrument;

    public DecisionSubBody_FeatureTargetSelector(DecisionVC_UseFeature decision) {
        super(decision, decision);
    }

    @Override
    protected String defineTitle() {
        return "Select Targets";
    }

    @Override
    protected JComponent buildSubBody() {
        final DecisionVC_UseFeature decision = (DecisionVC_UseFeature) accessDecision();

        _targets = new TargetCreaturesView(decision.accessApp());
        JComponent subBody = _targets.buildView();
        // The target view is fixed at 150 pixels high.
        PanelFactory.fixHeight(subBody, 150);

        return subBody;
    }

    @Override
    public void demand() {
        final DecisionVC_UseFeature decision = (DecisionVC_UseFeature) accessDecision();

        // The view is cleared and reinitialized before targets are re-added, so calling demand
        // again does not pile up stale entries.
        _targets.clearTargets();

        List<AbstractCreatureInPlay> targets = decision.accessTargets();

        final GenericInitModel game = decision.accessApp().accessGame();

        _targets.initialize();
        for (int i = 0; i < targets.size(); i++) {
            // Each creature is wrapped by its UIN together with the game model.
            _targets.recognizeDeclareTarget(new Target_CreatureInPlay(targets.get(i).getUIN(), game));
        }

        if (decision.getInProgress().getBehavior().getFeatureUsage().isTemplate())
            useTemplate();
    }

    @Override
    public void cleanup() {
        _targets.cleanup();
    }

    @Override
    public void commit() throws UserVisibleException, UserCancelledException {
        DecisionVC_UseFeature decision = (DecisionVC_UseFeature) accessDecision();

        // Only Target_CreatureInPlay entries are kept; with two creatures and one other target,
        // the decision gets a list of two.
        List<Target_Abstract> rawTargets = _targets.accessTargets();

        ArrayList<AbstractCreatureInPlay> targets = new ArrayList<>(rawTargets.size());
        for (Target_Abstract target : rawTargets) {
            if (target instanceof Target_CreatureInPlay) {
                targets.add(((Target_CreatureInPlay) target).accessTarget());
            }
        }

        // accessCollapsedView reads targets from the decision, so they are assigned before the
        // collapsed view is updated.
        decision.assignTargets(targets);

        updateCollapsedView();

        if (decision.getInProgress().getBehavior().getFeatureUsage().isTemplate())
            dissmissTemplateInstrument();
    }

    @Override
    public void discard() {
        // Discard leaves the decision's targets untouched, so the refreshed collapsed view still
        // shows the last committed ones.
        dissmissTemplateInstrument();
        updateCollapsedView();
    }

    public DecisionVC_UseFeature accessParent() {
        return (DecisionVC_UseFeature) accessDecision();
    }

    @Override
    protected JComponent accessCollapsedView() {
        final DecisionVC_UseFeature decision = accessParent();
        List<AbstractCreatureInPlay> targets = decision.accessTargets();

        final int size = targets.size();
        // With no targets, a plain prompt label is shown instead of an empty row.
        if (0 == size) {
            JComponent label = D20LF.L.labelCommon("click to edit targets", 2, 16);
            label.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
            return label;
        }
        else {
            // GridLayout(1, 0, 2, 0) gives a single row with as many columns as entries and a
            // 2-pixel gap between them.
            JComponent areaTargets = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 0));
            for (int i = 0; i < size; i++)
                try {
                    // Pressing an entry runs buildDemandAction to reopen target editing; the app
                    // is looked up through accessParent each time it is asked for.
                    areaTargets.add(new TargetedCreature(targets.get(i), new TargetedCreature.Provider() {

                        @Override
                        public AbstractApp peekApp() {
                            return accessParent().accessApp();
                        }

                        @Override
                        public ActionListener buildPressAction() {
                            return buildDemandAction();
                        }
                    }));
                } catch (Exception e) {
                    // An entry that fails to build is logged and skipped, and the remaining
                    // targets are still shown.
                    LoggingManager.severe(DecisionSubBody_FeatureTargetSelector.class, "Failed to add TargetedCreature for: " + targets.get(i), e);
                }

            areaTargets.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));

            // The row is wrapped in an adjustable sliding panel that moves 50 pixels per step.
            SlidingPanel adjustable = D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(areaTargets));
            adjustable.setDeltaX(50);
            return adjustable;
        }
    }

    private void useTemplate() {
    }

    /**
     * Mode 0 gives a burst, 1 a cone, 3 a line, and 2, 4 or 5 a box, each bound to _instrument and
     * the template.
     */
    private void assignTemplateMode(MapTemplate template) {
        TemplateMode_Abstract mode = null;

        if (0 == template.getMode()) {
            mode = new TemplateMode_Burst(_instrument, template);
        } else if (2 == template.getMode() ||
                4 == template.getMode() ||
                5 == template.getMode()) {
            mode = new TemplateMode_Box(_instrument, template);
        } else if (3 == template.getMode()) {
            mode = new TemplateMode_Line(_instrument, template);
        } else if (1 == template.getMode()) {
            mode = new TemplateMode_Cone(_instrument, template);
        }

        // Any other mode value leaves mode as null, and null is passed on.
        _instrument.assignMode(mode);
    }

    private void dissmissTemplateInstrument() {
        // Asks the app's map console to dismiss _instrument if it is the current instrument.
        accessParent().accessApp().accessMapConsoleView().dismissCurrentInstrument(_instrument);
    }
}
