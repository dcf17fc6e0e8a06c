/*
 * Fetches the user's gold balance every 30 seconds and hands it to a consumer. startWatchingGold
 * creates at most one background GoldUpdater thread. Each cycle the thread sleeps, then runs a
 * live transaction through LiveCoupling with the anchor component and itself as the progress
 * listener. stop sets a shared flag that the loop checks after each sleep. The sleep is not
 * interrupted, so the thread can take up to 30 seconds to exit.
 */
package com.calsatro.d20.dm.dlc.jfx;

import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.d20.dm.dlc.LiveCoupling;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * This class will update gold balance
 */
public class GoldWatcher {
    private static final Logger lg = Logger.getLogger(GoldWatcher.class);

    // runs every 30s
    private GoldUpdater _updater = null;
    /**
     * It is atomic because stop writes it from the caller's thread while the updater thread reads
     * it.
     */
    private final AtomicBoolean _stopped = new AtomicBoolean(false);

    private final Consumer<Integer> _goldConsumer;

    private final LiveCoupling _lc;

    private final JComponent _anchor;

    public GoldWatcher(LiveCoupling lc, Consumer<Integer> goldConsumer, JComponent anchor) {
        _goldConsumer = goldConsumer;
        _anchor = anchor;
        _lc = lc;
    }

    public void startWatchingGold() {
        JFXThread.runSafe(() -> {
            // Repeated calls start only one thread. _updater is never reset, so calling this after
            // stop does not start a new loop.
            if (null == _updater) {
                _updater = new GoldUpdater();
                new SafeThread("GoldUpdater", _updater).start();
            } else {
                lg.trace("Already watching gold");
            }
        });
    }


    private class GoldUpdater extends ProgressAdapter implements Runnable {

        @Override
        public void run() {
            lg.debug("Gold Updater started");

            while (!_stopped.get()) {
                try {
                    // An interrupt is only logged and does not end the loop; only the stopped flag
                    // does.
                    Thread.sleep(30000L);
                } catch (InterruptedException ie) {
                    lg.error("Failed to sleep");
                }
                // Checked again so that no update runs if stop was called during the sleep.
                if (!_stopped.get()) {
                    updateGold();
                }
            }
            lg.debug("Gold Updater stopped");
        }

        private void updateGold() {
            lg.debug("Updating gold");
            _lc.transact(_anchor, this, live -> {
                try {
                    int goldBalance = live.peekGold().getGoldBalance();
                    lg.debug("Gold balance: " + goldBalance);
                    _goldConsumer.accept(goldBalance);
                } catch (Exception e) {
                    lg.error("Failed to get gold balance", e);
                }
            });
        }
    }

    public void stop() {
        lg.debug("Stopping");
        // Does not interrupt the thread; the loop sees the flag only after its current sleep ends.
        _stopped.set(true);
    }
}
