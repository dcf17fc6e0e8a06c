/*
 * Edits a Dice as three integer fields laid out as "N d S + M", each with its own tumbler. Typing
 * in any field reparses all three into the held Dice and notifies change listeners only when every
 * value is accepted. Tumbler steps go through the Dice's change methods, which can refuse with a
 * beep, and on success rewrite the field. resolveDice returns a new Dice built from the held one.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.Dice;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.ChangeEventPanel;

import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * UI of dice use only for <code>#_#d#+#</code>.
 *
 */
public class DicePanel_Simple
extends ChangeEventPanel {
	private Dice _dice;
	
	private D20TextFieldWithTumbler _textWithTumbler_Num;
	private D20TextFieldWithTumbler _textWithTumbler_Sides;
	private D20TextFieldWithTumbler _textWithTumbler_Mod;
	
	private JLabel _labelD;
	private JLabel _labelMod;

	/**
	 * New 1d6+0.
	 */
	public DicePanel_Simple() {
		this(new Dice(1, 6));
	}
	
	public DicePanel_Simple(Dice dice) {
		this( dice, true );
	}
	
	public DicePanel_Simple(Dice dice, boolean copyDice) {
		// With copyDice false, edits are written straight into the caller's Dice instance.
		_dice = copyDice ? new Dice(dice) : dice;
		buildContent();
	}
	
	protected void buildContent() {
        final int fontSize = 16;

		// One listener instance serves all three documents, so an edit in any field rereads every
		// field.
		TextFieldCapture capture = new TextFieldCapture();
		
		_textWithTumbler_Num = new D20TextFieldWithTumbler(
				buildContent_Text(Integer.toString(_dice.getNum()), fontSize, capture, false),
				1,
				new NumTumbler());
		_textWithTumbler_Sides = new D20TextFieldWithTumbler(
				buildContent_Text(Integer.toString(_dice.getSides()), fontSize, capture, false),
				1,
				new SidesTumbler());
		_textWithTumbler_Mod = new D20TextFieldWithTumbler(
				buildContent_Text(Integer.toString(_dice.getMod()), fontSize, capture, true),
				1,
				new ModTumbler());
		
		_labelD = D20LF.L.labelCommon("d", fontSize);
		_labelMod = D20LF.L.labelCommon("+", fontSize);

		setOpaque( false );
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(_textWithTumbler_Num);
		add(_labelD);
		add(_textWithTumbler_Sides);
		add(_labelMod);
		add(_textWithTumbler_Mod);
	}
	
	public Dice resolveDice() {
		return new Dice(_dice);
	}
	
	private class TextFieldCapture extends ContentChangedAdapter {
		protected void recognizeChange() {
			// Each value is tried on its own, so valid fields still reach the Dice when another
			// fails. For "2", "" and "3", num and mod are set, sides is not, and listeners are not
			// notified.
			boolean valid = true;
			
			try {
				_dice.setNum(accessNum());
			} catch (UserVisibleException uve) {
				valid = false;
				LoggingManager.info(TextFieldCapture.class, uve.getMessage());
			}
			
			try {
				_dice.setSides(accessSides());
			} catch (UserVisibleException uve) {
				valid = false;
				LoggingManager.info(TextFieldCapture.class, uve.getMessage());
			}
			
			try {
				_dice.setMod(accessMod());
			} catch (UserVisibleException uve) {
				valid = false;
				LoggingManager.info(TextFieldCapture.class, uve.getMessage());
			}
			
			if (valid)
				notifyChangeListeners();
		}
	}
	
	private class NumTumbler implements D20TumblerListener {
		public void recognizeTumblerDelta(int delta) {
			// A refused change beeps and leaves the field alone. On success, the setText inside
			// updateNum also fires the document listener, so listeners may hear about one step
			// more than once.
			if (_dice.changeNum(delta)) {
				updateNum(_dice.getNum());
				_textWithTumbler_Num.recognizeTumblerActivity();
			}
			else
				Toolkit.getDefaultToolkit().beep();
		}
	}
	
	private class SidesTumbler implements D20TumblerListener {
		public void recognizeTumblerDelta(int delta) {
			if (_dice.changeSides(delta)) {
				updateSides(_dice.getSides());
				_textWithTumbler_Sides.recognizeTumblerActivity();
			}
			else
				Toolkit.getDefaultToolkit().beep();
		}
	}
	
	private class ModTumbler implements D20TumblerListener {
		public void recognizeTumblerDelta(int delta) {
			if (_dice.changeMod(delta)) {
				updateMod(_dice.getMod());
				_textWithTumbler_Mod.recognizeTumblerActivity();
			}
			else
				Toolkit.getDefaultToolkit().beep();
		}
	}
	
	//+[Num]
	/**
	 * @see #updateNum(int)
	 */
	public int accessNum()
	throws UserVisibleException {
		try{
			return Integer.parseInt(_textWithTumbler_Num.getText());
		}catch(NumberFormatException nfe){
			throw new  UserVisibleException("Number of dice must have a valid value.");
		}
	}
	
	public void updateNum(int num) {
		_textWithTumbler_Num.setText(Integer.toString(num));
		notifyChangeListeners();
	}
	//-[Num]
	
	//+[Sides]
	/**
	 * @see #updateSides(int)
	 */
	public int accessSides()
	throws UserVisibleException {
		try{
			return Integer.parseInt(_textWithTumbler_Sides.getText());
		}catch(NumberFormatException nfe){
			throw new  UserVisibleException("Sides of dice must have a valid value.");
		}
	}
	
	public void updateSides(int sides) {
		_textWithTumbler_Sides.setText(Integer.toString(sides));
		notifyChangeListeners();
	}
	//-[Sides]
	
	//+[Mod]
	public int accessMod()
	throws UserVisibleException {
		try{
			return Integer.parseInt(_textWithTumbler_Mod.getText());
		}catch(NumberFormatException nfe){
			throw new  UserVisibleException("Modifer must have a valid value.");
		}
	}
	
	public void updateMod(int mod) {
		_textWithTumbler_Mod.setText(Integer.toString(mod));
		notifyChangeListeners();
	}
	//-[Mod]
	
	protected JTextField buildContent_Text(String text, int fontSize, TextFieldCapture capture, boolean allowNeg) {
		// Count and sides use non-negative fields; only the modifier accepts negative input.
		JTextField _textField = allowNeg ? D20LF.T.
				fieldAnyInt(text, fontSize) : D20LF.T.
				fieldNonNegInt(text, fontSize);
		_textField.setColumns(2);
		_textField.setHorizontalAlignment(SwingConstants.RIGHT);
		_textField.getDocument().addDocumentListener(capture);
		return _textField;
	}
	
	@Override
	public void setFont(Font f) {
		super.setFont(f);
		// The null check covers calls made before buildContent has created the fields.
		if(_textWithTumbler_Num != null) {
			_textWithTumbler_Num.setFont(f);
			_textWithTumbler_Sides.setFont(f);
			_textWithTumbler_Mod.setFont(f);
			
			_labelD.setFont(f);
			_labelMod.setFont(f);
		}
	}
	
	@Override
	public void setEnabled( boolean enabled ) {
		super.setEnabled( enabled );
		if(_textWithTumbler_Num != null) {
			_textWithTumbler_Num.setEnabled( enabled );
			_textWithTumbler_Sides.setEnabled( enabled );
			_textWithTumbler_Mod.setEnabled( enabled );
		}
	}

	public void requestFocus() {
		_textWithTumbler_Num.requestFocus();
	}
	
	/**
	 * Only checks that all three fields parse as integers; the values are not passed to the Dice
	 * here.
	 */
	public boolean willResolve() {
		try {
			accessNum();
			accessSides();
			accessMod();
			
			return true;
		} catch (UserVisibleException uve) {
			return false;
		}
	}
}
