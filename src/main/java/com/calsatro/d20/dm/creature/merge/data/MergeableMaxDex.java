/*
 * Maps the max Dex bonus to and from text, where -1 means "none" and shows as empty. Empty or
 * unparsable text stores -1, e.g. "x" stores -1 and "4" stores 4.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableMaxDex
        extends MergeableLabeledValue<String> {
    @Override
    protected String peekLabelText() {
        return "Max Dex Bonus";
    }

    @Override
    String peekData(CreatureTemplate template) {
        short maxDexBonus = template.getMaxDexBonus();
        return maxDexBonus != -1 ? Short.toString(maxDexBonus) : "";
    }

    @Override
    void pokeData(CreatureTemplate template, String data) {
        try {
            template.setMaxDexBonus(data.isEmpty() ? (short) -1 : Short.parseShort(data));
        } catch (Exception e) {
            template.setMaxDexBonus((short) -1);
        }
    }
}
