/*
 * Edits a creature template's alignment in an editable combo box, so typed text is accepted as
 * well as list entries. The constructor loads the passed template, refresh reloads from
 * accessCreature(), and commit stores the selected item's string form into the given template.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComboBox;

public class Content_Alignment extends AbstractCreatureContent
{
	private JComboBox _comboAlign;
	
	public Content_Alignment(CreatureTemplate template, boolean editable)
	{
		super(template, editable);
		
		_comboAlign = D20LF.Spcl.comboAlign();
		_comboAlign.setEditable(true);
		_comboAlign.setSelectedItem(template.getAlignment());
		
		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledAbove(_comboAlign, "Alignment"), BorderLayout.CENTER);
		
		// A disabled combo box blocks both picking from the list and typing.
		_comboAlign.setEnabled(editable);
	}
	
	@Override
	public void refresh()
	{
		_comboAlign.setSelectedItem(accessCreature().getAlignment());
	}

	@Override
	public void commit(CreatureTemplate template)
	{
		template.setAlignment(_comboAlign.getSelectedItem().toString());
	}
}
