/*
 * Provides the user lookup tab: a text field with username and email buttons sits above a detail
 * area showing a prompt, a message or one user's details. A lookup sends an admin command off the
 * event thread, after switching the session out of read-only once, then parses the reply into user
 * records on the event thread. One match fills the detail area, while several open a chooser whose
 * pick reruns the lookup by username. A username lookup with no match retries by email.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.content.AdminManagerWRP;
import com.calsatro.d20.common.live.content.TransportAwareManageArea;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.CmdResponse;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class ManageLicensesArea extends TransportAwareManageArea {
	private static final Logger log = Logger.getLogger(ManageLicensesArea.class);

	public static final String TAB_NAME = "Manage Users";

	private final JComponent _areaDetail = PanelFactory.newClearPanel();
	private JTextField _textLookup;
	private boolean _unlocked;
	private JButton _buttonByUsername;

	public ManageLicensesArea(AdminManagerWRP wrp) {
		super(wrp);

		// Installs the "Look up a User..." placeholder before the layout is built.
		updateDetail(null);

		JComponent content = buildContentLookup();

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 10));
		area.add(content, BorderLayout.NORTH);
		area.add(_areaDetail, BorderLayout.CENTER);

		_blocker.setContent(area);

		// lock on construction.
		_unlocked = false;
	}

	/**
	 * Must run off the event thread because it sends a server command; "ro false" goes out at most
	 * once per area instance, on the first lookup.
	 */
	private void unlock() {
		SwingSafe.throwIfEventThread();

		if (!_unlocked) {
			invokeAdminCommand("ro false");
			_unlocked = true;
		}
	}

	private void updateDetailWithMultilineText(String msg) {
		JTextArea text = LAF.Text.area();
		text.setText(msg);
		updateDetail(LAF.Area.sPane(text));
	}

	/**
	 * A null detail means the placeholder label; validate and repaint are needed because children
	 * are swapped after the panel may already be showing.
	 */
	private void updateDetail(JComponent detail) {
		if (null == detail) {
			detail = LAF.Label.common("Look up a User...");
		}

		_areaDetail.removeAll();
		_areaDetail.add(detail, BorderLayout.CENTER);
		_areaDetail.validate();
		_areaDetail.repaint();
	}

	private abstract class LookupCmdAbstract extends AdminCmdAbstractAction<String> {
		@Override
		protected BlockerView defineBlocker() {
			return _blocker;
		}

		@Override
		protected String peekSwingInput() throws UserVisibleException {
			// Spaces become underscores, so "a b" is sent as "a_b"; blank input puts focus back in
			// the field and raises a user-visible error instead of sending a command.
			String input = _textLookup.getText().trim();
			input = input.replace(' ', '_');

			if (input.length() < 1) {
				_textLookup.requestFocus();
				throw new UserVisibleException("Please enter at least 1 character.");
			}

			return input;
		}
	}

	private abstract class ByAction extends LookupCmdAbstract {
		protected abstract String declareCommand(String input);

		@Override
		protected final void performLogic(String input) {
			// Runs off the event thread, since unlock and the command call block; parsing and all
			// Swing work are then handed back through invokeLater.
			unlock();

			CmdResponse response = invokeAdminCommand(declareCommand(input));
			final String responseStr = response.getResponse();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						List<UserRecord> records = UserRecord.extractRecords(responseStr);
						log.debug("Records:\n" + ObjectLibrary.formatCollection(records, "\n"));
						showRecords(records);
					} catch (UserRecord.NoUsersMatchException nume) {
						// No match by username reruns the same field text as an email lookup; an
						// action with no fallback, such as the email one, shows the message
						// instead.
						ByAction fallback = fallback();
						if (null != fallback) {
							fallback.actionPerformed(new ActionEvent(ByAction.this, 0, "fallback"));
						} else {
							handleException(nume);
						}
					} catch (UserVisibleException uve) {
						handleException(uve);
					}
				}
			});
		}

		/**
		 * Puts the error text in the detail area and has the blocker return focus to the lookup
		 * field.
		 */
		private void handleException(UserVisibleException uve) {
			updateDetailWithMultilineText(uve.getMessage());
			defineBlocker().setComponentRequestingFocus(_textLookup);
		}

		protected ByAction fallback() {
			return null;
		}
	}

	private class ByUsernameAction extends ByAction {
		@Override
		protected String defineName() {
			return "By Username";
		}

		@Override
		protected String declareCommand(String input) {
			return "luu " + input;
		}

		@Override
		protected ByAction fallback() {
			return new ByEmailAction();
		}
	}

	private class ByEmailAction extends ByAction {
		@Override
		protected String defineName() {
			return "By Email";
		}

		@Override
		protected String declareCommand(String input) {
			return "lue " + input;
		}
	}

	private JComponent buildContentLookup() {
		_textLookup = LAF.Text.field();

		// BY USERNAME
		_buttonByUsername = LAF.Button.common(new ByUsernameAction());

		// Pressing Enter in the field runs the username lookup.
		_textLookup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				_buttonByUsername.doClick();
			}
		});

		JComponent areaConsole = Box.createHorizontalBox();
		areaConsole.add(_buttonByUsername);

		// BY EMAIL
		areaConsole.add(LAF.Button.common(new ByEmailAction()));

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		area.add(LAF.Label.common("Look up:"), BorderLayout.WEST);
		area.add(_textLookup, BorderLayout.CENTER);
		area.add(areaConsole, BorderLayout.EAST);

		return area;
	}

	private void showRecords(List<UserRecord> records) {
		// Any count other than one goes to the chooser dialog, and a pick there triggers a fresh
		// username lookup rather than showing the chosen record directly.
		if (records.size() == 1) {
			UserRecordDetailArea detailArea = new UserRecordDetailArea(this, records.get(0));
			updateDetail(detailArea);
		} else {
			MultipleMatchingRecordsWRP wrp = new MultipleMatchingRecordsWRP(records);
			wrp.showDialog(_blocker);

			if (!wrp.isCancelled()) {
				try {
					forceUsernameLookup(wrp.peekSelected());
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(_blocker, uve);
				}
			}
		}
	}

	/**
	 * Called by the detail rows after a change and by the chooser; it fills the field with the
	 * username and clicks the username button, so the normal lookup path runs again, fallback
	 * included.
	 */
	void forceUsernameLookup(UserRecord user) {
		_textLookup.setText(user._username);
		_buttonByUsername.doClick();
	}

	@Override
	public void activateInitial() {
		_textLookup.requestFocus();
	}
}
