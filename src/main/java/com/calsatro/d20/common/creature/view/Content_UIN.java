/*
 * Offers a single button that rolls a fresh UIN for a creature built from the edited template,
 * choosing the UIN kind from the template's team. The old and new values and the map UIN are
 * reported on standard output; refresh and commit have empty bodies.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

public class Content_UIN extends AbstractCreatureContent {

    private JButton _buttonGenerate;
    private CreatureTemplate _template;

    public Content_UIN(CreatureTemplate creatureTemplate, boolean enableInput) {
        super(creatureTemplate, enableInput);

        _template = creatureTemplate;

        _buttonGenerate = LAF.Button.common(new RollUIN());

        String buttonText = "Roll UIN";
        _buttonGenerate.setText(buttonText);

        String tooltip = "Roll for a new UIN based on Team affiliation.";
        _buttonGenerate.setToolTipText(tooltip);

        JPanel panel = PanelFactory.newFloatingPanelH(_buttonGenerate);

        setLayout(new BorderLayout());
        add(panel);

    }

    private class RollUIN extends AbstractAction{

        @Override
        public void actionPerformed(ActionEvent ae) {

            // A new in-play creature is built from the template on each click, and the rolled UIN
            // is set on that creature rather than on the template.
            CreatureInPlay mob = new CreatureInPlay(_template);

            System.out.println("Mob UIN is " + mob.getUIN());
            // Team 1 draws a Player-kind UIN; every other team value draws a Creature-kind UIN.
            if(mob.getTemplate().getTeam() == 1){
                mob.setUIN(GameModel.generateUIN(GameModel.UINType.Player));
            } else {
                mob.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));
            }

            System.out.println("Mob UIN is " + mob.getUIN());

            System.out.println("Mob Map UIN is " + mob.getMapUIN());

        }
    }

    /**
     * Empty: the panel holds no field to reload from the creature or to write back to it.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void commit(CreatureTemplate creatureTemplate) {
    }

}
