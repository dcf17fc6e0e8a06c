/*
 * Edits a creature's subtype in an editable combo box that is filled with the rules' subtype
 * names. commit writes the trimmed text back to the template.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComboBox;

public class Content_SubType extends AbstractCreatureContent {
	
	private JComboBox _comboSubType;
	
	public Content_SubType(CreatureTemplate template, boolean editable) {
		super(template, editable);
		
		// If looking up the names fails for any reason, the combo falls back to one empty entry.
		try{
			_comboSubType=D20LF.Spcl.combo((String[])Rules.getInstance().getFieldValue("Rules.Type.SUBTYPENAMES"));
		}catch(Exception e){
			String[] empty={""};
			_comboSubType=D20LF.Spcl.combo(empty);
		}
		// Being editable lets the user type a subtype that is not in the list.
		_comboSubType.setEditable(true);
		_comboSubType.setSelectedItem(template.getSubType());
		
		// The width is fixed at the preferred width plus 5 pixels, measured after the current
		// subtype has been selected.
		PanelFactory.fixWidth(_comboSubType, _comboSubType.getPreferredSize().width + 5);
		
		_comboSubType.setEnabled(editable);
		
		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledAbove(_comboSubType, "Subtype"),BorderLayout.CENTER);
	}
	
	public String getCreatureSubType(){
		// A null selection gives "", and any other selection is trimmed, so " Fire " becomes
		// "Fire".
		if(null==_comboSubType.getSelectedItem())
			return "";
		else
			return _comboSubType.getSelectedItem().toString().trim();
	}

	@Override
	public void refresh() {
		_comboSubType.setSelectedItem(accessCreature().getSubType());
	}

	@Override
	public void commit(CreatureTemplate obj) {
		obj.setSubType(getCreatureSubType());
	}

}
