/*
 * Drives a Swing Timer that calls keepAlive() on the given AdminManagerWRP every delay
 * milliseconds, and stops itself once maxCount calls have been made.
 */
package com.calsatro.d20.common.live.content;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.apache.log4j.Logger;

public final class KeepAliveTimer {
	
	private static final Logger lg = Logger.getLogger(KeepAliveTimer.class);
	
	private final Timer _timer;
	private int _count;

	{
		_count = 0;
	}

	public KeepAliveTimer(final AdminManagerWRP wrp, int delay, final int maxCount) {
		
		_timer = new Timer(delay, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Post-increment: with maxCount 3, the ticks at counts 0, 1 and 2 call
				// keepAlive(), and the fourth tick stops the timer.
				if (_count++ < maxCount) {
					lg.debug("Keep alive!");
					wrp.keepAlive();
				} else {
					lg.info("Max count reached: " + maxCount);
					stop();
				}
			}
		});
	}

	public void start() {
		lg.debug("Start");
		_timer.start();
	}
	
	public void stop() {
		lg.debug("Stop");
		_timer.stop();
	}
	
	/**
	 * This does not restart a stopped timer; start() must be called for that.
	 */
	public void resetCounter() {
		_count = 0;
	}

}
