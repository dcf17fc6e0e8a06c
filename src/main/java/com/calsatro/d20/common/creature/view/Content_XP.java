/*
 * Edits a creature template's experience points as text: the field is filled from the template,
 * refreshed from the accessed creature, and its trimmed text is written back on commit.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JTextField;

public class Content_XP
        extends AbstractCreatureContent {

    /**
     * Created with the instance, so it already exists when the constructor body fills it.
     */
    private JTextField _xp = D20LF.L.creatureEditField("", 5);

    public Content_XP(CreatureTemplate creature,
                      boolean enableInput) {
        super(creature, enableInput);
        _xp.setText(String.valueOf(creature.getExperiencePoints()));

        setLayout(new BorderLayout());
        add(D20PanelFactory.labeledAbove(_xp, "XP"));

        _xp.setEditable(enableInput);
    }

    @Override
    public void requestFocus() {
        _xp.requestFocus();
    }

    @Override
    public void refresh() {
        _xp.setText(accessCreature().getExperiencePoints());
    }

    @Override
    public void commit(CreatureTemplate creature) {
        creature.setExperiencePoints(_xp.getText().trim());
    }
}
