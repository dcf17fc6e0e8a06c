/*
 * Shows a creature's space and reach as two combo boxes of distances from 5 to 50 in steps of 5.
 * List index i maps to the stored value i + 1. Edits stay in the boxes until commit writes them,
 * and this panel sends no change notification of its own.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComboBox;

public class Content_SpaceAndReach extends AbstractCreatureContent {

	private JComboBox _comboSpace;
    private JComboBox _comboReach;

    public Content_SpaceAndReach(CreatureTemplate template, boolean editable) {
		super(template, editable);
        // Stored values must be 1 to 10 to select an entry; a reach of 3 selects index 2, shown as
        // "15".
        String[] m_dist = {"5", "10", "15", "20", "25", "30", "35", "40", "45", "50"};

        _comboSpace = D20LF.Spcl.combo(m_dist);
        _comboSpace.setSelectedIndex(template.getFace().width - 1);

        _comboReach = D20LF.Spcl.combo(m_dist);
        _comboReach.setSelectedIndex(template.getReach() - 1);

        setLayout(new BorderLayout(2, 0));
        add(D20PanelFactory.labeledAbove(_comboSpace, "Space"), BorderLayout.WEST);
        add(D20PanelFactory.labeledAbove(_comboReach, "Reach"), BorderLayout.EAST);
        
        if(!editable){
        	_comboSpace.setEnabled(false);
        	_comboReach.setEnabled(false);
        }
	}


	@Override
	public void refresh() {
		CreatureTemplate template = accessCreature();
		_comboSpace.setSelectedIndex(template.getFace().width - 1);
	    _comboReach.setSelectedIndex(template.getReach() - 1);
	}


	@Override
	public void commit(CreatureTemplate template) {
		int space = _comboSpace.getSelectedIndex() + 1;
		// Index 2 gives space 3 and a 3 by 3 face, so any height the face had is replaced by its
		// width.
		template.setFace(new Dimension(space, space));
		template.setReach((byte) (_comboReach.getSelectedIndex() + 1));
	}
}
