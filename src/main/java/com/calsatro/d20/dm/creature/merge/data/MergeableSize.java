/*
 * Shows the creature's size byte as the name returned by Rules.Size.getName, and copies the byte
 * between template and row. If that lookup throws, the trace is printed and the row shows "'".
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableSize
        extends MergeableLabeledValue<Byte> {
    @Override
    protected String peekLabelText() {
        return "Size";
    }

    @Override
    protected String formatData(Byte data) {
        String retv = "'";

        try {
            retv = (String) Rules.getInstance()
                    .invokeMethod("Rules.Size.getName", new Object[]{data.byteValue()});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retv;
    }

    @Override
    Byte peekData(CreatureTemplate template) {
        return template.getSize();
    }

    @Override
    void pokeData(CreatureTemplate template, Byte data) {
        template.setSize(data.byteValue());
    }
}
