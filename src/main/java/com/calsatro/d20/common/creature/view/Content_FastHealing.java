/*
 * Shows a "Fast Healing" label, an integer text field and a "Regenerates" check box, filled from
 * the template when built and again by refresh. Edits reach a template only through commit, which
 * parses the field through getCreatureFastHealing. verify is a check callers can run before
 * commit. When the panel is not editable, the field is read-only and the check box is disabled.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.control.Verifiable;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Edits a template's fast-healing amount and regeneration flag.
 */
public class Content_FastHealing extends AbstractCreatureContent implements Verifiable {
    private final JCheckBox _checkRegen;
    private final JTextField _textFastHealing;

    public Content_FastHealing(CreatureTemplate template, boolean editable) {
        super(template, editable);
        this._textFastHealing = D20LF.T.fieldAnyInt("", 14);
        this._textFastHealing.setColumns(2);
        this._textFastHealing.setText(Integer.toString(template.getFastHeal()));
        this._textFastHealing.setSize(new Dimension(8, 14));
        this._checkRegen = D20LF.Bttn.check("Regenerates");
        this._checkRegen.setAlignmentY(Component.TOP_ALIGNMENT);
        // The check box is only ever switched on here, so a template that does not regenerate
        // leaves it unselected.
        if (template.isRegenerates()) {
            this._checkRegen.setSelected(true);
        }
        JLabel title = D20LF.L.labelCommon("Fast Healing");
        JComponent comps = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT));
        comps.setBorder(BorderFactory.createEmptyBorder());
        comps.add(title);
        comps.add(this._textFastHealing);
        comps.add(this._checkRegen);
        setLayout(new BorderLayout());
        add(comps, BorderLayout.WEST);
        // Read-only controls are set after the layout is built, so they are still shown, only
        // locked.
        if (!editable) {
            this._textFastHealing.setEditable(false);
            this._checkRegen.setEnabled(false);
        }
    }

    @Override
    public void refresh() {
        // Reloads both controls from accessCreature(), discarding any edits not yet committed.
        CreatureTemplate template = accessCreature();
        this._textFastHealing.setText(Integer.toString(template.getFastHeal()));
        this._checkRegen.setSelected(template.isRegenerates());
    }

    @Override
    public void verify() throws VerificationException {
        // Only an empty field is rejected here. Non-numeric text passes and is turned into 0 by
        // getCreatureFastHealing.
        if (this._textFastHealing.getText().length() == 0) {
            // Focus moves to the empty field before the throw, so the user lands on the entry to
            // fix.
            this._textFastHealing.requestFocus();
            throw new VerificationException("Creature must have a FastHealing");
        }
    }

    public int getCreatureFastHealing() {
        try {
            // Surrounding spaces are trimmed before parsing, and any text that cannot be parsed
            // gives 0.
            return Integer.parseInt(this._textFastHealing.getText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void commit(CreatureTemplate template) {
        // For example, " 7 " commits 7, while "x" or "" commits 0, because no verify call is made
        // here.
        template.setFastHeal(getCreatureFastHealing());
        template.setRegenerates(this._checkRegen.isSelected());
    }
}
