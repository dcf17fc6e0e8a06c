/*
 * Builds a labelled dice entry: a right-aligned title followed by a DicePanel_Simple seeded with
 * the given count, sides and modifier, laid side by side in a horizontal box that PanelFactory
 * wraps. getDice reads the entry back, and setEnabled passes the state on to the dice panel.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.lf.DicePanel_Simple;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A titled dice entry, for example "Roll 1d8+0", edited with tumblers.
 */
public class CardRow_DiceTumbler extends JComponent {
	private final JLabel _label;
	private final DicePanel_Simple _dice;

	public CardRow_DiceTumbler(final String title, final int num, final int sides, final int mod) {
		this._label = D20LF.L.labelCommon(title, SwingConstants.RIGHT, 24);
		this._dice = new DicePanel_Simple(new Dice(num, sides, mod));

		final JComponent area = Box.createHorizontalBox();
		area.add(this._label);
		area.add(Box.createHorizontalStrut(4));
		area.add(this._dice);

		setLayout(new BorderLayout());
		add(PanelFactory.newFloatingPanelH(area));
	}

	/**
	 * A copy of the dice as currently entered.
	 */
	public Dice getDice() {
		return this._dice.resolveDice();
	}

	@Override
	public void setEnabled(final boolean state) {
		super.setEnabled(state);
		// JComponent.setEnabled does not reach child components, so the dice panel is switched
		// explicitly.
		this._dice.setEnabled(state);
	}
}
