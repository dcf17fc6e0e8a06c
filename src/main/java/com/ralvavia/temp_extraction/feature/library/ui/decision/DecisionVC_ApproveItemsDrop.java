/*
 * Builds a decision in which the user sets, for each item, how many a creature drops, then passes
 * the chosen items and counts to the app. The constructor fills two parallel lists, items and
 * counts, that share one index. The table model reads and edits them in place, and commit reads
 * them. buildContent_Body places the creature banner above the table. commit keeps only counts
 * above zero, caps each at the item's current quantity and hands both lists to app.dropItems.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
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
import javax.swing.table.AbstractTableModel;

/**
 * Drops items of a creature onto the map at its location. Each item shows how many the creature
 * has and how many to drop; committing drops the items with a count above 0. Without a given list
 * all the creature's items are offered with a count of 0.
 */
public class DecisionVC_ApproveItemsDrop extends DecisionVC {

    private final AbstractApp app;
    private final long creatureUIN;
    /**
     * Rows in display order. counts holds the drop count at the same index, and both lists are
     * only appended to together, so their sizes match.
     */
    private final List<ItemTemplate> items;
    private final List<Integer> counts;

    /**
     * Offers every item on the creature's template, each starting at a drop count of 0.
     */
    public DecisionVC_ApproveItemsDrop(AbstractApp app, long creatureUIN) {
        this(app, creatureUIN, null, null);
    }

    public DecisionVC_ApproveItemsDrop(AbstractApp app, long creatureUIN, List<ItemTemplate> items) {
        // With no counts given, each listed item starts at its full quantity.
        this(app, creatureUIN, items, null);
    }

    /**
     * counts run parallel to items; missing counts drop the whole stack.
     */
    public DecisionVC_ApproveItemsDrop(AbstractApp app, long creatureUIN, List<ItemTemplate> items, List<Integer> counts) {
        super("Drop Items");
        this.app = app;
        this.creatureUIN = creatureUIN;
        // Fresh lists are filled here, so edits in the table never touch the lists the caller
        // passed in.
        this.items = new ArrayList<>();
        this.counts = new ArrayList<>();
        if (items == null) {
            // When accessCreature gives null, both lists stay empty, the table has no rows and
            // commit reports that there is nothing to drop.
            AbstractCreatureInPlay creature = app.accessCreature(creatureUIN);
            if (creature != null) {
                for (ItemTemplate item : creature.getTemplate().getItemsList()) {
                    this.items.add(item);
                    this.counts.add(0);
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                this.items.add(items.get(i));
                // Example: with three items and counts [2], the first count is 2 and the other two
                // are each item's resolveQuantity.
                this.counts.add(counts != null && i < counts.size() ? counts.get(i) : items.get(i).resolveQuantity());
            }
        }
    }

    @Override
    protected JComponent buildContent_Body() {
        JTable table = new JTable(new DropModel());
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(280, 140));
        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
        area.setBorder(D20LF.Brdr.padded(2));
        area.add(new ActorBannerView(app, creatureUIN), BorderLayout.NORTH);
        area.add(scroll, BorderLayout.CENTER);
        return area;
    }

    @Override
    public void commit() throws UserVisibleException, UserCancelledException {
        List<ItemTemplate> dropped = new ArrayList<>();
        List<Integer> droppedCounts = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Counts passed to the constructor are not clamped the way table edits are, so they
            // are capped here. For example, a count of 5 on an item with quantity 3 drops 3.
            int count = Math.min(counts.get(i), items.get(i).resolveQuantity());
            // Zero or negative counts skip the item, so dropped and droppedCounts stay parallel.
            if (count > 0) {
                dropped.add(items.get(i));
                droppedCounts.add(count);
            }
        }
        if (dropped.isEmpty()) {
            throw new UserVisibleException("Nothing to drop: set how many of an item to drop.");
        }
        // The two lists go out in the same order, so index i of droppedCounts belongs to index i
        // of dropped.
        app.dropItems(creatureUIN, dropped, droppedCounts);
    }

    @Override
    public void cleanup() {
    }

    /**
     * Reads and writes the outer items and counts directly, so a Drop edit changes the same list
     * that commit reads.
     */
    private class DropModel extends AbstractTableModel {
        private final String[] columns = {"Item", "Have", "Drop"};

        @Override
        public int getRowCount() {
            return items.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Declaring Integer for Have and Drop makes JTable use its number renderer and editor
            // for those columns.
            return column == 0 ? String.class : Integer.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the Drop column can be edited.
            return column == 2;
        }

        @Override
        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    return items.get(row).getName();
                case 1:
                    // Have is read from the item on each call and is not stored in the model.
                    return items.get(row).resolveQuantity();
                default:
                    return counts.get(row);
            }
        }

        /**
         * Counts stay between 0 and what the creature has.
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
            // A value that is not an Integer is ignored, and the stored count stays as it was.
            if (column == 2 && value instanceof Integer) {
                // Example: with quantity 4, entering 9 stores 4 and entering -2 stores 0.
                counts.set(row, Math.max(0, Math.min((Integer) value, items.get(row).resolveQuantity())));
                // Repaints the cell, so it shows the clamped value in place of what was typed.
                fireTableCellUpdated(row, column);
            }
        }
    }
}
