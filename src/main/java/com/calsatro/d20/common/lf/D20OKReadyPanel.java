package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.common.control.exception.UserCancelledException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A window panel with a single OK button, which runs recognizePressedOK() and closes the window
 * unless that threw or called haltOKRecognition(). Closed any other way, the panel counts as
 * cancelled.
 */
public abstract class D20OKReadyPanel extends MGWindowReadyPanel {
	private final JButton _buttonOK;
	private volatile boolean _cancelled = true;
	private boolean _haltOK;

	protected D20OKReadyPanel() {
		_buttonOK = buildButtonOK();
		_buttonOK.addActionListener(new OKAction());
		setButton_Default(_buttonOK);
		setButton_Cancel(_buttonOK);
	}

	/**
	 * The OK button, before the panel hooks its OK handling to it; called from the constructor.
	 */
	protected JButton buildButtonOK() {
		return LAF.Button.ok();
	}

	protected void recognizePressedOK() throws Exception {
	}

	/**
	 * Shows what went wrong in a window's action; a cancel by the user is no error.
	 */
	public static void handleError(Component source, Exception e) {
		if (e instanceof UserCancelledException)
			return;
		D20LF.Dlg.showError(source, e);
	}

	public boolean isCancelled() {
		return _cancelled;
	}

	public void setEnabled_OK(boolean enabled) {
		SwingSafe.setEnabled(_buttonOK, enabled);
	}

	/**
	 * Presses OK, as if the user clicked it.
	 */
	public void doClick_OK() {
		_buttonOK.doClick();
	}

	/**
	 * Called from recognizePressedOK(): the window stays open after it returns.
	 */
	protected final void haltOKRecognition() {
		_haltOK = true;
	}

	private void resumeOKRecognition() {
		_cancelled = false;
		disposeWindow();
	}

	@Override
	protected Component buildEnhancedWindowContent() {
		JPanel areaButtons = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
		areaButtons.setOpaque(false);
		areaButtons.add(_buttonOK);

		JPanel area = new JPanel(new BorderLayout(0, 4));
		area.setBackground(getWindowBG());
		area.setBorder(getBorderWindow());
		area.add(super.buildEnhancedWindowContent(), BorderLayout.CENTER);
		area.add(areaButtons, BorderLayout.SOUTH);
		return area;
	}

	private class OKAction extends AbstractAction {
		private OKAction() {
			super("OK");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			_haltOK = false;
			try {
				recognizePressedOK();
			} catch (Exception e) {
				handleError(e);
				return;
			}
			if (!_haltOK)
				resumeOKRecognition();
		}
	}
}
