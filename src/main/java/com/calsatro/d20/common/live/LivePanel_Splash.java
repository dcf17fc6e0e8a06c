/*
 * Shows an empty splash area, checks on initialize that a file can be created in the working
 * directory and exits the program if not. Otherwise it starts a timer whose first firing stops the
 * timer and switches the frame to the welcome panel. That happens after 2500 ms, or at once under
 * auto-logon or ignore-beta.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.Timer;

public class LivePanel_Splash extends LivePanel_Abstract implements ActionListener {

	private static final int DELAY = 2500;

	private final Timer _timer;

	public LivePanel_Splash() {
		// Only the initial delay matters, because actionPerformed stops the timer on its first
		// firing.
		_timer = new Timer(0, this);
		int delay;
		if (isAutoLogon() || isIgnoreBeta())
			delay = 0;
		else
			delay = DELAY;
		_timer.setInitialDelay(delay);
	}

	@Override
	protected JComponent buildContent() {
		return LAF.Area.clear();
	}

	@Override
	protected void initialize() {
		if (!hasFileSystemWriteAccess()) {
			String msg = "The computer is preventing d20Pro from writing to the file system.  Please correct this problem and run d20Pro again.\n\nOn Windows you may need to run d20Pro as Adminstrator.\n\nThose on Linux are extremely unlikely to encounter this issue.";

			D20LF.Dlg.showError(accessContent(), msg);

			// Exits before the timer is ever started.
			D20.doExit(-7);
		}

		_timer.start();
	}

	private static final String ICETOOHARDTOBREAK = "Failed to create icebreaker file";

	private boolean hasFileSystemWriteAccess() {
		File file = new File("icebreaker");
		// A leftover file is removed first, so a false result from createNewFile means the file
		// could not be created rather than that it already existed.
		if (file.isFile()) {
			file.delete();
		}

		try {
			if (file.createNewFile()) {
				return true;
			} else {
				LoggingManager.warn(LivePanel_Splash.class, ICETOOHARDTOBREAK);
				return false;
			}
		} catch (IOException ioe) {
			LoggingManager.warn(LivePanel_Splash.class, ICETOOHARDTOBREAK, ioe);
			return false;
		} finally {
			// The probe file is removed whether the check passed or failed.
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		_timer.stop();

		LiveFrameWRP wrp = accessWRP();

		wrp.assignPanel(wrp.panelWelcome());
	}

}
