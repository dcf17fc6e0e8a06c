/*
 * Rolls one named skill for each selected creature, with no upper limit on how many, and keeps an
 * attached menu item's label in step when the skill is renamed.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class CreatureTrigger_SpecificSkill extends CreatureTrigger_Abstract {
    private String _skillName;

    private JMenuItem _menuItem;

    public CreatureTrigger_SpecificSkill(final AbstractApp app, final String skillName, KeyStroke key, char accel) {
        // The KeyStroke constructor registers the key and marks it as accelerator; the char
        // accelerator then replaces that mark, except on Mac.
        super(skillName, key, app);
        overrideAccelerator(accel);

        this._skillName = skillName;
        assignMaxTargetsToCeiling();
    }

    public void attachMenuItem(JMenuItem menuItem) {
        this._menuItem = menuItem;
    }

    public void setSkillName(final String skillName) {
        // Must run on the Swing event thread, because it edits the menu item's text.
        D20LF.throwIfNotEventThread();

        this._skillName = skillName;

        if (null != _menuItem)
            _menuItem.setText(skillName);
    }

    @Override
    protected void trigger(final AbstractCreatureInPlay[] targetedCreatures) {
        D20LF.throwIfNotEventThread();

        final AbstractApp app = accessApp();
        for (int i = 0; i < targetedCreatures.length; i++) {
          // The skill is looked up by its current name on each creature's own template, so
          // renaming changes what later triggers roll.
          GenericSkill skill =
              targetedCreatures[i].getTemplate().getSkills().accessSkillByName(_skillName, app);

          app.useAsSkillRollListener(targetedCreatures[i]).recognizeSkillRoll(skill);
        }
    }
}
