/*
 * Builds an options panel with one labelled skill combo box per fast-skill slot in the
 * preferences. Each box is preselected with the skill stored for its slot. Choosing an entry
 * writes it back to that slot, updates the application's matching action trigger, and saves the
 * preferences at once.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

class FastSkillsArea extends JComponent {
  private final AbstractApp _app;

  FastSkillsArea(AbstractApp app) {
    _app = app;

    // If the skill list cannot be loaded, every combo starts empty.
    String[] skills = fetchSkills();

    D20PreferenceModel_FastSkills prefs = app.accessPreferences().accessFastSkills();
    JComponent[] comps = new JComponent[prefs.size()];
    String[] texts = new String[comps.length];
    for (int i = 0; i < comps.length; i++) {
      JComboBox combo = D20LF.Spcl.combo(skills);
      combo.setSelectedItem(prefs.accessSkill(i));
      combo.addActionListener(new FastSkillComboAction(i));

      comps[i] = combo;
      // Labels are one-based, while slot indices stay zero-based.
      texts[i] = "Fast Skill " + Integer.toString(i + 1);
    }

    setLayout(new BorderLayout());
    add(D20LF.Pnl.labeled(texts, comps), BorderLayout.CENTER);
  }

  private String[] fetchSkills() {
    try {
      GenericSkillTemplate[] templates = _app.accessBinder_Skill().accessSkills();

      String[] skills = new String[templates.length];
      for (int i = templates.length; i-- > 0;)
        skills[i] = templates[i].getName();

      return skills;
    } catch (Exception e) {
      LoggingManager.severe(FastSkillsArea.class, "Failed to fetch skills", e);
    }

    return new String[0];
  }

  /**
   * Holds the slot index it was created with, so each combo updates only its own preference slot.
   */
  private class FastSkillComboAction implements ActionListener {
    private final int _index;

    private FastSkillComboAction(int index) {
      _index = index;
    }

    public void actionPerformed(ActionEvent ae) {
      JComboBox combo = (JComboBox) ae.getSource();
      String selected = (String) combo.getSelectedItem();

      // The slot is assigned before the save below, so the saved preferences include the new
      // choice.
      FastSkillsArea.this._app.accessPreferences().accessFastSkills().assignSkill(_index, selected);
      FastSkillsArea.this._app.updateActionSkillTrigger(_index, selected);

      FastSkillsArea.this._app.savePreferences();
    }
  }
}
