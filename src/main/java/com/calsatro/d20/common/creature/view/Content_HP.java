/*
 * Edits a creature's current and maximum hit points in two integer text fields joined by a
 * RatioTextField; the fields are loaded from the template and written back by commit.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.RatioTextField;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class Content_HP extends AbstractCreatureContent {
    private final RatioTextField _ratioField;
    private final JTextField _textHP;
    private final JTextField _textHPMax;

    public Content_HP(CreatureTemplate template, boolean editable) {
        super(template, editable);
        setMaximumSize(LAF.Sizes.CREATURE_EDIT_HP);
        int ff = 16;
        this._textHP = D20LF.T.fieldAnyInt("0", ff);
        this._textHP.setColumns(4);
        this._textHP.setHorizontalAlignment(SwingConstants.CENTER);
        this._textHPMax = D20LF.T.fieldAnyInt("0", ff);
        this._textHPMax.setColumns(4);
        this._textHPMax.setHorizontalAlignment(SwingConstants.CENTER);
        this._textHP.setText(Short.toString(template.getHP()));
        this._textHPMax.setText(Short.toString(template.getHPMax()));
        Box areaHPEdits = Box.createHorizontalBox();
        this._ratioField = new RatioTextField(this._textHP, this._textHPMax);
        areaHPEdits.add(this._ratioField);
        if (!editable) {
            this._textHP.setEditable(false);
            this._textHPMax.setEditable(false);
        }
        setLayout(new BorderLayout());
        add(D20PanelFactory.labeledLeftColorBox(areaHPEdits, "HP", null, null, LAF.Colors.TABLE_HEADER_TEXT, LAF.Colors.TABLE_HEADER_BG), BorderLayout.CENTER);
    }

    /**
     * Empty text counts as 1; any other text goes through Short.parseShort, which throws
     * NumberFormatException for non-numbers or for values outside -32768 to 32767.
     */
    public short getHP() {
        String txt = this._textHP.getText();
        if (txt.length() == 0) {
            return 1;
        }
        return Short.parseShort(txt);
    }

    public short getHPMax() {
        String txt = this._textHPMax.getText();
        if (txt.length() == 0) {
            return 1;
        }
        return Short.parseShort(txt);
    }

    public void verify() throws VerificationException {
        // Parsed only so that unreadable HP text fails during verification; the current HP has no
        // lower bound here.
        getHP();
        int hpMax = getHPMax();
        // An empty field reads as 1 and passes, while "0" or "-5" fails.
        if (hpMax < 1) {
            throw new VerificationException("Creature must have at least 1 maximum HP");
        }
    }

    @Override
    public void refresh() {
        CreatureTemplate template = accessCreature();
        this._textHP.setText(Short.toString(template.getHP()));
        this._textHPMax.setText(Short.toString(template.getHPMax()));
    }

    @Override
    public void commit(CreatureTemplate template) {
        // Empty fields are written as 1, by the same rule the getters use.
        template.setHP(getHP());
        template.setHPMax(getHPMax());
    }
}
