package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that reads its input from the Swing widgets, then runs admin commands with that input
 * on a worker thread behind the blocker.
 *
 * @param <T> the input taken from the widgets
 */
abstract class AdminCmdAbstractAction<T> extends AbstractAction {
	private static final long serialVersionUID = 1L;

	AdminCmdAbstractAction() {
		putValue(NAME, defineName());
	}

	protected abstract String defineName();

	protected abstract BlockerView defineBlocker();

	/**
	 * Runs on the event thread; a UserVisibleException is shown and nothing runs.
	 */
	protected abstract T peekSwingInput() throws UserVisibleException;

	/**
	 * Runs on the worker thread.
	 */
	protected abstract void performLogic(T input);

	@Override
	public final void actionPerformed(ActionEvent ae) {
		final BlockerView blocker = defineBlocker();
		final T input;
		try {
			input = peekSwingInput();
		} catch (UserVisibleException uve) {
			D20LF.Dlg.showError(blocker, uve);
			return;
		}

		class CmdLogic extends BlockerControl {
			CmdLogic() {
				super(AdminCmdAbstractAction.this.getClass(), "Please wait...", blocker);
				setBlockDelay(0);
				startThread();
			}

			@Override
			protected void work() {
				try {
					performLogic(input);
				} catch (Exception e) {
					D20LF.Dlg.showError(blocker, "Failed to perform " + defineName(), e);
				}
			}
		}
		new CmdLogic();
	}
}
