/*
 * Makes a Runnable that logs any Throwable from the subclass's safeRun instead of letting it reach
 * the thread. Each instance is named either explicitly or by a static per-class counter guarded by
 * a lock.
 */
package com.evrenix.jfx.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public abstract class SafeRunnable implements Runnable{

	private static final Logger lg = Logger.getLogger(SafeRunnable.class);
	
	private static final ReentrantLock _classCounterLock = new ReentrantLock();
	private static final Map<String, Integer> _classCounters = new HashMap<>();
	
	private final String _name;
	
	public SafeRunnable(String name) {
		_name = name;
	}
	
	public SafeRunnable() {
		_name = generateUniqueName(getClass());
	}
	
	public final String getName() {
		return _name;
	}
	
	@Override
	public final void run() {
		try {
			safeRun();
		} catch (Throwable t) {
			// Catching Throwable means the calling thread or executor never sees the failure.
			lg.error("Uncaught exception in: "+getClass().getName(), t);
		}
	}
	
	protected abstract void safeRun();

	/**
	 * The first call for a class stores 0 and returns the bare class name. Later calls increment
	 * the count, so the second call returns "pkg.Cls 1" and the third "pkg.Cls 2".
	 */
	public static String generateUniqueName(final Class<?> clazz) {
		_classCounterLock.lock();
		try {
			final String classname = clazz.getName();
			
			boolean hasCount;
			Integer count = _classCounters.get(classname);
			hasCount = null != count;

			if (hasCount) {
				count++;
			} else {
				count = 0;
			}

			_classCounters.put(classname, count);

			// the first instance of a class gets the bare class name, later ones get a suffix
			StringBuilder name = new StringBuilder(classname);
			if (hasCount) {
				name.append(' ').append(count.intValue());
			}
			return name.toString();
		} finally {
			_classCounterLock.unlock();
		}
	}
}
