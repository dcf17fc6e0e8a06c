/*
 * Lists a creature's items in a table with icon, name and info columns, and supports merging two
 * item sets. peekData and pokeData move a CreatureTemplate_Items between template and view. merge
 * keeps every existing item and appends each incoming item that does not equal a still-unmatched
 * existing one. Each row's name cell combines quantity, name and weight.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Items;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.lf.ScaledIconByItemImageIDCellRenderer;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;

import java.util.ArrayList;

import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

final class MergeableItems
        extends MergeableTable<CreatureTemplate_Items, ItemTemplate> {
    private static final Logger lg = Logger.getLogger(MergeableItems.class);

    @Override
    protected void initializeTable(MultiSortTable table) {
        // Icons are rendered at 22 in column 0; the column's max width and the row height of 23
        // leave room for them.
        ScaledIconByItemImageIDCellRenderer renderer = new ScaledIconByItemImageIDCellRenderer(peekApp().accessImageProvider(), 22);
        TableColumn colPic = table.getColumnModel().getColumn(0);
        colPic.setCellRenderer(renderer);
        colPic.setMaxWidth(23);
        table.setRowHeight(23);
    }

    @Override
    protected ArrayList<ItemTemplate> buildListForTable(CreatureTemplate_Items data) {
        // The table gets its own ArrayList rather than the list returned by accessItems.
        return new ArrayList<ItemTemplate>(data.accessItems());
    }

    @Override
    protected AbstractTableModelBackedByList<ItemTemplate> buildTableModel() {
        return new ItemTableModel();
    }

    @Override
    CreatureTemplate_Items peekData(CreatureTemplate template) {
        return template.getItems();
    }

    @Override
    void pokeData(CreatureTemplate template, CreatureTemplate_Items data) {
        template.setItems(data);
    }

    @Override
    MergeOp[] supportedOps() {
        return MergeableData.CAN_MERGE;
    }

    @Override
    CreatureTemplate_Items merge(CreatureTemplate_Items incoming, CreatureTemplate_Items existing) {
        // isHit marks existing items already matched, so each existing item absorbs at most one
        // equal incoming item. Example: existing [A], incoming [A, A] gives [A, A], because the
        // first A is absorbed and the second is appended.
        ArrayList<ItemTemplate> existingItems = existing.accessItems();
        int numExistingItems = existingItems.size();
        boolean[] isHit = new boolean[numExistingItems];
        ArrayList<ItemTemplate> toAdd = new ArrayList<ItemTemplate>();
        for (ItemTemplate incomingItem : incoming.accessItems()) {
            boolean hit = false;
            for (int i = 0; i < numExistingItems; i++) {
                ItemTemplate existingItem = existingItems.get(i);
                if (!isHit[i] && incomingItem.equals(existingItem)) {
                    lg.debug("Absorbing: " + incomingItem + " at index: " + i);
                    isHit[i] = true;
                    hit = true;
                    break;
                }
            }
            if (!hit)
                toAdd.add(incomingItem);
        }

        // Existing items come first in their original order, followed by unmatched incoming items
        // in incoming order; the existing list is copied, not extended.
        ArrayList<ItemTemplate> mergedItems = new ArrayList<ItemTemplate>(existingItems);
        mergedItems.addAll(toAdd);

        CreatureTemplate_Items items = new CreatureTemplate_Items();
        items.assignItems(mergedItems);
        return items;
    }

    @Override
    public String peekTitle() {
        return "Items";
    }

    private static class ItemTableModel
            extends MergeableTable.MergeableTableModel<ItemTemplate> {
        @Override
        public String[] declareColumns() {
            return new String[]{"", "Item Name", "Info"};
        }

        @Override
        public Object resolveValue(ItemTemplate row, int column) {
            switch (column) {
                case Col.PIC:
                    // The picture column returns the whole item, which the column-0 renderer
                    // draws.
                    return row;
                case Col.NAME:
                    return formatName(row);
                case Col.INFO:
                    return formatInfo(row);
                default:
                    return "?";
            }
        }

        private String formatName(ItemTemplate row) {
            StringBuilder msg = new StringBuilder();
            // A null or empty quantity shows as 1, and the weight part appears only when weight is
            // above 0, e.g. "3 Rope | 2.5 weight".
            String quantity = row.accessQuantity();
            if (null != quantity && !quantity.isEmpty())
                msg.append(quantity);
            else
                msg.append('1');

            msg.append(' ').append(row.accessName());

            float weight = row.accessWeight();
            if (weight > 0f)
                msg.append(" | ").append(weight).append(" weight");

            return msg.toString();
        }

        private String formatInfo(ItemTemplate row) {
            return row.accessInfo();
        }

        /**
         * These indices must follow the order of declareColumns.
         */
        private static interface Col {
            int PIC = 0;
            int NAME = 1;
            int INFO = 2;
        }
    }
}
