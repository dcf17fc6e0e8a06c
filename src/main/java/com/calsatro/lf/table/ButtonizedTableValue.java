/*
 * Cell value carrying a Swing button that AbstractTableButtonMouseAdapter presses and clicks; it
 * also supplies the button's tooltip and a hand cursor.
 */
package com.calsatro.lf.table;

import com.calsatro.lf.ui.CursorProvider;
import com.calsatro.lf.ui.TooltipProvider;

import java.awt.Cursor;

import javax.swing.AbstractButton;

public class ButtonizedTableValue implements TooltipProvider, CursorProvider{
	private final static Cursor CURSOR = new Cursor(Cursor.HAND_CURSOR);

	private final AbstractButton _button; 
	
	public ButtonizedTableValue(AbstractButton button){
		_button = button;
	}
	
	public AbstractButton getButton(){
		return _button;
	}
	
	/**
	 * Treats the whole cell as the button; overrides can test cellX and cellY against a smaller
	 * area.
	 */
	public boolean isHit(TableClick click){
		return true;
	}
	
	@Override
	public String provideTooltip() {
		return _button.getToolTipText();
	}
	
	@Override
	public Cursor provideCursor() {
		return CURSOR;
	}

	@Override
	public String toString() {
		return provideTooltip();
	}
}
