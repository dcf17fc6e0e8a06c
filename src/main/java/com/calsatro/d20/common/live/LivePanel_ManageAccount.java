/*
 * Swing panel that lets a signed-in user change their password or email address. buildContent lays
 * out two sections, each with three fields and a button. Each button's action checks the input on
 * the event thread and then creates a task whose constructor starts it with startThread. The task
 * calls the user home services, then clears fields and shows a result or error dialog. initialize
 * and the email task both use updateEmail to load the current email into a read-only field, and
 * initialize sends the user back to user home if that load fails.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.exceptions.ChangePasswordException;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LivePanel_ManageAccount extends LivePanel_Abstract {

	/**
	 * in order these hold the current password, the new password and its confirmation, matching
	 * the "current", "new" and "confirm" headers.
	 */
	private JPasswordField _password0, _password1, _password2;
	/**
	 * _email0 only displays the stored address loaded by updateEmail, while _email1 and _email2
	 * take the new address and its confirmation.
	 */
	private JTextField _email0, _email1, _email2;

	protected JComponent buildContent() {
		this._password0 = D20LF.T.pass("", 20);
		this._password1 = D20LF.T.pass("", 20);
		this._password2 = D20LF.T.pass("", 20);
		this._email0 = D20LF.T.field("", 20);
		this._email0.setEditable(false);
		this._email1 = D20LF.T.field("", 20);
		this._email2 = D20LF.T.field("", 20);

		{
			String[] headers = { "current",
					"new",
					"confirm" };
			JComponent[] contents = { this._password0,
					this._password1,
					this._password2 };

			Box areaModifiers = Box.createVerticalBox();

			areaModifiers.add(buildContent_Modify("password", headers, contents, new ModifyPasswordAction()));
			areaModifiers.add(Box.createVerticalStrut(20));

			// the email section uses its own header and content arrays, which buildContent_Modify
			// pairs by index.
			headers = new String[] { "current",
					"new",
					"confirm" };
			contents = new JComponent[] { this._email0,
					this._email1,
					this._email2 };

			areaModifiers.add(buildContent_Modify("email address", headers, contents, new ModifyEmailAction()));

			// the stacked sections go in the NORTH slot so they stay at the top of the center
			// area.
			final JComponent areaCenter = buildContent_Center();
			areaCenter.add(areaModifiers, BorderLayout.NORTH);

			final JComponent area = PanelFactory.newClearPanel();
			area.add(buildContent_Title("Manage Account"), BorderLayout.NORTH);
			area.add(areaCenter, BorderLayout.CENTER);
			area.add(buildContent_Home(), BorderLayout.SOUTH);

			return area;
		}
	}

	/**
	 * returns the typed current password once LivePanel_Register.ensureMinPasswordLength has
	 * accepted it; a UserVisibleException from that check goes to the caller's catch and no task
	 * starts.
	 */
	private String accessOldPassword() throws UserVisibleException {
		final String pass = new String(this._password0.getPassword());

		LivePanel_Register.ensureMinPasswordLength(pass, this._password0);

		return pass;
	}

	private class ModifyPasswordAction extends AbstractAction {

		private ModifyPasswordAction() {
			super("Change Password");
		}

		public void actionPerformed(ActionEvent e) {
			try {
				final String oldPass = accessOldPassword();
				// reads the new and confirm fields through the shared registration helper, and any
				// UserVisibleException it throws is shown by the catch below.
				final String password = LivePanel_Register.accessPassword(LivePanel_ManageAccount.this._password1, LivePanel_ManageAccount.this._password2);
				
				// this runs only after both values are read, so a new password equal to the
				// current one is rejected before any server call.
				if(password.equals(oldPass))
					throw new UserVisibleException("Please choose a new password different from your current password");

				// the task starts itself in its constructor, so this line needs no reference to
				// it.
				new ModifyPasswordTask(oldPass, password);
			} catch (final UserVisibleException uve) {
				D20LF.Dlg.showError(accessWRP(), uve);
			}
		}
	}

	private class ModifyEmailAction extends AbstractAction {

		private ModifyEmailAction() {
			super("Change Email");
		}

		public void actionPerformed(ActionEvent e) {
			try {
				final String email = LivePanel_Register.accessEmail(LivePanel_ManageAccount.this._email1, LivePanel_ManageAccount.this._email2);

				new ModifyEmailTask(email);
			} catch (final UserVisibleException uve) {
				D20LF.Dlg.showError(accessWRP(), uve);
			}
		}
	}

	private class ModifyPasswordTask extends AbstractPanelTask {
		
		private final String _oldPass;
		
		private final String _newPass;
		
		private ModifyPasswordTask(final String oldPass, final String newPass){
			super(ModifyPasswordTask.class);
			this._oldPass = oldPass;
			this._newPass = newPass;
			
			startThread();
		}

		@Override
		protected void logic() {
			LiveFrameWRP wrp = accessWRP();

			String username = wrp.accessUser();
			// both passwords are encoded with the username before the call, so changePassword
			// receives the encoded forms rather than the typed text.
			final String encodedCurrentPass = Credentials.encodePassword(username, this._oldPass);
			final String encodedNewPass = Credentials.encodePassword(username, this._newPass);
			try {
				wrp.accessUserHomeServices().changePassword(encodedCurrentPass, encodedNewPass);
				
				// the three fields are cleared only when changePassword returns without throwing;
				// on any failure the typed values stay for another try.
				LivePanel_ManageAccount.this._password0.setText("");
				LivePanel_ManageAccount.this._password1.setText("");
				LivePanel_ManageAccount.this._password2.setText("");

				D20LF.Dlg.showInfo(wrp,
						"Your password has been successfully changed.");
			} catch (LiveConnectionException lce) {
				new ServerUnavailableWRP(lce).showDialog(wrp);
			} catch (ChangePasswordException cpe) {
				// a cause, when present, supplies the whole error message; with no cause a generic
				// message is shown along with the exception.
				Throwable cause = cpe.getCause();
				if (null != cause)
					D20LF.Dlg.showError(wrp, cause.getMessage());
				else
					D20LF.Dlg.showError(wrp, "Unable to change password", cpe);
			} catch (Exception e) {
				D20LF.Dlg.showError(wrp, "Unable to change password", e);
			}
		}
	}

	private class ModifyEmailTask extends AbstractPanelTask {
		
		private final String _newEmail;
		
		private ModifyEmailTask(String newEmail){
			super(ModifyEmailTask.class);
			this._newEmail = newEmail;
			
			startThread();
		}

		@Override
		protected void logic() {
			LiveFrameWRP wrp = accessWRP();
			CalsatroUserDetails updatedDetails = new CalsatroUserDetails(this._newEmail);

			try {
				wrp.accessUserHomeServices().updateUserDetails(updatedDetails);

				// the address is reloaded from the server so _email0 shows the stored value; if
				// that reload fails, updateEmail has already shown an error and the entered
				// address is kept.
				if (updateEmail()) {
					LivePanel_ManageAccount.this._email1.setText("");
					LivePanel_ManageAccount.this._email2.setText("");
					D20LF.Dlg.showInfo(wrp, "Your email has been successfully changed.");
				}
			} catch (LiveConnectionException lce) {
				new ServerUnavailableWRP(lce).showDialog(wrp);
			} catch (Exception e) {
				D20LF.Dlg.showError(wrp, "Unable to change email", e);
			}
		}
	}

	private JComponent buildContent_Modify(String title, String[] headersTxt, JComponent[] contents, Action action) {
		final JComponent[] headers = buildContent_Tints(headersTxt, 20);

		// the button and the Enter handler below share the same action, so both paths run the same
		// checks.
		final JButton button = LAF.Button.common(action);
		// pressing Enter in one of the text fields clicks the section's button
		final Action pressAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				button.doClick();
			}
		};
		{
			// JPasswordField extends JTextField, so pressing Enter in a password field also clicks
			// its section's button.
			for (JComponent content : contents)
				if (content instanceof JTextField)
					((JTextField) content).addActionListener(pressAction);
		}

		final JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		area.add(buildContent_TintLabel(title, JLabel.CENTER, 12), BorderLayout.NORTH);
		area.add(D20LF.Pnl.labeled(headers, contents, 0), BorderLayout.CENTER);
		area.add(button, BorderLayout.SOUTH);

		return area;
	}

	private JComponent buildContent_Home() {
		final JComponent area = buildContent_South();

		final JButton button = LAF.Button.common(new HomeAction());
		button.setFont(D20LF.F.common(20.0F));

		area.add(button, BorderLayout.CENTER);

		return area;
	}

	protected void initialize() {
		// when the current address cannot be loaded, an error dialog has already been shown and
		// the user is sent back to user home.
		if (!updateEmail()) {
			LiveFrameWRP wrp = accessWRP();
			wrp.assignPanel(wrp.panelUserHome());
		}
	}

	private boolean updateEmail() {
		LiveFrameWRP wrp = accessWRP();

		try {
			String email = wrp.accessUserHomeServices().getUserDetails().getEmail();
			this._email0.setText(email);
			this._email0.setToolTipText(email);
			return true;
		} catch (Exception e) {
			// on any failure the field shows "?" with the tooltip "Unavailable", and false tells
			// callers to skip their success steps.
			this._email0.setText("?");
			this._email0.setToolTipText("Unavailable");
			D20LF.Dlg.showError(wrp, "Unable to access user details", e);
			return false;
		}
	}

	private class HomeAction extends AbstractAction {

		private HomeAction() {
			super("User Home");
		}

		public void actionPerformed(ActionEvent e) {
			// returns to the user home panel without saving anything still typed in this panel's
			// fields.
			accessWRP().assignPanel(accessWRP().panelUserHome());
		}
	}
}
