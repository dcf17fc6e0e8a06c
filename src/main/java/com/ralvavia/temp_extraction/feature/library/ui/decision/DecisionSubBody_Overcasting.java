/*
 * Shows, as a single row, what using the feature costs from its source pool, and lets the user
 * switch overcasting and free use on or off. The checkboxes write straight into the usage's spell
 * data and then refresh the row, so the shown cost follows the current flags and commit has
 * nothing left to save. The expanded body is the same row.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsageSpellDataHolder;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * What using the feature costs its pool: the pool's state and the charge, with the choice to
 * overcast (pay the feature's own cost instead of the pool's custom cost) or to use it free.
 */
public class DecisionSubBody_Overcasting extends DecisionVCSubBody {

    public DecisionSubBody_Overcasting(DecisionVC_ParentApplyFeature decision) {
        super(decision, decision);
    }

    /**
     * The constructor accepts only DecisionVC_ParentApplyFeature, so this cast holds.
     */
    private FeatureBehaviorInProgress accessFeatureInProgress() {
        return ((DecisionVC_ParentApplyFeature) accessDecision()).accessFeatureInProgress();
    }

    @Override
    protected String defineTitle() {
        return "Pool Cost";
    }

    @Override
    protected JComponent buildSubBody() {
        return accessCollapsedView();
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
        FeatureBehaviorInProgress inProgress = accessFeatureInProgress();
        Pool pool = inProgress.getSourcePool();
        // Without a source pool only a label appears, and the flags cannot be changed from this
        // view.
        if (pool == null) {
            JComponent label = D20LF.L.labelCommon("no pool", SwingConstants.LEFT, 16);
            label.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
            return label;
        }
        FeatureUsageSpellDataHolder spellData = inProgress.getBehavior().getFeatureUsage().getSpellDataHolder();
        // Example: with a feature cost of 3 and a pool cost of 1, the row shows cost 1; with
        // overcast checked it shows 3; with free checked it shows 0 whatever overcast says.
        int cost = spellData.isOvercasting() ? inProgress.getBehavior().getFeature().getCost() : pool.findCost(inProgress.getBehavior().getFeature());
        String text = pool.getName() + " (" + pool.getDescription() + "), cost " + (spellData.isSkipCostDebiting() ? 0 : cost);

        JComponent area = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        area.add(D20LF.L.labelCommon(text, SwingConstants.LEFT, 14));

        // Each checkbox starts from the stored flag, so a refreshed row shows the state the user
        // last chose.
        JCheckBox overcast = new JCheckBox("overcast", spellData.isOvercasting());
        overcast.setOpaque(false);
        // The flag is stored before updateCollapsedView so that the refreshed view reads the new
        // value.
        overcast.addActionListener(event -> {
            spellData.setOvercasting(overcast.isSelected());
            updateCollapsedView();
        });
        JCheckBox free = new JCheckBox("free", spellData.isSkipCostDebiting());
        free.setOpaque(false);
        // Free only zeroes the displayed cost; the cost chosen by overcast is kept, so unchecking
        // free shows it again.
        free.addActionListener(event -> {
            spellData.setSkipCostDebiting(free.isSelected());
            updateCollapsedView();
        });
        area.add(overcast);
        area.add(free);
        return area;
    }
}
