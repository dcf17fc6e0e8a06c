/*
 * Collects a username, a password typed twice and an email address typed twice, and registers a
 * new account. The Register button and Enter in any field check the inputs on the event thread
 * first, so bad input is reported at once. Only then does a panel task start; it checks the fields
 * again and sends the credentials and email through the transport's registration stub. A
 * successful registration moves straight to logging in with the same username and password, and
 * Cancel returns to the welcome panel. The static checks for password and email are public and can
 * be used with other fields.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.d20.common.D20LF;
import com.calsatro.transport2.client.TransportClient;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.exceptions.RegistrationException;
import com.calsatro.userdb.communications.interfaces.anon.RegistrationServices;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LivePanel_Register extends LivePanel_Abstract {
	private JTextField _username;
	private JPasswordField _password1;
	private JPasswordField _password2;

	private JTextField _email1;
	private JTextField _email2;

	@Override
	protected JComponent buildContent() {
		_username = D20LF.T.field("", 20);
		_password1 = D20LF.T.pass("", 20);
		_password2 = D20LF.T.pass("", 20);
		_email1 = D20LF.T.field("", 20);
		_email2 = D20LF.T.field("", 20);

		// Headers and contents are parallel arrays lined up by index. Each null header sits over
		// an empty clear panel, leaving a gap between the username, password and email groups.
		JComponent[] headers = buildContent_Tints(new String[] {
			"username", null,
			"password", "confirm", null,
			"email", "confirm" },
				20);

		JComponent[] contents = new JComponent[] {
			_username, PanelFactory.newClearPanel(),
			_password1, _password2, PanelFactory.newClearPanel(),
			_email1, _email2 };

		JComponent center = D20LF.Pnl.labeled(headers, contents, 0);
		LivePanelOKCancelConstruct area = new LivePanelOKCancelConstruct("Registration", center, new RegisterAction(), new CancelAction());

		// Enter in any of the five fields acts like the OK (Register) button.
		ActionListener pressRegisterAction = area.buildPressOKListener();
		_username.addActionListener(pressRegisterAction);
		_password1.addActionListener(pressRegisterAction);
		_password2.addActionListener(pressRegisterAction);
		_email1.addActionListener(pressRegisterAction);
		_email2.addActionListener(pressRegisterAction);

		return area;
	}

	private class CancelAction extends AbstractAction {
		private CancelAction() {
			putValue(SHORT_DESCRIPTION, "Cancel registration");
		}
		public void actionPerformed(ActionEvent e) {
			LiveFrameWRP wrp = accessWRP();
			wrp.assignPanel(wrp.panelWelcome());
		}
	}

	private class RegisterAction extends AbstractAction {
		private RegisterAction() {
			putValue(SHORT_DESCRIPTION, "Submit registration");
		}
		public void actionPerformed(ActionEvent e) {

			try {
				// These calls are made only for their checks; the values are read again inside
				// RegisterTask. Any check that fails focuses the bad field and stops the task from
				// starting.
				accessUsername();
				accessPassword(_password1, _password2);
				accessEmail(_email1, _email2);
				new RegisterTask();

			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(accessWRP(), uve.getMessage());
			}
		}
	}

	private class RegisterTask extends AbstractPanelTask {
		private RegisterTask() {
			super(RegisterTask.class);
			// Sets the task's block delay to zero before starting.
			this.setBlockDelay(0);
			this.startThread();
		}

		protected void logic() {
			LiveFrameWRP wrp = accessWRP();

			try {
				final String username = accessUsername();
				String password = accessPassword(_password1, _password2);
				String email = accessEmail(_email1, _email2);

				final ProgressListener listener = wrp.accessBlockable();

				listener.updateMessage("Connecting...");
				final TransportClient transport = wrp.accessTransport();

				listener.updateMessage("Registering...");
				// The transport's server stub is cast to the registration interface; other calls
				// on this transport are not made here.
				final RegistrationServices registerService = (RegistrationServices) transport.accessServerStub();

				Credentials creds = Credentials.createCredentials(username, password);

				try {
					registerService.registerUser(creds, new CalsatroUserDetails(email));

					// After registering, logs in with the same credentials the user just entered.
					wrp.transition(new LiveTask_Login(username, password));
					password = null;

				} catch (RegistrationException re) {
					// A registration refusal shows only the server's message and leaves the
					// connection open, so the user can correct the form and try again.
					D20LF.Dlg.showError(wrp, re.getMessage());
					password = null;
				} catch (Exception e) {
					D20LF.Dlg.showError(wrp, "Unable to register", e);
					// Any other failure also shuts the transport down.
					transport.loggoffAndShutdown();
					password = null;
				}

			} catch (LiveConnectionException lce) {
				// Covers connection failures from accessTransport(); field checks that fail here
				// show their message as a normal error.
				new ServerUnavailableWRP(lce).showDialog(wrp);

			} catch(UserVisibleException uve) {
				D20LF.Dlg.showError(wrp, uve);
			}
		}
	}

	/**
	 * Message used by ensureMinPasswordLength when a password is shorter than 3 characters.
	 */
	public static final String PASSWORD_TOO_SHORT = "Your password must be at least 3 characters.";

	private String accessUsername() throws UserVisibleException {
		// The trimmed text is checked and returned: "  bob " yields "bob".
		final String username = _username.getText().trim();
		int len = username.length();
		if (len == 0) {
			// Blanks the field, so input made only of spaces is cleared before focus returns to
			// it.
			_username.setText("");
			_username.requestFocus();
			throw new UserVisibleException("Please enter your username.");
		}
		if (len > 30) {
			_username.requestFocus();
			throw new UserVisibleException("Please limit your username to 30 characters.");
		}
		if (len < 1) {
			_username.requestFocus();
			throw new UserVisibleException("Your username must be at least 1 characters.");
		}

		return username;
	}

	/**
	 * Length is counted after trimming, so " ab " has length 2 and is rejected even though the
	 * field holds four characters.
	 */
	public static void ensureMinPasswordLength(String pass, JPasswordField password) throws UserVisibleException {
		if (pass.trim().length() < 3) {
			password.requestFocus();
			throw new UserVisibleException(PASSWORD_TOO_SHORT);
		}
	}

	public static String accessPassword(JPasswordField _password1, JPasswordField _password2) throws UserVisibleException {
		final String pass1 = new String(_password1.getPassword());
		final String pass2 = new String(_password2.getPassword());

		// The empty and minimum-length checks use the trimmed value, but the match check and the
		// return value use the text as typed. Spaces at the ends are kept and must match in both
		// fields.
		int len = pass1.trim().length();
		if (len == 0) {
			_password1.requestFocus();
			throw new UserVisibleException("Please provide a password.");
		}

		ensureMinPasswordLength(pass1, _password1);

		len = pass2.trim().length();
		if (len == 0) {
			_password2.requestFocus();
			throw new UserVisibleException("Please provide a confirmed password.");
		}

		// On a mismatch focus goes to the first field, not the confirmation field.
		if (!pass1.equals(pass2)) {
			_password1.requestFocus();
			throw new UserVisibleException("Your passwords do not match.  Please try again.");
		}

		return pass1;
	}

	public static String accessEmail(JTextField email1, JTextField email2) throws UserVisibleException {
		final String txtEmail1 = email1.getText().trim();
		final String textEmail2 = email2.getText().trim();

		if (txtEmail1.length() == 0) {
			email1.requestFocus();
			throw new UserVisibleException("Please provide an email address.");
		}

		if (textEmail2.length() == 0) {
			email2.requestFocus();
			throw new UserVisibleException("Please provide a confirmed email address.");
		}

		if (!txtEmail1.equals(textEmail2)) {
			email1.requestFocus();
			throw new UserVisibleException("Your email addresses do not match.  Please try again.");
		}

		int indexAt = txtEmail1.indexOf('@');
		int dotAt = txtEmail1.lastIndexOf('.');

		if (indexAt == -1 || dotAt == -1 || indexAt == 0 || dotAt < indexAt) {
			email1.requestFocus();
			throw new UserVisibleException("Please enter a valid email address.");
		}
		return txtEmail1;
	}

	@Override
	protected void initialize() {
		// Marks the username field to receive focus when the panel is shown.
		stashFocusComponent(_username);

		accessWRP().accessHints().triggerHint("register");
	}
}
