/*
 * Runs a blocking background job that sends the native game model and the current map to the
 * player channels, then re-enables the optional source component on the Swing event thread. The
 * constructor sets both fields before calling startThread.
 */
package com.calsatro.d20.dm.game.event;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.common.threading.SafeRunnable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class SendGameTask extends BlockerControl {
	private DM _dm;

	private final JComponent _source;

	public SendGameTask(DM dm) {
		this(dm, null);
	}

	public SendGameTask(DM dm, JComponent source) {
		super("SendGameTask", "Sending Game to PCs...", dm.accessAppBlockerView(), false);
		_dm = dm;
		_source = source;

		startThread();
	}

	protected void work() {
		try {
			_dm.accessChannels().sendGame(_dm.accessGameNative(), _dm.accessMaps().accessCurrentMap());
		} catch (Exception e) {
			System.out.println("SendGameTask: " + e.getMessage());
		}

		// The re-enable runs whether or not the send threw, because the exception is caught and
		// printed above.
		if (_source != null)
			SwingUtilities.invokeLater(new SafeRunnable("SendGameTask.work") {
				public void safeRun() {
					_source.setEnabled(true);
				}
			});

		_dm = null;
	}
}
