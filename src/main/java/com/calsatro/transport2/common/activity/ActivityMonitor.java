package com.calsatro.transport2.common.activity;

import com.calsatro.transport2.common.Connection;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the reads, writes and synchronous calls in progress on one connection; the notifier polls
 * the counts.
 */
public class ActivityMonitor {
	private static final long ACTIVITY_TIMEOUT_INTERVAL = 2000L;

	private final Connection _connection;
	private final ActivityNotifier _notifier;
	private final AtomicInteger _incomingCount = new AtomicInteger(0);
	private final AtomicInteger _outgoingCount = new AtomicInteger(0);
	private final AtomicInteger _syncMethodCount = new AtomicInteger(0);
	private final AtomicLong _activityTimestamp = new AtomicLong(System.currentTimeMillis());

	public ActivityMonitor(Connection connection, ActivityNotifier activityNotifier) {
		_connection = connection;
		_notifier = activityNotifier;
		if (_notifier != null)
			_notifier.registerActivityMonitor(this);
	}

	public final void close() {
		if (_notifier != null)
			_notifier.unregisterActivityMonitor(this);
	}

	protected final Connection getConnection() {
		return _connection;
	}

	/**
	 * Fills counts with the inbound, outbound and synchronous-call counts, in that order.
	 */
	protected final void snapshot(int[] counts) {
		counts[0] = _incomingCount.get();
		counts[1] = _outgoingCount.get();
		counts[2] = _syncMethodCount.get();
	}

	private static void decrement(AtomicInteger count) {
		count.updateAndGet(v -> Math.max(0, v - 1));
	}

	/**
	 * Active while a read or write is in progress, and for two seconds after the last one ended.
	 */
	public final boolean isCurrentlyActive() {
		if (_incomingCount.get() > 0 || _outgoingCount.get() > 0)
			return true;
		return System.currentTimeMillis() - _activityTimestamp.get() <= ACTIVITY_TIMEOUT_INTERVAL;
	}

	public final void startIncomingActivity() {
		_incomingCount.incrementAndGet();
	}

	public final void stopIncomingActivity() {
		decrement(_incomingCount);
		_activityTimestamp.set(System.currentTimeMillis());
	}

	public final void startOutgoingActivity() {
		_outgoingCount.incrementAndGet();
	}

	public final void stopOutgoingActivity() {
		decrement(_outgoingCount);
		_activityTimestamp.set(System.currentTimeMillis());
	}

	public final void startSynchronousMethodCall() {
		_syncMethodCount.incrementAndGet();
	}

	public final void stopSynchronousMethodCall() {
		decrement(_syncMethodCount);
	}
}
