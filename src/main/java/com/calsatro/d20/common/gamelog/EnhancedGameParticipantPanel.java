/*
 * Shows the session's participants as a scrollable list with one row per participant. Each row has
 * a name label, an optional network-busy icon and, in a GM app, a remove button. The panel
 * registers itself with the bundle as a Watcher, and each call to watch rebuilds every row and the
 * name-to-row map from the bundle's judge and players. assignNetworkBusy finds rows in that map by
 * name, so it only reaches rows from the latest rebuild. The row's remove action disconnects the
 * player and drops them from the app's participant and channel records and from the bundle.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MainView;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.transport.D20Participant;
import com.calsatro.d20.common.transport.D20ParticipantBundle;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.pc.PC;
import com.calsatro.lf.win.MGWinUtil;
import com.calsatro.transport.server.ConnectionToClient;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

public class EnhancedGameParticipantPanel extends JComponent implements D20ParticipantBundle.Watcher {
	private final D20ParticipantBundle _bundle;

	/**
	 * Maps participant name to its row. It is cleared and refilled on every rebuild, and lookups
	 * are exact-case.
	 */
	private final Map<String, Dude> _dudes;

	/**
	 * Holder whose NORTH slot receives a freshly built grid on each rebuild; it is wrapped in a
	 * vertical-only scroll pane.
	 */
	private JComponent _areaPlayers;

	private final Image _imgNetworkBusy;

	/**
	 * When true, rows reserve left padding of 80% of the label height for the busy icon; otherwise
	 * the padding is 4 pixels.
	 */
	private final boolean _showNetworkActivity;

	public EnhancedGameParticipantPanel(final D20ParticipantBundle bundle, boolean showNetworkActivity) {
		_imgNetworkBusy = MainView.loadNetworkBusyIcon().getImage();

		_bundle = bundle;
		_showNetworkActivity = showNetworkActivity;

		bundle.watch(this);

		// Must exist before buildContent, because buildContent calls watch, which clears and fills
		// this map.
		_dudes = new HashMap<String, Dude>();
		buildContent(bundle);
	}

	private void buildContent(final D20ParticipantBundle bundle) {
		_areaPlayers = PanelFactory.newClearPanel(new BorderLayout());
		watch(bundle);

		JScrollPane sPane = D20LF.Spcl.sPane(PanelFactory.newHuggingPanelN(_areaPlayers), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		setLayout(new BorderLayout());

		add(sPane, BorderLayout.CENTER);
	}

	/**
	 * Event-thread only. The flag is read by the row's paintComponent, so repainting the row is
	 * what shows or hides the icon; unknown names are only logged.
	 */
	public void assignNetworkBusy(String playerName, boolean busy) {
		D20LF.throwIfNotEventThread();

		final Dude dude = _dudes.get(playerName);
		if (null != dude) {
			dude._isNetworkBusy = busy;
			dude.repaint();
		} else LoggingManager.debug(EnhancedGameParticipantPanel.class, "Dude not found: " + playerName);
	}

	@Override
	public void watch(D20ParticipantBundle bundle) {
		_dudes.clear();

		// GridLayout with zero rows and one column grows one row per participant added.
		JComponent areaPlayerList = PanelFactory.newClearPanel(new GridLayout(0, 1));

		for (D20Participant player : bundle.accessJudgeAndPlayers()) {
			/*
			 * If current app is PC and user is no longer active, 
			 * do not show them in the participants list.
			 * */
			if (Rules.getInstance().getAbstractApp() instanceof PC && !player.isActive()) {
				continue;
			}
			Dude dude = new Dude(player);
			areaPlayerList.add(dude);
			_dudes.put(player.getName(), dude);
		}

		// The old grid is removed before the new one is added, so NORTH holds only the latest
		// list.
		_areaPlayers.removeAll();

		_areaPlayers.add(areaPlayerList, BorderLayout.NORTH);

		// The rows were added after the last layout, so the panel is revalidated before
		// repainting.
		MGWinUtil.forceValidate(this);
		repaint();
	}

	private class Dude extends JComponent {

		private final D20Participant _dude;

		private boolean _isNetworkBusy;

		private Dude(D20Participant dude) {
			_dude = dude;

			_isNetworkBusy = false;

			String name = dude.getName();

			JLabel label = D20LF.L.labelCommon_Left(name);
			label.setToolTipText(dude.declareTooltip());

			label.setForeground(Color.WHITE);

			// Inactive participants stay listed (except in a PC app, which skips them above) but
			// are shown yellow and italic.
			if (!dude.isActive()) {
				label.setForeground(Color.YELLOW);
				D20LF.F.goItalic(label);
			}

			{
				// Labels wider than 100 pixels are clamped to 100 so long names cannot widen the
				// list.
				final int LIMIT = 100;
				if (label.getPreferredSize().width > LIMIT) {
					PanelFactory.fixWidth(label, LIMIT);
				}
			}

			setLayout(new BorderLayout());
			// Example: a label 20 pixels tall gives 16 pixels of left padding when network
			// activity is shown.
			setBorder(D20LF.Brdr.padded(0, _showNetworkActivity ? scale(label.getPreferredSize().height) : 4, 0, 0));

			add(label, BorderLayout.CENTER);
			// The role is compared to "GM" ignoring case; only then is a remove button added, and
			// never on the row whose name matches the local username.
			if (Rules.getInstance().getAbstractApp().accessRole().equalsIgnoreCase("GM")) {
				// Ensure the GM cannot kick himself using DiscardAction
				if (!dude.getName().equalsIgnoreCase(Rules.getInstance().getAbstractApp().accessUsername())) {
					add(LAF.Button.miniXInWrapper(new DiscardAction()), BorderLayout.EAST);
				}
			} else {
				// Only non-GM apps reach this; a PC app never builds rows for inactive players, so
				// there this shutdown path is not taken.
				if (!_dude.isActive()) {
					if (_dude.getName().equalsIgnoreCase(
							Rules.getInstance().getAbstractApp().accessUsername())) {

						// This user has been deactivated: shut the app down
						Rules.getInstance().getAbstractApp().forceShutdown();
					}
				}
			}
		}

		private int scale(int height) {
			// Truncates toward zero, e.g. 25 becomes 20.
			return (int) (height * 0.8);
		}

		private class DiscardAction extends AbstractAction {

			private DM dm;
			private ConnectionToClient.ClientKey clientKey;

			private DiscardAction() {
				putValue(Action.SHORT_DESCRIPTION, "Remove player from the current session. If that Player joins again they will reappear automatically.");
				// Created only in the GM branch, which relies on the app being a DM here.
				dm = (DM) Rules.getInstance().getAbstractApp();

				// Find the connection key belonging to this player, if any
				Set<ConnectionToClient.ClientKey> keys = dm.accessChannels().accessPlayerList().keySet();

				// Matches the client ID text to the participant name exactly; if several match,
				// the last wins, and if none match clientKey stays null.
				for (ConnectionToClient.ClientKey key : keys) {
					if (key.getClientID().toString().equals(_dude.getName())) {
						clientKey = key;
					}
				}
				if (dm.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
					lg.info("Adding disconnect detail to Player List for "
							+ _dude.getName() + " with key " + clientKey);
				}
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Ensure DM wants to remove and disconnect player
				if (D20LF.Dlg.showConfirmation(dm.accessFrame(), "Are you sure you want to remove and disconnect " + _dude.getName())) {
					// Marks the participant inactive first, disconnects only when a connection key
					// was found, then removes the name from the participants, player list and
					// bundle.
					_dude.setActive(false);
					if (clientKey != null) {
						dm.accessChannels().clientDisconnected(clientKey);
						dm.accessTransport().clientDisconnected(clientKey);
					}

					dm.accessParticipants().deactivatePlayer(_dude.getName());
					dm.accessParticipants().removePlayer(_dude.getName());
					dm.accessChannels().accessPlayerList().remove(_dude.getName());
					_bundle.removePlayer(_dude.getName());
				}
			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			if (this._isNetworkBusy) {
				Dimension size = this.getSize();

				// The image width is used as both source width and height, so the top-left square
				// of the image is scaled into an h-by-h box.
				final int len = _imgNetworkBusy.getWidth(this);
				final int h = scale(size.height);

				final int atX = 1;
				// Example: a row 25 pixels tall gives h 20 and atY (5/2)-2 = 0.
				final int atY = ((size.height - h) / 2) - 2;

				g.drawImage(_imgNetworkBusy, atX, atY, atX + h, atY + h, 0, 0, len, len, this);
			}
		}
	}

	private static final Logger lg = Logger.getLogger(EnhancedGameParticipantPanel.class);

}
