/*
 * Shows one row per money kind named in the rules' Rules.Money.NAMES, hiding zero amounts. Amounts
 * move between template and an Integer array indexed by kind. merge keeps the larger amount of
 * each kind.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

final class MergeableMoney
        extends MergeableBox<Integer[], MoneyRow> {
    /**
     * Static and shared by all instances. buildRows sets it to the number of names, and peekData,
     * pokeData and merge size their loops by it, so before buildRows runs they handle zero kinds.
     */
    private static int NUM_ROWS = 0;

    @Override
    protected List<MoneyRow> buildRows(Integer[] data) {
        // If the lookup throws, the stack trace is printed and the empty array makes zero rows.
        String[] NAMES = new String[0];
        try {
            NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Money.NAMES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        NUM_ROWS = NAMES.length;
        List<MoneyRow> rows = new ArrayList<MoneyRow>(NUM_ROWS);
        for (int i = 0; i < NUM_ROWS; i++)
            rows.add(new MoneyRow((byte) i, data));
        return rows;
    }

    @Override
    protected JComponent buildRow(MoneyRow rowData) {
        Integer amount = rowData._amount;
        // A zero amount returns null, so that kind gets no row.
        if (amount == 0)
            return null;

        return buildLabeledValueRow(rowData._name, amount.toString(), rowData);
    }

    @Override
    Integer[] peekData(CreatureTemplate template) {
        Integer[] rows = new Integer[NUM_ROWS];
        int i = NUM_ROWS;
        while (i-- > 0)
            rows[i] = template.getMoney((byte) i);
        return rows;
    }

    @Override
    void pokeData(CreatureTemplate template, Integer[] data) {
        int i = NUM_ROWS;
        while (i-- > 0)
            template.setMoney((byte) i, data[i]);
    }

    @Override
    MergeOp[] supportedOps() {
        return MergeableData.CAN_MERGE;
    }

    @Override
    Integer[] merge(Integer[] incoming, Integer[] existing) {
        Integer[] merged = new Integer[NUM_ROWS];
        int i = NUM_ROWS;
        while (i-- > 0)
            merged[i] = incoming[i] > existing[i] ? incoming[i] : existing[i];
        return merged;
    }

    @Override
    public String peekTitle() {
        return "Money";
    }
}
