package com.calsatro.d20.dm.game.event;

import com.calsatro.d20.dm.DM;

import javax.swing.JToggleButton;

import org.apache.log4j.Logger;

/**
 * Answers a player's asynchronous request for the judge's custom top-right controls on its own
 * thread. Players fetch the controls themselves with the synchronous request, since the player
 * side offers no call to push them to; this task resolves them so that both requests see the
 * same, already built controls.
 */
public class SendCustomTopRightControlsTask extends Thread {
	private static final Logger lg = Logger.getLogger(SendCustomTopRightControlsTask.class);

	private final DM _dm;
	private final String _client;

	public SendCustomTopRightControlsTask(DM dm, String client) {
		super(SendCustomTopRightControlsTask.class.getSimpleName());
		_dm = dm;
		_client = client;
		setDaemon(true);

		start();
	}

	@Override
	public void run() {
		JToggleButton[] controls = _dm.getCustomCommonTopRightControls();
		lg.debug(_client + " asked for the custom controls: " + (null == controls ? 0 : controls.length) + " present");
	}
}
