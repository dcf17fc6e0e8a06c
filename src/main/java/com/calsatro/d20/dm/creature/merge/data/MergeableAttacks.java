/*
 * Handles the attacks section of a creature merge: it reads and writes a template's attack list,
 * shows each attack as a row and combines two lists. merge keeps every incoming attack in its
 * order and appends only the existing attacks that no incoming attack replaces by name. When a
 * target creature is shown, buttons above the rows start an attack or repeat the last attack for
 * it.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Common;
import com.calsatro.d20.common.creature.view.Content_Attacks;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class MergeableAttacks extends MergeableBox<ArrayList<CreatureAttack>, CreatureAttack> {
    private static final Logger lg = Logger.getLogger(MergeableAttacks.class);

    @Override
    protected List<CreatureAttack> buildRows(ArrayList<CreatureAttack> data) {
        // Each attack is one row; the same list is returned, not a copy.
        return data;
    }

    @Override
    protected JComponent buildRow(CreatureAttack attack) {
        // Row text is the signed to-hit total, then the name, then the damage description in
        // parentheses.
        String text = D20LF.Frmt.plusMinus(attack.getTotalToHitModifiers()).toString() + ' ' + attack.getName() + " (" + attack.formatDamageDescription() + ')';
        return buildValueRow(text, attack);
    }

    @Override
    protected String formatValueTooltip(CreatureAttack attack) {
        return Content_Attacks.formatTooltip(peekApp(), attack);
    }

    @Override
    ArrayList<CreatureAttack> peekData(CreatureTemplate template) {
        return template.getAttacks();
    }

    @Override
    void pokeData(CreatureTemplate template, ArrayList<CreatureAttack> data) {
        template.setAttacks(data);
    }

    @Override
    MergeOp[] supportedOps() {
        return CAN_MERGE;
    }

    @Override
    ArrayList<CreatureAttack> merge(ArrayList<CreatureAttack> incoming, ArrayList<CreatureAttack> existing) {
        // isHit marks incoming attacks already used to replace an existing one, so each incoming
        // attack absorbs at most one existing attack of its name.
        int numIncoming = incoming.size();
        boolean[] isHit = new boolean[numIncoming];
        ArrayList<CreatureAttack> toAdd = new ArrayList<>();

        for (final CreatureAttack existingAttack : existing) {
            String existingName = existingAttack.getName();

            // An existing attack is dropped when an unmatched incoming attack shares its name
            boolean hit = false;
            for (int i = 0; i < numIncoming; i++) {
                CreatureAttack incomingAttack = incoming.get(i);
                // Example: with incoming [Claw, Bite] and existing [Bite, Bite, Tail], the first
                // existing Bite uses incoming index 1 and is dropped. The second Bite finds no
                // unused match and is kept, as is Tail.
                if (!isHit[i]) {
                    if (existingName.equals(incomingAttack.getName())) {
                        lg.debug("Absorbing: " + incomingAttack + " at index: " + i);
                        isHit[i] = true;
                        hit = true;
                        break;
                    }
                }
            }
            if (!hit)
                toAdd.add(existingAttack);
        }

        // Incoming attacks come first in their own order, followed by the surviving existing ones
        // in theirs, so the example gives [Claw, Bite, Bite, Tail]. Neither input list is
        // modified.
        ArrayList<CreatureAttack> mergedAttacks = new ArrayList<>(incoming);
        mergedAttacks.addAll(toAdd);
        return mergedAttacks;
    }

    @Override
    public String peekTitle() {
        return "Attacks";
    }

    @Override
    protected JComponent buildPreRowContent() {
        // Without a target creature no buttons are offered and null is returned.
        if (hasTarget()) {
            JComponent area = LAF.Area.clear(new GridLayout(1, 2, 2, 0));
            area.add(LAF.Button.common(new AbstractAction("Choose Attack") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Menu_Creature_Common.CreatureTrigger_Attack.attack(peekApp(), peekTarget());
                }
            }));
            area.add(LAF.Button.common(new AbstractAction("Last Attack") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Menu_Creature_Common.CreatureTrigger_RepeatAttack.lastAttack(peekApp(), peekTarget());
                }
            }));
            return area;
        }
        return null;
    }

}
