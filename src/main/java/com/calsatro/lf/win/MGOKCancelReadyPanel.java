package com.calsatro.lf.win;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

import com.calsatro.lf.SwingSafe;

/**
 * A modal window panel with OK and Cancel buttons. OK runs recognizePressedOK(); the window then
 * closes unless the subclass called haltOKRecognition(), in which case a later
 * resumeOKRecognition() closes it. The panel counts as cancelled until OK completes.
 */
public abstract class MGOKCancelReadyPanel extends MGWindowReadyPanel {

	private final JButton _buttonOK;

	private final JButton _buttonCancel;

	private volatile boolean _cancelled = true;

	private boolean _haltOK = false;

	protected MGOKCancelReadyPanel() {
		_buttonOK = new JButton(new OKAction());
		_buttonCancel = new JButton(new CancelAction());
		setButton_Default(_buttonOK);
		setButton_Cancel(_buttonCancel);
		setModal(true);
	}

	protected abstract void recognizePressedOK() throws Exception;

	@Override
	protected Component buildEnhancedWindowContent() {
		JPanel areaButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		areaButtons.setOpaque(false);
		areaButtons.add(_buttonOK);
		areaButtons.add(_buttonCancel);

		JPanel area = new JPanel(new BorderLayout(0, 4));
		area.setBackground(getWindowBG());
		area.setBorder(getBorderWindow());
		area.add(super.buildEnhancedWindowContent(), BorderLayout.CENTER);
		area.add(areaButtons, BorderLayout.SOUTH);
		return area;
	}

	public boolean isCancelled() {
		return _cancelled;
	}

	public void setEnabled_OK(boolean enabled) {
		SwingSafe.setEnabled(_buttonOK, enabled);
	}

	public void setEnabled_Cancel(boolean enabled) {
		SwingSafe.setEnabled(_buttonCancel, enabled);
	}

	/**
	 * Called from recognizePressedOK(): the window stays open after it returns.
	 */
	protected final void haltOKRecognition() {
		_haltOK = true;
	}

	/**
	 * Completes an OK that was halted: the panel is no longer cancelled and its window closes.
	 */
	protected final void resumeOKRecognition() {
		_cancelled = false;
		disposeWindow();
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

	private class CancelAction extends AbstractAction {
		private CancelAction() {
			super("Cancel");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			_cancelled = true;
			disposeWindow();
		}
	}
}
