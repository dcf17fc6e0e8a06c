package com.calsatro.d20.common.live;

import com.calsatro.d20.common.D20LF;
import com.evrenix.jfx.thread.MinPause;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;

/**
 * An empty page shown behind the frame's blocker while a task runs. The task moves the frame on to
 * the next page; when it fails the error is shown and the task's fallback page follows.
 */
public class LivePanel_Transition extends LivePanel_Abstract {

	public interface Task {
		LivePanel_Abstract defineFallback(LiveFrameWRP wrp);

		void performTask(LiveFrameWRP wrp) throws UserVisibleException, LiveConnectionException;

		/**
		 * The least time in ms the blocker stays up for the task.
		 */
		default int defineMinTime() {
			return 0;
		}
	}

	private final Task _task;

	public LivePanel_Transition(Task task) {
		_task = task;
	}

	@Override
	protected JComponent buildContent() {
		return PanelFactory.newClearPanel();
	}

	/**
	 * Runs on the frame's worker thread, behind the blocker.
	 */
	@Override
	protected void initialize() {
		LiveFrameWRP wrp = accessWRP();
		MinPause paws = new MinPause(_task.defineMinTime());
		try {
			_task.performTask(wrp);
			paws.conclude();
			return;
		} catch (LiveConnectionException lce) {
			new ServerUnavailableWRP(lce).showDialog(wrp);
		} catch (UserVisibleException uve) {
			D20LF.Dlg.showError(wrp, uve);
		} catch (Exception e) {
			D20LF.Dlg.showError(wrp, "Unexpected error", e);
		}
		wrp.assignPanel(_task.defineFallback(wrp));
	}
}
