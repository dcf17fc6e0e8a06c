/*
 * Wraps a single large-font checkbox as a card row, exposing only its enabled and selected state.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class CardRow_Checkbox extends JComponent{
	private final JCheckBox _check;
	
	public CardRow_Checkbox(final String name){
		// With only a name, the name also serves as the tooltip and there is no listener.
		this(name, null, name);
	}
	
	/**
	 * Reads the label and tooltip from the action's NAME and SHORT_DESCRIPTION and attaches the
	 * action only as a listener.
	 */
	public CardRow_Checkbox(Action action){
		this(
				(String)action.getValue(Action.NAME), 
				action, 
				(String)action.getValue(Action.SHORT_DESCRIPTION));
	}
	
	public CardRow_Checkbox(final String name, final ActionListener action, final String tooltip){
		this._check = D20LF.Bttn.check(name);

		this._check.setFont(D20LF.F.common(22.0F));

		if(null != action)
			this._check.addActionListener(action);
		if(null != tooltip)
			this._check.setToolTipText(tooltip);
		
		setLayout(new BorderLayout());
		add(this._check);
		
	}
	
	@Override
	public void setEnabled(final boolean state){
		this._check.setEnabled(state);
	}
	
	public boolean isSelected(){
		return this._check.isSelected();
	}

	public void setSelected(final boolean selected){
		this._check.setSelected(selected);
	}
}
