/*
 * Modal OK/Cancel panel with a prompt label beside a single password field. Pressing Enter in the
 * field acts as OK, and OK is refused while the field is empty. extractPassword shows the dialog
 * and returns the typed characters as a String, or turns a cancel into UserCancelledException.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPasswordField;

/**
 * Modal prompt for a password. extractPassword shows it and returns what was typed.
 */
public class LoginWRP extends D20OKCancelReadyPanel {
	private final JPasswordField _password;

	public LoginWRP(String prompt) {
		_password = D20LF.T.pass("", 16);
		_password.setColumns(16);
		// Enter in the field goes through the same OK handling, so the empty-password check below
		// applies to it too.
		_password.addActionListener(useOKButtonAsActionListener());

		setLayout(new BorderLayout(4, 0));
		setBorder(D20LF.Brdr.padded(8));
		add(D20LF.L.labelCommon(prompt, 14), BorderLayout.WEST);
		add(_password, BorderLayout.CENTER);

		setInitialFocusComponent(_password);
	}

	@Override
	public String getTitle() {
		return "Log In";
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		if (_password.getPassword().length == 0) {
			_password.requestFocus();
			throw new UserVisibleException("Please enter your password.");
		}
	}

	public String extractPassword() throws UserCancelledException {
		return extractPassword(null);
	}

	/**
	 * Shows the prompt and waits for it to close; may be called from any thread.
	 */
	public String extractPassword(Component anchor) throws UserCancelledException {
		showDialog(anchor);
		if (isCancelled())
			throw new UserCancelledException("Password prompt cancelled");
		// A cancel never reaches this line because isCancelled throws first; the field's char
		// array is copied into a new String.
		return new String(_password.getPassword());
	}
}
