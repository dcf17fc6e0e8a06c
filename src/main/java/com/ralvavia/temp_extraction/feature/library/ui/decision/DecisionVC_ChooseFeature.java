/*
 * Gathers every feature reachable through a creature's traits and items into a flat list of
 * trigger, pool and feature choices. This happens once, in the constructor, so the table shows the
 * state at that moment. The table model reads that list. commit looks up the selected row and
 * hands its choice to the feature behavior manager's apply decision. The table field is set only
 * in buildContent_Body, and commit reads the selection from it.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Lists the features a creature can use from the pools of its traits and items, with the uses
 * left, and starts the apply decision for the chosen one. Pools that work on equip or unequip, and
 * ammunition, are not used from here.
 */
public class DecisionVC_ChooseFeature extends DecisionVC {

    private final AbstractApp app;
    private final AbstractCreatureInPlay creature;
    /**
     * Holds one entry per feature per pool per trigger, so a feature reachable through two pools
     * appears as two rows.
     */
    private final List<Choice> choices = new ArrayList<>();
    /**
     * Stays null until buildContent_Body runs, and commit treats that as no selection.
     */
    private JTable table;

    public DecisionVC_ChooseFeature(AbstractApp app, AbstractCreatureInPlay creature) {
        super("Choose Feature");
        this.app = app;
        this.creature = creature;
        // Runs in the constructor, so the choices are fixed before the body is built and are never
        // refreshed.
        collectChoices();
    }

    private void collectChoices() {
        // Traits are added before items, so trait features come first, in the order the traits map
        // yields its values.
        List<FeatureTrigger> triggers = new ArrayList<>();
        // The traits map may be null and is checked, but the items list is used without a check.
        if (creature.getTemplate().getTraits() != null) {
            for (GenericTrait trait : creature.getTemplate().getTraits().values()) {
                triggers.add(trait);
            }
        }
        for (ItemTemplate item : creature.getTemplate().getItemsList()) {
            triggers.add(item);
        }
        for (FeatureTrigger trigger : triggers) {
            // A trigger with no pools adds no rows.
            if (trigger.getPools() == null) {
                continue;
            }
            for (Pool pool : trigger.getPools()) {
                PoolUsageTypes type = pool.getUsageType();
                // A pool whose usage type is null is skipped along with ON_EQUIP, ON_UNEQUIP and
                // AMMO pools.
                if (type == null || type == PoolUsageTypes.ON_EQUIP || type == PoolUsageTypes.ON_UNEQUIP || type == PoolUsageTypes.AMMO) {
                    continue;
                }
                for (Feature feature : pool.getFeatures()) {
                    choices.add(new Choice(trigger, pool, feature));
                }
            }
        }
    }

    @Override
    protected JComponent buildContent_Body() {
        table = new JTable(new ChoiceModel());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // JTable rejects a selection interval outside its rows, so the first row is preselected
        // only when there is one. Committing at once then applies the first choice.
        if (!choices.isEmpty()) {
            table.setRowSelectionInterval(0, 0);
        }
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(360, 180));
        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
        area.setBorder(D20LF.Brdr.padded(2));
        area.add(new ActorBannerView(app, creature.getUIN()), BorderLayout.NORTH);
        area.add(scroll, BorderLayout.CENTER);
        return area;
    }

    @Override
    public void commit() throws UserVisibleException, UserCancelledException {
        // Gives -1 when the body was never built or no row is selected, and both cases raise the
        // same message.
        int row = table == null ? -1 : table.getSelectedRow();
        if (row < 0) {
            throw new UserVisibleException("Choose a feature first.");
        }
        // Maps the view row to the model index, which is the index into choices.
        Choice choice = choices.get(table.convertRowIndexToModel(row));
        // Passes the feature together with its trigger and pool, so the manager knows which source
        // the use comes from. This decision does nothing more after that.
        app.accessFeatureBehaviorManager().demandApplyFeatureDecision(creature, choice.feature, choice.trigger, choice.pool);
    }

    @Override
    public void cleanup() {
    }

    /**
     * Keeps the feature together with the trigger and pool it was found through, because the same
     * feature can come from several sources.
     */
    private static final class Choice {
        private final FeatureTrigger trigger;
        private final Pool pool;
        private final Feature feature;

        private Choice(FeatureTrigger trigger, Pool pool, Feature feature) {
            this.trigger = trigger;
            this.pool = pool;
            this.feature = feature;
        }
    }

    private class ChoiceModel extends AbstractTableModel {
        /**
         * The order of these names must match the cases in getValueAt. Any column past index 2
         * falls to the uses branch.
         */
        private final String[] columns = {"Feature", "From", "Pool", "Uses left"};

        @Override
        public int getRowCount() {
            return choices.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        /**
         * Uses left are the pool's estimate for the feature; "-" where no count applies.
         */
        @Override
        public Object getValueAt(int row, int column) {
            Choice choice = choices.get(row);
            switch (column) {
                case 0:
                    return choice.feature.getFeatureName();
                case 1:
                    return choice.trigger.getName();
                case 2:
                    return choice.pool.getName();
                default:
                    // A negative estimate becomes "-", so -1 shows "-" and 3 shows "3". The value
                    // is returned as text, not as a number.
                    int uses = choice.pool.getEstimatedUsageCount(choice.feature);
                    return uses < 0 ? "-" : String.valueOf(uses);
            }
        }
    }
}
