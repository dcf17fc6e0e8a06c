/*
 * Polls the registered activity monitors on a daemon thread about every 75 ms and turns their
 * counters into on/off events for listeners. registerActivityMonitor stores each monitor with an
 * all-false ActivityState and starts the thread on the first registration. run examines monitors
 * only while at least one listener is registered. For each monitor, examineCounts copies three
 * counts into the shared _counts array and derives in, out, synchronous and observed flags. It
 * fires a ListenerBridge event only for flags that differ from the stored state, then records the
 * new value.
 */
package com.calsatro.transport.activity;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.calsatro.transport.Connection;
import com.calsatro.transport.server.ConnectionToClient;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.StoppableRunnable;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

public class ActivityNotifier extends StoppableRunnable {
	private static final long LOOP_DELAY_MS = 75;

	/**
	 * Scratch buffer refilled by every snapshot; run, via examineActivitys, is the only caller of
	 * examineCounts, so only the polling thread touches it.
	 */
	private final int[] _counts = new int[3];

	/**
	 * Maps each monitor to the flags last reported for it; ConcurrentReaderHashMap lets the
	 * polling thread iterate while other threads register or unregister.
	 */
	private ConcurrentReaderHashMap _monitors;

	/**
	 * Set once the polling thread is started. It is checked again inside the lock so that two
	 * concurrent first registrations start the thread only once.
	 */
	private boolean _started = false;

	private ListenerBridge _bridge;

	public ActivityNotifier() {
		super("ActivityMonitor.Notifier");
		getThread().setDaemon(true);
		_monitors = new ConcurrentReaderHashMap();
		_bridge = new ListenerBridge();
	}

	protected final void registerActivityMonitor(
			ActivityMonitor activityMonitor) {
		// Registering a monitor again replaces its state with all-false flags, so any activity it
		// still has is reported again on the next poll.
		_monitors.put(activityMonitor, new ActivityState());

		if (!_started) {
			synchronized (this) {
				if (!_started) {
					startThread();
					_started = true;
				}
			}
		}
	}

	protected final void unregisterActivityMonitor(
			ActivityMonitor activityMonitor) {
		// Removal fires no closing events; listeners keep whatever state was last reported for
		// this monitor.
		_monitors.remove(activityMonitor);
	}

	public void addActivityListener(ActivityListener listener) {
		_bridge.addActivityListener(listener);
	}

	public void removeActivityListener(ActivityListener listener) {
		_bridge.removeActivityListener(listener);
	}

	/**
	 * Fans each event out to every listener in the order they were added, since LinkedHashSet
	 * keeps insertion order and ignores duplicate adds. A listener that throws is logged and the
	 * remaining listeners still get the event.
	 */
	private class ListenerBridge implements ActivityListener {
		private LinkedHashSet _listeners;

		private boolean hasListeners() {
			synchronized (_listeners) {
				return !_listeners.isEmpty();
			}
		}

		public ListenerBridge() {
			_listeners = new LinkedHashSet();
		}

		public void addActivityListener(ActivityListener listener) {
			synchronized (_listeners) {
				_listeners.add(listener);
			}
		}

		public void removeActivityListener(ActivityListener listener) {
			synchronized (_listeners) {
				_listeners.remove(listener);
			}
		}

		@Override
		public void inActivityStateChanged(Object source, boolean activity) {
			// The emptiness test outside the lock is a cheap pre-check. Delivery itself holds the
			// set's lock, so adds and removes from other threads wait until every listener has
			// been called.
			if (!_listeners.isEmpty()) {
				synchronized (_listeners) {
					for (Iterator iter = _listeners.iterator(); iter.hasNext();) {
						ActivityListener listener = (ActivityListener) iter
								.next();

						try {
							listener.inActivityStateChanged(source, activity);
						} catch (Throwable t) {
							LoggingManager
									.warn(ListenerBridge.class,
											"Error propagating ActivityListener event.",
											t);
						}
					}
				}
			}
		}

		@Override
		public void outActivityStateChanged(Object source, boolean activity) {
			if (!_listeners.isEmpty()) {
				synchronized (_listeners) {
					for (Iterator iter = _listeners.iterator(); iter.hasNext();) {
						ActivityListener listener = (ActivityListener) iter
								.next();

						try {
							listener.outActivityStateChanged(source, activity);
						} catch (Throwable t) {
							LoggingManager
									.warn(ListenerBridge.class,
											"Error propagating ActivityListener event.",
											t);
						}
					}
				}
			}
		}

