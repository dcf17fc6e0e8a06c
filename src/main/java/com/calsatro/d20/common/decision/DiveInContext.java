/*
 * Base for content shown inside a DivingContextPanelMVC parent. Subclasses build the content and
 * may add consoles of buttons. In the standard console, OK and Cancel first run the
 * recognizePressedOK or recognizePressedCancel hook, then leave the context through the parent. A
 * hook can throw SilentException to stay in the context without a message, or UserVisibleException
 * to stay and show an error. OK can also be fired by a double left click or by holding the left
 * button on chosen components; both rely on buildStandardConsole having created the OK button.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.Timer;

public abstract class DiveInContext {

	/**
	 * Set by attachParent; while it is null, exitContext does nothing.
	 */
	private DivingContextPanelMVC _mvcParent;

	/**
	 * Optional component that triggerFocusMonger sends focus to; nothing happens when it is unset.
	 */
	private JComponent _focusMonger = null;

	protected final void assignFocusMonger(JComponent monger) {
		_focusMonger = monger;
	}

	protected final void triggerFocusMonger() {
		if (null != _focusMonger)
			_focusMonger.requestFocus();
	}

	protected final void attachParent(DivingContextPanelMVC mvcParent) {
		_mvcParent = mvcParent;
	}

	protected final DivingContextPanelMVC accessParent() {
		return _mvcParent;
	}

	protected abstract JComponent buildContent();

	protected final void exitContext() throws UserVisibleException {
		if (_mvcParent != null) {
			_mvcParent.exitContext();
		}
	}

	protected JComponent buildConsole(JComponent[] content) {
		JComponent console = PanelFactory.newClearPanel(new FlowLayout(
				FlowLayout.CENTER, 2, 2));

		for (int a = 0; a < content.length; a++) {
			console.add(content[a]);
		}

		return console;
	}

	/**
	 * Each action becomes one common button, in array order, in a centred console.
	 */
	protected JComponent buildConsole(Action[] actions) {
		JComponent[] content = new JComponent[actions.length];

		for (int a = 0; a < actions.length; a++) {
			content[a] = LAF.Button.common(actions[a]);
		}

		JComponent console = buildConsole(content);

		return console;
	}

	/**
	 * Creates the OK button that forcePressOK, the double-click helper and the hold helper rely
	 * on; each call replaces the stored button.
	 */
	protected JComponent buildStandardConsole() {
		_buttonOK = LAF.Button.ok();
		_buttonOK.addActionListener(new DefaultOKAction());
		JButton buttonCancel = LAF.Button.cancel();
		buttonCancel.addActionListener(new DefaultCancelAction());

		JComponent console = buildConsole(new JComponent[] { _buttonOK, buttonCancel });
		return console;
	}

	protected void recognizePressedOK() throws UserVisibleException {
	}

	protected void recognizePressedCancel() throws UserVisibleException {
	}

	/**
	 * Stays null unless buildStandardConsole has run.
	 */
	private JButton _buttonOK;

	private class DefaultOKAction implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			// The hook runs before the exit, so any exception it throws keeps the context open.
			try {
				recognizePressedOK();
				exitContext();
			} catch (SilentException e) {
				// Do not continue
			} catch (UserVisibleException uce) {
				D20LF.Dlg.showError(_mvcParent.getView(), uce.getMessage());
			}
		}
	}

	private class DefaultCancelAction implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			try {
				recognizePressedCancel();
				exitContext();
			} catch (SilentException e) {
				// Do not continue
			} catch (UserVisibleException uce) {
				D20LF.Dlg.showError(_mvcParent.getView(), uce.getMessage());
			}
		}
	}

	protected void pressOKWhenDoubleClicked(JComponent source) {
		source.addMouseListener(new DoubleClicker());
	}

	/**
	 * doClick fires the OK button's action listeners, so forced presses run the same
	 * hook-then-exit path as a real click.
	 */
	protected final void forcePressOK() {
		if (null != _buttonOK) {
			_buttonOK.doClick();
		} else
			LoggingManager.severe(DiveInContext.class, "attempting to press nonexistent OK button");
	}

	private class DoubleClicker extends EliteMouseAdapter {
		protected void leftClicked(MouseEvent me) {
			// Fires only on a click count of exactly 2; a third rapid click does not press OK
			// again.
			if (me.getClickCount() == 2) {
				forcePressOK();
			}
		}
	}

	protected void pressOKWhenLeftHeld(JComponent source) {
		// Defaults to a 2000 ms hold.
		pressOKWhenLeftHeld(source, 2000);
	}

	protected void pressOKWhenLeftHeld(JComponent source, int millis) {
		source.addMouseListener(new HolderClicker(millis));
	}

	private class HolderClicker extends EliteMouseAdapter implements
			ActionListener {
		private final Timer _timer;

		/**
		 * The timer does not repeat, so one hold presses OK once. With 2000 ms, a release at 1500
		 * ms does nothing, while holding past 2000 ms presses OK.
		 */
		private HolderClicker(int firingDelayMillis) {
			_timer = new Timer(firingDelayMillis, this);
			_timer.setRepeats(false);
		}

		public final void actionPerformed(ActionEvent ae) {
			forcePressOK();
		}

		protected void leftPressed(MouseEvent me) {
			// Restarting resets the countdown on every new press.
			_timer.restart();
		}

		protected void leftReleased(MouseEvent me) {
			_timer.stop();
		}
	}
}
