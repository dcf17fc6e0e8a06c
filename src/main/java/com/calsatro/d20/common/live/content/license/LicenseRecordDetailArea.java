/*
 * Shows one license of a looked-up user as a row, with a title on the left and a button for each
 * action that applies to that license kind. Each action asks for confirmation, builds an admin
 * command string from the user and license IDs, and sends it through the parent area with
 * auto-commit. On success the parent repeats the username lookup, so the row is rebuilt from fresh
 * server data.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.live.content.product.AddGuestSeatsProduct;
import com.calsatro.d20.common.live.content.product.LiveProductCommandException;
import com.calsatro.d20.common.live.content.product.UpgradePlayerLicenseProduct;
import com.calsatro.d20.laf.BlockerView;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

final class LicenseRecordDetailArea extends AbstractDetailArea {
	private static final Logger lg = Logger.getLogger(LicenseRecordDetailArea.class);

	private final UserRecord _userRecord;
	private final LicenseRecord _licenseRecord;
	private final ManageLicensesArea _parent;

	LicenseRecordDetailArea(ManageLicensesArea parent, UserRecord userRecord, LicenseRecord record) {
		this._parent = parent;
		this._userRecord = userRecord;
		this._licenseRecord = record;

		String title;
		// Trials take precedence in the title and are labelled with their expiry text; otherwise
		// zero guests reads "Player" and, say, 3 guests reads "Full +3".
		if (record.isTrial()) {
			title = "Trial - " + _licenseRecord.getExpires();
		} else {
			title = record.isPlayer() ? "Player" : "Full +" + record._numGuests;
		}

		// The visible title carries the ID only when info logging is on; the tooltip below always
		// shows it.
		if (lg.isInfoEnabled()) {
			title += " licenseID[" + _licenseRecord._licenseID + ']';
		}

		final Action[] actions = new Action[]{//
				new ModifyGuestSeatsAction(),//
				new PlayerUpgradeAction(),//
				new ExtendTrialAction(),//
				new DeleteAction()//
		};

		final JComponent areaActions = Box.createHorizontalBox();
		// Only enabled actions get a button, and a 2-pixel strut goes only between buttons, so a
		// single enabled action yields one button with no gap.
		for (Action action : actions) {
			if (action.isEnabled()) {
				if (areaActions.getComponentCount() > 0) {
					areaActions.add(Box.createHorizontalStrut(2));
				}

				areaActions.add(LAF.Button.common(action));
			}
		}

		JLabel labelTitle = LAF.Label.left(title);
		labelTitle.setToolTipText("licenseID[" + _licenseRecord._licenseID + ']');

		add(labelTitle, BorderLayout.WEST);
		add(D20LF.Pnl.adjustable(LAF.Area.Hugging.right(areaActions)), BorderLayout.CENTER);
	}

	/**
	 * Runs with the parent's blocker, hands perform the row's user through a one-element list, and
	 * triggers the refresh lookup only when perform reports that a command was sent.
	 */
	private abstract class DetailCmdAbstractAction extends AdminCmdAbstractAction<List<UserRecord>> {
		@Override
		protected BlockerView defineBlocker() {
			return _parent.peekBlocker();
		}

		@Override
		protected List<UserRecord> peekSwingInput() {
			return Collections.singletonList(_userRecord);
		}

		@Override
		protected void performLogic(List<UserRecord> input) {
			if (perform(input.get(0))) {
				_parent.forceUsernameLookup(_userRecord);
			}
		}

		protected abstract boolean perform(UserRecord userRecord);

		protected final void processCommand(String cmdStr) {
			_parent.invokeAdminCommandAutoCommit(cmdStr);
		}
	}

	private class ModifyGuestSeatsAction extends DetailCmdAbstractAction {
		ModifyGuestSeatsAction() {
			super();
			// Guest seats can be changed only on a full, non-trial license.
			setEnabled(!_licenseRecord.isPlayer() && !_licenseRecord.isTrial());
		}

		@Override
		protected boolean perform(UserRecord user) {
			class ModifyGuestSeatsWRP extends D20OKCancelReadyPanel {
				private final JComboBox _comboSeats;

				ModifyGuestSeatsWRP() {
					_comboSeats = D20LF.Spcl.combo(CreateLicenseWRP.guestSeatChoices());
					// Preselects the current count so the dialog opens on the license's existing
					// value.
					_comboSeats.setSelectedItem(_licenseRecord.getNumGuests());

					setBorder(D20LF.Brdr.padded(4));

					setLayout(new BorderLayout());
					add(LAF.Label.common("Guest Seats "), BorderLayout.WEST);
					add(_comboSeats, BorderLayout.EAST);
				}

				public String getTitle() {
					return "Modify Guest Seats";
				}
			}
			final ModifyGuestSeatsWRP wrp = new ModifyGuestSeatsWRP();
			wrp.showDialog(_parent);

			// Cancelling either the seat dialog or the confirmation returns false, so no refresh
			// lookup follows.
			if (!wrp.isCancelled()) {
				final int guestSeats = CreateLicenseWRP.extractGuestSeats(wrp._comboSeats);
				if (D20LF.Dlg.showConfirmation(_parent, "Really give this License " + guestSeats + " Guest Seats?")) {
					final String cmdStr = AddGuestSeatsProduct.updateCommand(_userRecord, _licenseRecord, guestSeats);
					_parent.invokeAdminCommandAutoCommit(cmdStr);
					return true;
				}
			}

			return false;
		}

		@Override
		protected String defineName() {
			return "Modify Guest Seats...";
		}
	}

	private class PlayerUpgradeAction extends DetailCmdAbstractAction {
		PlayerUpgradeAction() {
			super();
			// Upgrade is offered for any license with zero guest seats.
			setEnabled(_licenseRecord.isPlayer());
		}

		@Override
		protected boolean perform(UserRecord record) {
			if (D20LF.Dlg.showConfirmation(_parent, "Really upgrade this License?")) {
				// If building the upgrade command throws, the error is shown and false is
				// returned, so nothing is sent and no refresh happens.
				try {
					final String cmdStr = new UpgradePlayerLicenseProduct().declareCommand(record);
					processCommand(cmdStr);
					return true;
				} catch (LiveProductCommandException lpce) {
					D20LF.Dlg.showError(_parent, lpce);
				}
			}

			return false;
		}

		@Override
		protected String defineName() {
			return "Upgrade";
		}
	}

	private class DeleteAction extends DetailCmdAbstractAction {
		@Override
		protected String defineName() {
			return "Delete";
		}

		@Override
		protected boolean perform(UserRecord record) {
			if (D20LF.Dlg.showConfirmation(_parent, "Really delete this License?")) {
				// The command has the form "dl <userID> <licenseID>".
				final String cmdStr = "dl " + record._userID + " " + _licenseRecord._licenseID;
				processCommand(cmdStr);
				return true;
			}

			return false;
		}
	}

	private class ExtendTrialAction extends DetailCmdAbstractAction {
		ExtendTrialAction() {
			super();
			setEnabled(_licenseRecord.isTrial());
		}

		@Override
		protected String defineName() {
			return "Extend Trial";
		}

		@Override
		protected boolean perform(UserRecord record) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			// The new expiry is two calendar months from today, formatted year-month-day. The same
			// text appears in the prompt and is sent in the "st <userID> <licenseID> <date>"
			// command.
			calendar.add(Calendar.MONTH, 2);
			Date time = calendar.getTime();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			final String format = sdf.format(time);

			if (D20LF.Dlg.showConfirmation(_parent, "Extend the Trial License of " + record._username + " until " + format + "?")) {
				// A non-trial record logs a warning and sends nothing, which also skips the
				// refresh.
				if (_licenseRecord.isTrial()) {
					final String cmdStr = "st " + record._userID + " " + _licenseRecord._licenseID + " " + format;
					processCommand(cmdStr);
					return true;
				} else {
					lg.warn("Ignoring non trial license");
					return false;
				}
			}

			return false;
		}
	}
}
