package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWindowReadyPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A window panel with OK and Cancel. OK runs recognizePressedOK() and closes the window unless it
 * threw or called haltOKRecognition(); Cancel runs recognizePressedCancel() likewise. The panel
 * counts as cancelled until an OK completes.
 */
public abstract class D20OKCancelReadyPanel extends MGWindowReadyPanel {
	private final JButton _buttonOK;
	private final JButton _buttonCancel;

	private volatile boolean _cancelled = true;
	private boolean _haltOK;
	private boolean _haltCancel;

	protected D20OKCancelReadyPanel() {
		_buttonOK = buildButtonOK();
		_buttonOK.addActionListener(new OKAction());
		_buttonCancel = buildButtonCancel();
		_buttonCancel.addActionListener(new CancelAction());
		setButton_Default(_buttonOK);
		setButton_Cancel(_buttonCancel);
		setModal(true);
	}

	/**
	 * The OK button, before the panel hooks its OK handling to it; called from the constructor.
	 */
	protected JButton buildButtonOK() {
		return LAF.Button.ok();
	}

	/**
	 * The Cancel button, before the panel hooks its Cancel handling to it; called from the constructor.
	 */
	protected JButton buildButtonCancel() {
		return LAF.Button.cancel();
	}

	/**
	 * Checks and applies the input. A UserCancelledException keeps the window open quietly, any
	 * other exception keeps it open and is shown.
	 */
	protected void recognizePressedOK() throws Exception {
	}

	protected void recognizePressedCancel() throws Exception {
	}

	/**
	 * The row of OK and Cancel under the content.
	 */
	protected Component buildContentOKCancel() {
		JPanel areaButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		areaButtons.setOpaque(false);
		areaButtons.add(_buttonOK);
		areaButtons.add(_buttonCancel);
		return areaButtons;
	}

	@Override
	protected Component buildEnhancedWindowContent() {
		JPanel area = new JPanel(new BorderLayout(0, 4));
		area.setBackground(getWindowBG());
		area.setBorder(getBorderWindow());
		area.add(super.buildEnhancedWindowContent(), BorderLayout.CENTER);
		area.add(buildContentOKCancel(), BorderLayout.SOUTH);
		return area;
	}

	public boolean isCancelled() {
		return _cancelled;
	}

	protected void setCancelled(boolean cancelled) {
		_cancelled = cancelled;
	}

	public void setEnabled_OK(boolean enabled) {
		SwingSafe.setEnabled(_buttonOK, enabled);
	}

	public JButton getButtonOK() {
		return _buttonOK;
	}

	public JButton getButtonCancel() {
		return _buttonCancel;
	}

	/**
	 * Presses OK, as if the user clicked it.
	 */
	public void doClick_OK() {
		_buttonOK.doClick();
	}

	/**
	 * A listener that presses OK, e.g. for Enter in a field.
	 */
	public ActionListener useOKButtonAsActionListener() {
		return ae -> doClick_OK();
	}

	/**
	 * Called from recognizePressedOK(): the window stays open after it returns.
	 */
	protected final void haltOKRecognition() {
		_haltOK = true;
	}

	protected final void haltCancelRecognition() {
		_haltCancel = true;
	}

	private void resumeOKRecognition() {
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
			_haltCancel = false;
			try {
				recognizePressedCancel();
			} catch (Exception e) {
				handleError(e);
				return;
			}
			if (!_haltCancel) {
				_cancelled = true;
				disposeWindow();
			}
		}
	}
}
