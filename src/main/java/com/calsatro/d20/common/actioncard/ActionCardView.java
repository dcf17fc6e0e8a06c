package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;

/**
 * Shows a card: its center content above a row of its commands, all under a blocker so timed
 * resolutions can cover the card.
 */
public class ActionCardView extends JComponent {
	private final ActionCardGump _gump;
	private final BlockerView _blocker;

	public ActionCardView(final ActionCard card, final ActionCardGump gump) {
		this._gump = gump;
		card.attachView(this);

		JComponent commands = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 2));
		JComponent[] buttons = card.buildCommands();
		if (null != buttons) {
			for (JComponent button : buttons)
				commands.add(button);
		}

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		area.setBorder(D20LF.Brdr.padded(4));
		area.add(card.buildCenter(), BorderLayout.CENTER);
		area.add(commands, BorderLayout.SOUTH);

		this._blocker = D20LF.Spcl.blocker(area);

		setLayout(new BorderLayout());
		add(this._blocker, BorderLayout.CENTER);
	}

	public BlockerView blocker() {
		return this._blocker;
	}

	/**
	 * Closes the card's own tab; the frame goes with its last tab.
	 */
	public void discardCard() {
		if (null != this._gump.accessFrame())
			this._gump.accessFrame().closeGroupedGump(this._gump);
	}
}
