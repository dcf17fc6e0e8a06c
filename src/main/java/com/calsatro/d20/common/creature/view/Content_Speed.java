/*
 * Edits a creature's single speed in a text field limited to non-negative integers. The creature
 * stores speed in squares; the field shows it in the user's preferred units and converts it back
 * to squares on commit. verify checks only that the field is not empty.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.Verifiable;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class Content_Speed extends AbstractCreatureContent implements Verifiable {
    private final AbstractApp _app;

    private final JTextField _textSpeed;

    public Content_Speed(AbstractApp app, CreatureTemplate template, boolean editable) {
        super(template, editable);
        _app = app;
        _textSpeed = D20LF.T.fieldNonNegInt("", 12, 2);
        _textSpeed.setFont(D20LF.F.common(16.0F));
        _textSpeed.setMaximumSize(new Dimension(LAF.Sizes.CREATURE_EDIT_HP));
        JComponent panel = PanelFactory.newClearPanel();
        PanelFactory.fixHeight(panel, 20);
        panel.add(_textSpeed);
        refresh(template.accessSpeeds().accessLegacySpeed());
        setLayout(new BorderLayout());
        add(D20PanelFactory.labeledAbove(panel, "Speed"), BorderLayout.CENTER);
        _textSpeed.setEditable(editable);
    }

    private void refresh(int speedInUnits) {
        // Despite the parameter name, the value is in squares; if the preference sets one square
        // at 5 units, 6 squares shows as 30.
        _textSpeed.setText(Integer.toString(_app.accessPreferences().accessUnits().fromSquaresToUnits(speedInUnits)));
    }

    @Override
    public void refresh() {
        refresh(accessCreature().accessSpeeds().accessLegacySpeed());
    }

    @Override
    public void verify() throws VerificationException {
        // Only emptiness is checked, and focus moves to the field so the user sees what to fill
        // in.
        if (_textSpeed.getText().length() == 0) {
            _textSpeed.requestFocus();
            throw new VerificationException("Creature must have a Speed");
        }
    }

    @Override
    public void commit(CreatureTemplate template) {
        // Text that fails to parse is swallowed, leaving the template's speed as it was.
        try {
            int speedInUnits = Integer.parseInt(_textSpeed.getText().trim());
            // Converts back to squares before storing, the reverse of the display step.
            template.accessSpeeds().assignLegacySpeed(_app.accessPreferences().accessUnits().fromUnitsToSquares(speedInUnits));
        } catch (NumberFormatException nfe) {
        }
    }
}