		@Override
		public void synchronousMethodActivityStateChanged(Object source,
				boolean activity) {
			if (!_listeners.isEmpty()) {
				synchronized (_listeners) {
					for (Iterator iter = _listeners.iterator(); iter.hasNext();) {
						ActivityListener listener = (ActivityListener) iter
								.next();

						try {
							listener.synchronousMethodActivityStateChanged(
									source, activity);
						} catch (Throwable t) {
							LoggingManager
									.warn(ListenerBridge.class,
											"Error propagating ActivityListener event.",
											t);
						}
					}
				}
			}
		}

		@Override
		public void observedActivityStateChanged(Object source,
				boolean activity) {
			if (!_listeners.isEmpty()) {
				synchronized (_listeners) {

					for (Iterator iter = _listeners.iterator(); iter.hasNext();) {
						ActivityListener listener = (ActivityListener) iter
								.next();

						try {
							listener.observedActivityStateChanged(source,
									activity);
						} catch (Throwable t) {
							LoggingManager
									.warn(ListenerBridge.class,
											"Error propagating ActivityListener event.",
											t);
						}
					}
				} // synchronized
			}
		}
	}

	private static class ActivityState {
		private boolean inActivity;
		private boolean outActivity;
		private boolean syncActivity;
		private boolean observedActivity;

		public ActivityState() {
			inActivity = false;
			outActivity = false;
			syncActivity = false;
			observedActivity = false;
		}
	}

	/**
	 * Worked example: counts {2,0,1} against an all-false state sets in, sync and observed to
	 * true, leaves out false, and fires three events in that order. A later poll of {0,0,0} fires
	 * the same three events with false.
	 */
	private void examineCounts(ActivityMonitor monitor, ActivityState state) {
		monitor.snapshot(_counts);

		final boolean inActivity = _counts[ActivityMonitor.IN_INDEX] > 0;
		final boolean outActivity = _counts[ActivityMonitor.OUT_INDEX] > 0;
		final boolean syncActivity = _counts[ActivityMonitor.SYNC_INDEX] > 0;
		// Observed is true while any one of the three counts is above zero.
		final boolean obsActivity = outActivity || syncActivity || inActivity;

		boolean inChanged = false;
		boolean outChanged = false;
		boolean syncChanged = false;
		boolean obsChanged = false;

		// XOR is true only when the new flag and the stored flag differ, so a steady state fires
		// nothing.
		if (inActivity ^ state.inActivity) {
			inChanged = true;
			state.inActivity = inActivity;
		}

		if (outActivity ^ state.outActivity) {
			outChanged = true;
			state.outActivity = outActivity;
		}

		if (syncActivity ^ state.syncActivity) {
			syncChanged = true;
			state.syncActivity = syncActivity;
		}

		if (obsActivity ^ state.observedActivity) {
			obsChanged = true;
			state.observedActivity = obsActivity;
		}

		if (inChanged || outChanged || syncChanged || obsChanged) {
			Object source = null;
			Connection con = monitor.getConnection();
			// Client-side connections are identified by their key. Every other connection is
			// reported under the fixed source "Server".
			if (con instanceof ConnectionToClient) {
				source = ((ConnectionToClient) con).getKey();
			} else {
				source = "Server";
			}

			if (inChanged)
				_bridge.inActivityStateChanged(source, state.inActivity);

			if (outChanged)
				_bridge.outActivityStateChanged(source, state.outActivity);

			if (syncChanged)
				_bridge.synchronousMethodActivityStateChanged(source,
						state.syncActivity);

			if (obsChanged)
				_bridge.observedActivityStateChanged(source,
						state.observedActivity);
		}
	}

	private void examineActivitys() {
		Iterator iter = _monitors.entrySet().iterator();
		while (iter.hasNext()) {
			final Map.Entry entry = (Map.Entry) iter.next();
			final ActivityMonitor monitor = (ActivityMonitor) entry.getKey();
			final ActivityState state = (ActivityState) entry.getValue();

			examineCounts(monitor, state);
		}
	}

	public final void run() {
		long start = 0, toSleep = 0;
		while (stillAlive()) {
			try {
				start = System.currentTimeMillis();

				// With no listeners the stored states are left as they were, so a newly added
				// listener hears only changes from the last states recorded.
				if (_bridge.hasListeners()) {
					examineActivitys();
				}

				// Subtracts the time spent examining. For example, 20 ms of work leaves a 55 ms
				// sleep, and work over 75 ms skips the sleep.
				toSleep = LOOP_DELAY_MS
						- (System.currentTimeMillis() - start);
				if (toSleep < 0)
					toSleep = 0;

				if (toSleep > 0) {
					try {
						Thread.currentThread();
						Thread.sleep(toSleep);
					} catch (Exception e) {
					}
				}
			} catch (Throwable t) {
				LoggingManager.severe(ActivityNotifier.class,
						"Error in ActivityNotifier", t);
			}
		}
	}
}
