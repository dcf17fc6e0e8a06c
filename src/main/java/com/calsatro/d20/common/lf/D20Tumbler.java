/*
 * Gives a spinner's two buttons without holding a value itself: each press reports a signed step
 * of the magnitude to one listener, and the listener keeps and changes the actual value. The
 * buttons sit in a two-row grid, and the static builders can make matching arrow buttons for other
 * actions.
 */
package com.calsatro.d20.common.lf;

import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A pair of small up and down buttons that step a value by a magnitude.
 */
public class D20Tumbler extends JComponent {
	private static final Dimension ARROW = new Dimension(8, 5);
	private static final Color ARROW_COLOR = new Color(60, 60, 60);

	private final int _magnitude;
	private final D20TumblerListener _listener;
	private final JButton _buttonUp;
	private final JButton _buttonDown;

	public D20Tumbler(int magnitude, D20TumblerListener listener) {
		_magnitude = magnitude;
		_listener = listener;
		// Up sends plus the magnitude and down sends minus it; with a magnitude of 5, a down press
		// reports -5.
		_buttonUp = buildUpButton(new StepAction(1));
		_buttonDown = buildDownButton(new StepAction(-1));
		setLayout(new GridLayout(2, 1, 0, 0));
		add(_buttonUp);
		add(_buttonDown);
	}

	public static JButton buildUpButton(Action action) {
		return arrow(action, IconFactory.newTriangleIcon_N(ARROW, ARROW_COLOR));
	}

	public static JButton buildDownButton(Action action) {
		return arrow(action, IconFactory.newTriangleIcon_S(ARROW, ARROW_COLOR));
	}

	private static JButton arrow(Action action, javax.swing.Icon icon) {
		JButton button = new JButton(action);
		button.setHideActionText(true);
		button.setIcon(icon);
		button.setMargin(new Insets(0, 2, 0, 2));
		// Clicking an arrow does not take the focus from whichever component had it.
		button.setFocusable(false);
		return button;
	}

	public void doClickUp() {
		_buttonUp.doClick();
	}

	public void doClickDown() {
		_buttonDown.doClick();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_buttonUp.setEnabled(enabled);
		_buttonDown.setEnabled(enabled);
	}

	private class StepAction extends AbstractAction {
		private final int _sign;

		private StepAction(int sign) {
			_sign = sign;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// A null listener is allowed, and presses then do nothing.
			if (null != _listener)
				_listener.recognizeTumblerDelta(_sign * _magnitude);
		}
	}
}
