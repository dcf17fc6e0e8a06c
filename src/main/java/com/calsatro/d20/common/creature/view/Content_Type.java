/*
 * Shows an editable combo box for a creature template's type, filled from the rule set's type
 * names. It writes the trimmed choice back to the template on commit, and refresh reloads the
 * accessed creature's current type into it.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComboBox;

public class Content_Type extends AbstractCreatureContent {

    private JComboBox _comboType;

    /**
     * Inputs for {@link CreatureTemplate}:
     * <li>Type
     */
    public Content_Type(CreatureTemplate creature, boolean enableInput) {
        super(creature, enableInput);

        try {
            // The list comes from a rules field read by name and cast to String[]; any exception
            // here is only printed.
            _comboType = D20LF.Spcl.combo((String[])Rules.getInstance().getFieldValue("Rules.Type.NAMES"));
        } catch (Exception e){
            e.printStackTrace();
        }
        // Editable, so a type that is not in the rules list can be typed in, and a template's
        // existing type shows even when the list lacks it.
        _comboType.setEditable(true);
        _comboType.setSelectedItem(creature.getType());
        PanelFactory.fixWidth(_comboType, _comboType.getPreferredSize().width + 5);
        _comboType.setEnabled(enableInput);

        setLayout(new BorderLayout());
        add(D20PanelFactory.labeledAbove(_comboType, "Race/Type"));
    }

    /**
     * Returns the creature type from {@link #_comboType}
     * @return String
     */
    public String getCreatureType() {

		// Surrounding whitespace of a typed entry is dropped before it reaches the template.
		return _comboType.getSelectedItem().toString().trim();

    }

    @Override
    public void refresh() {
        _comboType.setSelectedItem(accessCreature().getType());
    }

    @Override
    public void commit(CreatureTemplate creature) {
        creature.setType(getCreatureType());
    }
}
