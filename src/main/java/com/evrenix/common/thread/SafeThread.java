/*
 * Runs a thread body so that nothing thrown escapes run(): any Throwable is wrapped in an
 * Exception that carries the thread name, logged as an error, and the thread then ends normally.
 * Every constructor sets a priority, and a requested value outside the legal range falls back to
 * NORM_PRIORITY.
 */
package com.evrenix.common.thread;

import org.apache.log4j.Logger;

public class SafeThread extends Thread {
	private static final Logger lg = Logger.getLogger(SafeThread.class);

	private static final int _defaultPriority = Thread.NORM_PRIORITY;

	public static int getDefaultPriority() {
		return _defaultPriority;
	}

	public static final int PRIORITY_SEVEN = 7;
	public static final int PRIORITY_SIX = 6;

	protected SafeThread(final String name) {
		super(name);
		setDefaultPriority();
	}

	protected SafeThread(final String name, final int priority) {
		super(name);
		// setPriority throws IllegalArgumentException outside MIN_PRIORITY..MAX_PRIORITY (1..10),
		// so a request of 0 or 11 gets priority 5 instead.
		if (priority > Thread.MAX_PRIORITY || priority < Thread.MIN_PRIORITY) {
			setDefaultPriority();
		} else {
			this.setPriority(priority);
		}
	}

	protected SafeThread(final String name, final Runnable target,
			final int priority) {
		super(target, name);
		if (priority > Thread.MAX_PRIORITY || priority < Thread.MIN_PRIORITY) {
			setDefaultPriority();
		} else {
			this.setPriority(priority);
		}
	}

	public SafeThread(final String name, final Runnable target) {
		super(target, name);
		setDefaultPriority();
	}

	private void setDefaultPriority() {
		setPriority(_defaultPriority);
	}

	/**
	 * Thread.run executes the Runnable target when one was given and otherwise does nothing; being
	 * package-private, only classes in this package can override it.
	 */
	void safeRun() {
		super.run();
	}

	@Override
	public final void run() {
		try {
			safeRun();
		} catch (Throwable t) {
			final String msg = "Uncaught Exception caught in SafeThread. Thread Name: "
					+ getName();
			final Exception e = new Exception(msg, t);
			lg.error(msg, e);
		}
	}
}
