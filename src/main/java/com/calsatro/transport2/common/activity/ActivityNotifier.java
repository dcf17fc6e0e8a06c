/*
 * Runs a daemon thread that polls every registered ActivityMonitor about every 75 ms and turns its
 * activity counts into change events. Each monitor keeps an ActivityState holding the flags last
 * reported for it, and only transitions of those flags are passed on. Events go through
 * ListenerBridge, which fans them out to every added listener. The thread starts on the first
 * registerActivityMonitor call, and polling is skipped while no listener is present.
 */
package com.calsatro.transport2.common.activity;

import com.calsatro.common.threading.StoppableRunnable;
import com.calsatro.transport2.common.Connection;

import javolution.util.FastComparator;
import javolution.util.FastMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityNotifier extends StoppableRunnable {

	private static final Log logger = LogFactory.getLog(ActivityNotifier.class);

	/**
	 * Target length of one poll cycle; the time spent examining monitors is subtracted from the
	 * sleep.
	 */
	private static final long LOOP_DELAY_MS = 75L;

	/**
	 * Reused buffer that monitor.snapshot fills: index 0 is inbound, 1 outbound and 2
	 * synchronous-method counts. Only the polling thread reaches it, through run.
	 */
	private final int[] _counts = new int[3];
	
	/**
	 * Maps each monitor to the flags last reported for it. It is shared because callers register
	 * and unregister monitors while the polling thread iterates the map.
	 */
	private FastMap _monitors;
	private volatile boolean _started = false;
	private ListenerBridge _bridge;

	public ActivityNotifier(){
		super("ActivityMonitor.Notifier");
		getThread().setDaemon(true);
		_monitors = new FastMap().setShared(true);
		_bridge = new ListenerBridge();
	}

	/**
	 * The thread is started lazily, using a double check on the volatile flag under the lock so
	 * startThread runs once even if two callers register at the same time. Registering a monitor
	 * again replaces its state with all-false flags, so current activity may be reported again.
	 */
	protected final void registerActivityMonitor(ActivityMonitor activityMonitor) {
		_monitors.put(activityMonitor, new ActivityState());
		if (!_started)
			synchronized (this) {
				if (!_started) {
					startThread();
					_started = true;
				}
			}
	}
	
	/**
	 * Only stops polling; no final inactive event is sent for the removed monitor.
	 */
	protected final void unregisterActivityMonitor(ActivityMonitor activityMonitor) {
		_monitors.remove(activityMonitor);
	}
	
	public void addActivityListener(ActivityListener listener){
		_bridge.addActivityListener(listener);
	}
	
	public void removeActivityListener(ActivityListener listener){
		_bridge.removeActivityListener(listener);
	}
	
	/**
	 * The identity comparator keeps two listeners that are equal by equals() as separate entries,
	 * while adding the same instance twice leaves one. A listener that throws is logged, and the
	 * remaining listeners still get the event.
	 */
	private class ListenerBridge implements ActivityListener {
		
		private final Log bridgeLogger = LogFactory.getLog(ListenerBridge.class);

		private final Object DUMMY = new Object();
		
		private FastMap _listeners;
		
		public ListenerBridge() {
			_listeners = new FastMap().setShared(true).setKeyComparator(FastComparator.IDENTITY);
		}
		
		private boolean hasListeners() {
			return !_listeners.isEmpty();
		}
		
		public void addActivityListener(ActivityListener listener){
			_listeners.put(listener, DUMMY);
		}
		
		public void removeActivityListener(ActivityListener listener){
			_listeners.remove(listener);
		}
		
		@Override
		public void inActivityStateChanged(Object source, boolean activity) {
			if (!_listeners.isEmpty()) {
				// head and tail are sentinels, so the loop visits only the real entries between
				// them.
				FastMap.Entry<ActivityListener, Object> e = _listeners.head();
				FastMap.Entry<ActivityListener, Object> end = _listeners.tail();
				while ((e = e.getNext()) != end) {
					ActivityListener listener = e.getKey();
					try {
						listener.inActivityStateChanged(source, activity);
					} catch (Throwable t) {
						bridgeLogger.warn("Error propagating ActivityListener event.", t);
					}
				}
			}
		}

		@Override
		public void outActivityStateChanged(Object source, boolean activity) {
			if (!_listeners.isEmpty()){
				FastMap.Entry<ActivityListener, Object> e = _listeners.head();
				FastMap.Entry<ActivityListener, Object> end = _listeners.tail();
				while ((e = e.getNext()) != end) {
					ActivityListener listener = e.getKey();
					try {
						listener.outActivityStateChanged(source, activity);
					} catch (Throwable t) {
						bridgeLogger.warn("Error propagating ActivityListener event.", t);
					}
				}
			}
		}

		@Override
		public void synchronousMethodActivityStateChanged(Object source, boolean activity) {
			if (!_listeners.isEmpty()){
				FastMap.Entry<ActivityListener, Object> e = _listeners.head();
				FastMap.Entry<ActivityListener, Object> end = _listeners.tail();
				while ((e = e.getNext()) != end) {
					ActivityListener listener = e.getKey();
					try {
						listener.synchronousMethodActivityStateChanged(source, activity);
					} catch (Throwable t) {
						bridgeLogger.warn("Error propagating ActivityListener event.", t);
					}
				}
			}
		}
		
		@Override
		public void observedActivityStateChanged(Object source, boolean activity) {
			if (!_listeners.isEmpty()){
				FastMap.Entry<ActivityListener, Object> e = _listeners.head();
				FastMap.Entry<ActivityListener, Object> end = _listeners.tail();
				while ((e = e.getNext()) != end) {
					ActivityListener listener = e.getKey();
					try {
						listener.observedActivityStateChanged(source, activity);
					} catch (Throwable t) {
						bridgeLogger.warn("Error propagating ActivityListener event.", t);
					}
				}
			}
		}
	}
	
	/**
	 * Starts all false, so the first poll reports only the categories that are already active.
	 */
	private static class ActivityState {
		
		private boolean inActivity = false;
		private boolean outActivity = false;
		private boolean syncActivity = false;
		private boolean observedActivity = false;
	}
	
	/**
	 * Example: flags all false, and snapshot gives {0,2,0}. out and observed turn true, so
	 * outActivityStateChanged(source, true) and then observedActivityStateChanged(source, true)
	 * fire. A later {0,0,0} reports both as false.
	 */
	private void examineCounts(ActivityMonitor monitor, ActivityState state) {
		monitor.snapshot(_counts);
		
		boolean inActivity = _counts[0] > 0;
		boolean outActivity = _counts[1] > 0;
		boolean syncActivity = _counts[2] > 0;
		// Observed activity is true when any of the three counts is positive.
		boolean obsActivity = outActivity || syncActivity || inActivity;

		boolean inChanged = false;
		boolean outChanged = false;
		boolean syncChanged = false;
		boolean obsChanged = false;
		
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
		
		// The connection is looked up only when a flag changed, and events always go out in the
		// order in, out, sync, observed.
		if(inChanged || outChanged || syncChanged || obsChanged){
			Connection con = monitor.getConnection();
			Object source = con.getSource();
			
			if(inChanged)
				_bridge.inActivityStateChanged(source, state.inActivity);
			if(outChanged)
				_bridge.outActivityStateChanged(source, state.outActivity);
			if(syncChanged)
				_bridge.synchronousMethodActivityStateChanged(source, state.syncActivity);
			if(obsChanged)
				_bridge.observedActivityStateChanged(source, state.observedActivity);
		}
	}
	
	private void examineActivitys() {
		if (!_monitors.isEmpty()) {
			FastMap.Entry<ActivityMonitor, ActivityState> e = _monitors.head();
			FastMap.Entry<ActivityMonitor, ActivityState> end = _monitors.tail();
			while ((e = e.getNext()) != end) {
				ActivityMonitor monitor = e.getKey();
				ActivityState state = e.getValue();
				examineCounts(monitor, state);
			}
		}
	}

	@Override
	public final void run() {
		long start = 0, toSleep = 0;
		while (stillAlive()) {
			try {
				start = System.currentTimeMillis();
			
				// While there are no listeners the stored flags are not updated, so the first poll
				// after a listener is added compares against older state.
				if(_bridge.hasListeners())
					examineActivitys();
				
				// Example: a cycle that took 20 ms sleeps 55 ms; one that took 90 ms gets a
				// negative value, which is clamped to 0, and the next cycle starts at once.
				toSleep = LOOP_DELAY_MS - (System.currentTimeMillis() - start);
				if (toSleep < 0L)
					toSleep = 0L;
				if (toSleep > 0L)
					try {
						Thread.sleep(toSleep);
					}catch(Exception ex) { }
			} catch (Throwable t) {
				logger.error("Error in ActivityNotifier", t);
			}
		}
	}
}
