package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Permits the entry of an <code>int</code> via an attached Tumbler, the
 * tumbler double as a convenience for the proper entry of the needed value.
 */
public class CardRow_Tumbler extends JComponent{
	private static final int INITIALVALUE=1;
	private final JLabel _labelToDmg;
	private final D20TextFieldWithTumbler _tumbler;
	private String _title="";

	public CardRow_Tumbler(
			final String title,
			final D20TumblerListener listener,
			final ActionListener action){
		this._title=title;
		this._labelToDmg=D20LF.L.labelCommon(this._title, SwingConstants.RIGHT,24);

		// The field starts at "1" to match the tumbler's initial value.
		final JTextField text=D20LF.T.fieldAnyInt(Integer.toString(INITIALVALUE),24);
		text.setHorizontalAlignment(JTextField.RIGHT);
		// A JTextField fires its action listeners when Enter is pressed.
		if(null!=action)
			text.addActionListener(action);
		this._tumbler=new D20TextFieldWithTumbler(text,INITIALVALUE,listener);

		final JComponent area=Box.createHorizontalBox();
		// Box uses BoxLayout, which ignores the WEST and EAST constraints. Insertion order alone
		// places the label left and the tumbler right.
		area.add(this._labelToDmg,BorderLayout.WEST);
		area.add(Box.createHorizontalStrut(4));
		area.add(this._tumbler,BorderLayout.EAST);

		setLayout(new BorderLayout());
		add(PanelFactory.newFloatingPanelH(area));
	}

	public D20TextFieldWithTumbler accessTumbler(){return this._tumbler;}
	
	protected JComponent declareInitialFocus() {
		return this._tumbler.accessTextField();
	}
	
	public void setText(final String text){
		this._tumbler.setText(text);
	}
	
	public String getText(){
		return this._tumbler.getText();
	}
	
	/**
	 * Only the tumbler is enabled or disabled, not the label.
	 */
	@Override
	public void setEnabled(final boolean state){
		this._tumbler.setEnabled(state);
	}
	
	/**
	 * Will return the value entered into the
	 * {@link #_tumbler} if it is in fact an
	 * <code>int</code>, otherwise the <code>fallback</code> value.
	 * @param fallback
	 * @return the value based as an int, otherwise fallback.
	 */
	public int resolveTumbler(final int fallback){
		try{
			return Integer.parseInt(this._tumbler.getText());
		}catch(final NumberFormatException nfe){
			return fallback;
		}
	}
}
