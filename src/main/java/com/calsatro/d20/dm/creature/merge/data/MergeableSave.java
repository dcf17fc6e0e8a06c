/*
 * Base for the Fort, Ref and Will save rows. Each subclass looks up its save id in Rules, and that
 * id selects the template's save value and, through Rules.Save.getFullName, the caption.
 * updateContentMore remembers the displayed value. A click, enabled only with a target, builds a
 * SavingThrow from the name and that value and hands it to the app's saving-throw listener for the
 * target.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.SavingThrow;

import javax.swing.JLabel;

abstract class MergeableSave
        extends MergeableLabeledValue<Byte> {
    /**
     * Last value shown by updateContent; doClick unboxes it, so updateContent must run before any
     * click.
     */
    private Byte _data;

    static final class Fort
            extends MergeableSave {

        @Override
        protected byte id() {
            // If the rules lookup throws, the trace is printed and 0 is used; Ref and Will use 1
            // and 2 in the same way.
            byte retv = 0;

            try {
                retv = ((Byte) Rules.getInstance()
                        .getFieldValue("Rules.Save.FORT")).byteValue();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return retv;
        }

    }

    static final class Ref
            extends MergeableSave {

        @Override
        protected byte id() {
            byte retv = 1;

            try {
                retv = ((Byte) Rules.getInstance()
                        .getFieldValue("Rules.Save.REF")).byteValue();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return retv;
        }

    }

    static final class Will
            extends MergeableSave {

        @Override
        protected byte id() {
            byte retv = 2;

            try {
                retv = ((Byte) Rules.getInstance()
                        .getFieldValue("Rules.Save.WILL")).byteValue();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return retv;
        }

    }

    /**
     * Resolved through Rules on every call, including each peekData and pokeData.
     */
    protected abstract byte id();

    @Override
    protected String peekLabelText() {
        // If the name lookup throws, the caption is a single "'".
        String retv = "'";

        try {
            retv = (String) Rules.getInstance()
                    .invokeMethod("Rules.Save.getFullName", new Object[]{id()});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retv;
    }

    @Override
    protected void updateContentMore(JLabel label, Byte data) {
        this._data = data;
    }

    @Override
    Byte peekData(CreatureTemplate template) {
        return template.getSave(id());
    }

    @Override
    void pokeData(CreatureTemplate template, Byte data) {
        template.setSave(id(), data);
    }

    @Override
    protected void doClick() {
        String name = "'";

        try {
            name = (String) Rules.getInstance()
                    .invokeMethod("Rules.Save.getFullName", new Object[]{id()});
        } catch (Exception e) {
            e.printStackTrace();
        }

        SavingThrow save = new SavingThrow(name, this._data.byteValue());
        peekApp().useAsSavingThrowListener(peekTarget()).recognizeSavingThrow(save);
    }
}
