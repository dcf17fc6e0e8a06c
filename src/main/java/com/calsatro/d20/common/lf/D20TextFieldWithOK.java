package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A text field with an OK button beside it; Enter in the field presses OK.
 */
public class D20TextFieldWithOK extends JComponent {
	public D20TextFieldWithOK(JTextField text, Action ok) {
		JButton button = LAF.Button.ok(ok);
		text.addActionListener(ae -> button.doClick());
		setLayout(new BorderLayout(2, 0));
		add(text, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}
}
