/*
 * Builds a read-only, non-modal dialog from the DM's lobby session. With no session it shows a
 * single notice; otherwise it pairs eight labels with eight uneditable text fields filled from the
 * session's getters.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.live.lobby.GameLobbySession;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Shows the lobby session this game is hosted under: its name, owner, game system, link code,
 * seats, privacy and address. The fields are read only.
 */
public class GameSessionDetailsWRP extends D20OKReadyPanel {

	public GameSessionDetailsWRP(DM dm) {
		JComponent area = PanelFactory.newClearPanel();
		area.setBorder(D20LF.Brdr.padded(4));

		GameLobbySession session = dm.getGameSession();
		// A game with no lobby session gets only this notice, so none of the session getters below
		// run on null.
		if (null == session) {
			area.add(LAF.Label.dialog("This game is not hosted as a lobby session."), BorderLayout.CENTER);
		} else {
			// labels and values are parallel arrays: index i of one names index i of the other, so
			// a new row must be added to both at the same position.
			String[] labels = { "Session", "Owner", "Game System", "Description", "Link Code", "Open Seats", "Private", "Address" };
			String[] values = {
					session.getName(),
					session.getOwner(),
					session.getSystem(),
					session.getDesc(),
					session.getPrivKey(),
					String.valueOf(session.getSeats()),
					String.valueOf(session.getPriv()),
					session.getIp() + ":" + session.getPort() };

			JComponent[] contents = new JComponent[values.length];
			for (int i = 0; i < values.length; i++) {
				// A null session value becomes an empty string before the field is built.
				JTextField text = D20LF.T.field(null != values[i] ? values[i] : "", 20, 16);
				text.setEditable(false);
				contents[i] = text;
			}
			area.add(D20LF.Pnl.labeled(labels, contents), BorderLayout.CENTER);
		}

		setModal(false);
		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);
	}

	@Override
	public String getTitle() {
		return "Session Details";
	}
}
