/*
 * Shares one GMLive connection among callers by reference counting: acquire connects on first use
 * after asking for a password, and release disconnects when the count returns to zero. transact
 * wraps acquire, the caller's logic and release, retrying the connection after each shown error
 * until it succeeds or the user cancels.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LiveCreds;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Component;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public final class LiveCoupling {
	private static final Logger lg = Logger.getLogger(LiveCoupling.class);

	private final DM _dm;
	/**
	 * Number of acquires not yet released; _live is non-null while it is above zero.
	 */
	private int _refCount;
	private GMLive _live;

	public LiveCoupling(DM dm) {
		_dm = dm;
		_refCount = 0;
		_live = null;
	}

	public synchronized boolean isAcquired() {
		return _refCount > 0;
	}

	public boolean transact(final BlockerView blocker, final Consumer<GMLive> logic) {
		return transact(blocker, blocker, logic);
	}

	public boolean transact(final Component anchor, final ProgressListener progress, final Consumer<GMLive> logic) {
		GMLive live = null;
		try {
			while (true) {
				try {
					live = acquire(anchor, progress);
				} catch (final UserCancelledException uce) {
					return false;
				} catch (final UserVisibleException uve) {
					D20LF.Dlg.showError(anchor, uve);
					// A visible error, such as a failed connect, is shown and the loop tries to
					// acquire again.
					continue;
				}
				try {
					logic.accept(live);
					return true;
				} catch (final Throwable t) {
					lg.error("Unexpected failure during transaction: " + t);
				}
				return false;
			}
		} finally {
			// live is non-null only once acquire succeeded, so release runs exactly once per
			// successful acquire.
			if (null != live)
				release();
		}
	}

	public synchronized GMLive acquire(final Component anchor, final ProgressListener progress) throws UserVisibleException, UserCancelledException {
		lg.debug("Acquiring");

		if (null == _live) {
			lg.debug("Instantiating");

			final String pw = LiveCreds.obtainPassword(anchor);

			final GMLive live = new GMLive(_dm);
			try {
				live.connect(progress, pw);
				_live = live;
			} catch (final Exception e) {
				// The stored password is cleared on any connect failure before the error is
				// raised.
				LiveCreds.clearPassword();
				throw new UserVisibleException("Failed to connect", e);
			}
		}
		// every successful acquire is matched by one release
		_refCount++;
		return _live;
	}

	public synchronized void release() {
		lg.debug("Releasing");

		if (--_refCount == 0) {
			_live.disconnect();
			lg.debug("Disconnected.");
			_live = null;
		}
	}
}
