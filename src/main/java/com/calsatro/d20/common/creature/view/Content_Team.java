/*
 * Shows a creature's team in a combo box whose selected index is the team number, read from the
 * template and written back as a byte.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComboBox;

public class Content_Team extends AbstractCreatureContent {

    private JComboBox _comboTeam = D20LF.Spcl.comboTeam();

    public Content_Team(CreatureTemplate template, boolean editable) {
        super(template, editable);
        _comboTeam.setSelectedIndex(template.getTeam());
        setLayout(new BorderLayout());
        add(D20PanelFactory.labeledAbove(_comboTeam, "Team"), BorderLayout.CENTER);
        // Read-only content disables the combo instead of hiding it, so the team stays visible.
        _comboTeam.setEnabled(editable);
    }

    @Override
    public void refresh() {
        _comboTeam.setSelectedIndex(accessCreature().getTeam());
    }

    public void commit(CreatureTemplate template) {
        // The index is cast to byte, so each combo position is a team number; with nothing
        // selected, -1 is stored.
        template.setTeam((byte) _comboTeam.getSelectedIndex());
    }
}
