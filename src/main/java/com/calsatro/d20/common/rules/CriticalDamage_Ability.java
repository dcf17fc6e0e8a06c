/*
 * Decides a creature's condition from its hit points and one chosen ability score, and offers a
 * combo box for choosing that ability. Ability IDs, names and the default ability come from
 * reflective lookups on Rules. Any failed lookup is printed, and the stored ID then stays at the
 * fallback value 2. resolve uses the chosen score as the negative hit-point threshold between
 * dying and dead.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class CriticalDamage_Ability extends CriticalDamageRule {

    private static final long serialVersionUID = 4336858982421641422L;
    public static final String NAME = "Ability";
    private byte _ability = 2;

    public CriticalDamage_Ability() {
        try {
            // If this lookup throws, the field keeps its initializer value of 2.
            _ability = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.CON");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte getAbility() {
        return this._ability;
    }

    public void setAbility(byte ability) {
        byte[] IDS = new byte[0];
        try {
            // If the ID list cannot be fetched it stays empty, so every ability is then rejected
            // and the CON fallback below applies.
            IDS = (byte[]) Rules.getInstance().getFieldValue("Rules.Ability.IDS");
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (byte valid : IDS) {
            if (valid == ability) {
                this._ability = ability;
                return;
            }
        }

        LoggingManager.severe(CriticalDamage_Ability.class, "Prevented illegal ability ID: " + ability);
        this._ability = 2;
        try {
            this._ability = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.CON");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DeathCondition resolve(AbstractApp<?> app, int hp, CreatureTemplate ctr) {

        if (hp > 0) {
            return CriticalDamageRule.DeathCondition.Alive;
        }
        byte ability = ctr.getAbilityScore(this._ability);
        // Scores of -127 or 127 mean dead regardless of hit points.
        if (ability == -127 || ability == 127) {
            return CriticalDamageRule.DeathCondition.Dead;
        } else if (hp == 0) {
            return CriticalDamageRule.DeathCondition.Disabled;
        } else if (hp > -ability) {
            return ctr.getFeats().hasFeat_Diehard() ? CriticalDamageRule.DeathCondition.Disabled : CriticalDamageRule.DeathCondition.Dying;
        } else {
            return CriticalDamageRule.DeathCondition.Dead;
        }
    }

    public String getName() {
        return NAME;
    }

    protected JComponent buildContent() {
        String[] NAMES = new String[0];
        try {
            NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final JComboBox<String> comboAbilities = D20LF.Spcl.combo(NAMES);
        String ability = "";
        try {
            ability = (String) Rules.getInstance().invokeMethod("Rules.Ability.getName", CriticalDamage_Ability.this._ability);
        } catch (Exception e) {
            e.printStackTrace();
        }
        comboAbilities.setSelectedItem(ability);
        class SelectionAction implements ActionListener {
            public void actionPerformed(ActionEvent ae) {
                // The selected combo position is stored directly as the ability ID, and the
                // listener is notified after each change.
                CriticalDamage_Ability.this._ability = (byte) comboAbilities.getSelectedIndex();
                CriticalDamage_Ability.this.notifyListener();
            }
        }
        comboAbilities.addActionListener(new SelectionAction());
        return comboAbilities;
    }
}
