/*
 * Chooses dice artwork for Swing buttons and keeps the chosen dice style in a preferences file.
 * initialize reads the style name from that file, or falls back to a default, and builds the
 * DiceResources that every instance method draws icons from, so it must run before any of them.
 * updateDiceStyle reloads resources from a directory and writes the resulting path back to the
 * same file, where the next initialize will read it. The button builders pick icons by die sides
 * and by the isAD flag, using 20 sides when a CustomDice holds no fixed Dice.
 */
package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.dice.CustomDice;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceRollListener;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public final class DiceLAF {

	private DiceResources _diceResources;
	
	private String _diceColor;

	public void initialize(File diceStylePref) {
		try{
			// The whole file content becomes the style name; a missing file means the default
			// style.
			if(diceStylePref.isFile()){
				_diceColor = new String(FileLibrary.getBytesFromSmallFile(diceStylePref));
			}
			else{
				_diceColor = "dice-blue";
			}
		}
		catch(Exception exc){
			// On a read failure the style is null, and DiceResources is still built with that
			// null.
			_diceColor = null;
			LoggingManager.warn(DiceLAF.class, "Failed to load dice prefs", exc);
		}
		
		_diceResources = new DiceResources(_diceColor);
	}

	/**
	 * Each side count i in the list becomes a CustomDice labelled "d"+i around new Dice(1, i, 0),
	 * kept in input order; for example [6, 20] gives d6 and d20.
	 */
	public static ArrayList<CustomDice> defineCommonDice(ArrayList<Integer> available) {
		ArrayList<CustomDice> cds = new ArrayList<CustomDice>();
		
		Iterator<Integer> sides = available.iterator();
		while( sides.hasNext() ){
			int i = sides.next().intValue();
			CustomDice die = new CustomDice(new Dice( 1, i, 0 ), "d"+i);
			cds.add(die);
		}
		return cds;
	}

	/**
	 * The stored style is whatever path DiceResources reports after loading diceDir, not diceDir
	 * itself; a failed write is only logged, so the in-memory style can differ from the file.
	 */
	public void updateDiceStyle(File diceStylePref, String diceDir) {
		_diceResources.loadDice(diceDir);
		_diceColor = _diceResources.getCurrentDiePath();
		
		try{
			FileLibrary.writeDataToFile(_diceColor.getBytes(), diceStylePref);
		}
		catch(Exception exc){
            LoggingManager.warn(DiceLAF.class, "Failed to write dice dir pref", exc);
		}
		
	}

	public String getDiceColor() {
		return _diceColor;
	}

	public void changeDieStyle(CustomDice _customDice, JButton but) {
		// A CustomDice without fixed Dice (an expression) is drawn with the 20-sided icons.
		int die = _customDice.getDice() != null ? _customDice.getDice().getSides() : 20;
		but.setIcon(_diceResources.getDiceIcon(die, false));
		but.setRolloverIcon(_diceResources.getDiceHoverIcon(die, false));
		but.setPressedIcon(_diceResources.getDiceClickIcon(die, false));

		// The plain icons are set first and replaced by the alternate set (flag true) only for
		// isAD dice.
		if(_customDice.getDice() != null && _customDice.getDice().isAD()){
			but.setIcon(_diceResources.getDiceIcon(die, true));
			but.setRolloverIcon(_diceResources.getDiceHoverIcon(die, true));
			but.setPressedIcon(_diceResources.getDiceClickIcon(die, true));
		}
		
		but.repaint();
	}

	public JButton buildCustomDiceButton(CustomDice dice,
										 DiceRollListener listener) {
		// Wraps the listener in a RollCustomDiceAction, so a click rolls this CustomDice.
		return buildCustomDiceButton(dice, new RollCustomDiceAction(dice, listener));
	}

	public JButton buildCustomDiceButton(CustomDice dice,
										 RollCustomDiceAction action){
		int Sides = 20;
		
		if(dice.getDice()!=null){
			Sides = dice.getDice().getSides();
			ImageIcon icon = _diceResources.getDiceIcon(Sides, false);
			ImageIcon iconHover = _diceResources.getDiceHoverIcon(Sides, false);
			ImageIcon iconPress = _diceResources.getDiceClickIcon(Sides, false);
		
			if(dice.getDice().isAD()){
				icon = _diceResources.getDiceIcon(Sides, true);
				iconHover = _diceResources.getDiceHoverIcon(Sides, true);
				iconPress = _diceResources.getDiceClickIcon(Sides, true);
			}
			
			return createDiceButton(action, icon, iconHover, iconPress);
		}
		else{
			ImageIcon icon = _diceResources.getDiceIcon(Sides, false);
			ImageIcon iconHover = _diceResources.getDiceHoverIcon(Sides, false);
			ImageIcon iconPress = _diceResources.getDiceClickIcon(Sides, false);
			return createDiceButton(action, icon, iconHover, iconPress);
		}
	}

    /**
     * The Action supplies the click handling; the three icons give the normal, pressed and
     * rollover looks.
     */
    public static JButton createDiceButton(Action action, ImageIcon icon, ImageIcon iconHover, ImageIcon iconPress) {
		final JButton button = new JButton(action);

		button.setCursor(LAF.HAND_CURSOR);
		button.setName("IconOnlyButton");
		button.setIcon(icon);
		button.setPressedIcon(iconPress);
		button.setRolloverIcon(iconHover);

		return button;
	}

}
