package com.calsatro.d20.common.options;

import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The bar of initiative commands at the top of the tabletop. It is shown only during initiative;
 * the buttons get their actions from the app's options control panel.
 */
@SuppressWarnings("serial")
public class D20Options_CombatCommands extends JPanel {

	private final JButton _buttonDone, _buttonCharge, _buttonReady, _buttonDelay;

	public D20Options_CombatCommands() {
		super(new FlowLayout(FlowLayout.CENTER, 4, 2));
		setOpaque(false);

		_buttonDone = new JButton("Done");
		_buttonCharge = new JButton("Charge");
		_buttonReady = new JButton("Ready");
		_buttonDelay = new JButton("Delay");

		add(_buttonDone);
		add(_buttonCharge);
		add(_buttonReady);
		add(_buttonDelay);

		// Initiative has not started yet.
		setVisible(false);
	}

	public void init(Action done, Action charge, Action ready, Action delay) {
		_buttonDone.setAction(done);
		_buttonCharge.setAction(charge);
		_buttonReady.setAction(ready);
		_buttonDelay.setAction(delay);
	}

	public JButton accessButton_Done() {
		return _buttonDone;
	}

	public JButton accessButton_Charge() {
		return _buttonCharge;
	}

	public JButton accessButton_Ready() {
		return _buttonReady;
	}

	public JButton accessButton_Delay() {
		return _buttonDelay;
	}

	/**
	 * Enables or disables all four commands together.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_buttonDone.setEnabled(enabled);
		_buttonCharge.setEnabled(enabled);
		_buttonReady.setEnabled(enabled);
		_buttonDelay.setEnabled(enabled);
	}
}
