/*
 * Builds a dialog panel that shows a message with a check box beneath it and reports the box's
 * state back through a Control. The Control supplies the title, text, message size, starting tick
 * state and modality, and it receives the result only when OK is pressed.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.win.MGOKCancelReadyPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JCheckBox;

/**
 * Builds a dialog showing a message with a check box under it; OK tells the control whether the
 * box was ticked.
 */
public class MessageWithCheckboxWRPFactory {
	/**
	 * Everything the dialog shows comes from this interface, and the check box result is handed
	 * back to it.
	 */
	public interface Control {
		String getTitle();

		String getMessage();

		Dimension getMessageSize();

		String getCheckboxText();

		boolean isCheckboxSelected();

		/**
		 * Called only from OK, with the box's state at that moment; a cancelled dialog never calls
		 * it.
		 */
		void recognizeSelected(boolean checkboxSelected);

		boolean isModal();
	}

	private MessageWithCheckboxWRPFactory() {
	}

	/**
	 * A new Dimension on each call, so a caller may change the returned one without affecting
	 * others.
	 */
	public static Dimension getDefaultMessageSize() {
		return new Dimension(360, 80);
	}

	public static MGOKCancelReadyPanel buildOKCancel(final Control control) {
		final JCheckBox check = LAF.Check.dialog(control.getCheckboxText());
		check.setSelected(control.isCheckboxSelected());

		MGOKCancelReadyPanel wrp = new MGOKCancelReadyPanel() {
			@Override
			public String getTitle() {
				return control.getTitle();
			}

			@Override
			protected void recognizePressedOK() {
				// The box is read here rather than tracked by a listener, so only its state at OK
				// counts.
				control.recognizeSelected(check.isSelected());
			}
		};
		D20SmartColorLabel message = new D20SmartColorLabel(control.getMessage(), control.getMessageSize());
		wrp.setLayout(new BorderLayout(0, 6));
		wrp.setBorder(D20LF.Brdr.padded(6));
		wrp.add(message, BorderLayout.CENTER);
		wrp.add(check, BorderLayout.SOUTH);
		wrp.setModal(control.isModal());
		return wrp;
	}
}
