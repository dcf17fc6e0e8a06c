/*
 * Static helpers for running code on the Swing event dispatch thread. runSafe and runSafeWait wrap
 * plain Runnables so exceptions are logged, not propagated. run, runLater and runWait pass
 * SafeRunnables through as given. The component helpers all go through runWait, so callers block
 * until the event thread has done the work. Thread guards and pause helpers, which must be called
 * off the event thread, complete the set.
 */
package com.calsatro.lf;

import com.calsatro.common.threading.SafeRunnable;
import com.evrenix.jfx.thread.MinPause;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class SwingSafe {
	private static final Logger lg = Logger.getLogger(SwingSafe.class);
	
	/**
	 * Place the provided logic into the queue for safely processing in the event thread
	 * @param logic
	 */
	public static void runSafe(Runnable logic) {
		// On the event thread the logic runs at once, ahead of any events already queued, rather
		// than being queued behind them.
		if (SwingUtilities.isEventDispatchThread()) {
			runWrap(logic);
		}else {
			SwingUtilities.invokeLater( wrapRun(logic) );
		}
	}
	
	public static void runWrap(Runnable logic) {
		if(null==logic){return;}
		
		try {
			logic.run();
		} catch (Exception e) {
			lg.error("Failed to run: " + logic, e);
		}
	}
	

	public static void runSafeWait(Runnable logic) {
		if (SwingUtilities.isEventDispatchThread()) {
				runWrap(logic);
		} else {
			try {
				// Blocks until the wrapped logic has run. Errors inside the logic are logged by
				// runWrap, and interruption or wait failures are logged here and swallowed.
				SwingUtilities.invokeAndWait( wrapRun(logic) );
			} catch (Exception e) {
				lg.error("Failed to wait", e);
			}
		}
	}
	
	public static Runnable wrapRun(Runnable logic) {
		
		// A SafeRunnable is returned as is, without the runWrap layer.
		if (logic instanceof SafeRunnable) { return logic; }
		
		return ()->{ runWrap(logic); };
	}
	
	public static void run(final SafeRunnable logic, boolean wait) {
		if (SwingUtilities.isEventDispatchThread()) {
			// Waiting on the event thread means running inline, since invokeAndWait throws an
			// Error when called from that thread. Without waiting, the logic is queued even on the
			// event thread and runs after the current event finishes.
			if (wait) {
				logic.run();
			} else {
				SwingUtilities.invokeLater(logic);
			}
		} else {
			if (!wait) {
				SwingUtilities.invokeLater(logic);
			} else {
				try {
					SwingUtilities.invokeAndWait(logic);
				} catch (Exception e) {
					lg.error("Unexpected exception while waiting in swingSafe()", e);
				}
			}
		}
	}

	public static void runLater(SafeRunnable logic) {
		run(logic, false);
	}
	
	public static void runWait(SafeRunnable logic) {
		run(logic, true);
	}
	
	/**
	 * delay is in milliseconds. When the timer fires on the event thread, runLater queues the
	 * logic once more, so it runs one queue pass after the delay.
	 */
	public static void runSoon(final SafeRunnable logic, int delay) {
		class DelayAction implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				SwingSafe.runLater(logic);
			}
        }
        
		// The 0 is replaced by setInitialDelay, and setRepeats(false) makes the timer fire only
		// once.
		Timer timer = new Timer(0, new DelayAction());
        timer.setInitialDelay(delay);
        timer.setRepeats(false);
        timer.start();
	}

	public static void throwIfNotEventThread()
	{
		if(!SwingUtilities.isEventDispatchThread())
		{
			throw new IllegalStateException("Aborted because this operation must be performed in the Event thread");
		}
	}

	public static void throwIfEventThread()
	{
		if(SwingUtilities.isEventDispatchThread())
		{
			throw new IllegalStateException("Aborted because this operation must NOT be performed in the Event thread");
		}
	}
	
	public static void requestFocus(final JComponent comp) {
		SafeRunnable logic = new SafeRunnable("requestFocus( JComponent )") {
			@Override
			protected void safeRun() {
				comp.requestFocus();
			}
		};
		// Blocks the caller until the focus request has been made. On the event thread it runs
		// inline.
		runWait(logic);
	}
	
	public static void requestFocusInWindow(final JComponent comp) {
		SafeRunnable logic = new SafeRunnable("requestFocusInWindow( JComponent )") {
			@Override
			protected void safeRun() {
				comp.requestFocusInWindow();
			}
		};
		runWait(logic);
	}
	
	public static void setEnabled(final JComponent comp, final boolean enabled) {
		SafeRunnable logic = new SafeRunnable("setEnabled( JComponent, boolean )") {
			@Override
			protected void safeRun() {
				comp.setEnabled(enabled);
			}
		};
		runWait(logic);
	}
	
	public static void setText(final JLabel label, final String text) {
		SafeRunnable logic = new SafeRunnable("setText( JLabel, String )") {
			@Override
			protected void safeRun() {
				label.setText(text);
			}
		};
		runWait(logic);
	}
	
	public static void doClick(final AbstractButton button) {
		SafeRunnable logic = new SafeRunnable("doClick( AbstractButton )") {
			@Override
			protected void safeRun() {
				button.doClick();
			}
		};
		runWait(logic);
	}
	
	public static void disposeWindowAncestor(final Component comp) {
		SafeRunnable logic = new SafeRunnable("disposeWindowAncestor( JComponent )") {
			@Override
			protected void safeRun() {
				Window win;
				// A Window passed in is disposed itself. Otherwise its nearest window ancestor is
				// disposed, and nothing happens if there is none.
				if (comp instanceof Window) {
					win = (Window) comp;
				} else {
					win = SwingUtilities.getWindowAncestor(comp);
				}

				if (null != win) {
					win.dispose();
				}
			}
		};
		runWait(logic);
	}
	
	public static void providePause(long pause) {
		try {
			// An interrupt ends the sleep early and is only logged.
			Thread.sleep(pause);
		} catch (InterruptedException ie) {
			lg.warn("Interrupted", ie);
		}
	}
	
	public static void provideMinimumPause(long referenceTime, long minPause) {
		// Refuses to run on the event thread, where sleeping would freeze the UI. Example: a
		// reference 1000 ms ago with minPause 1500 sleeps 500 ms, while 2000 ms already elapsed
		// sleeps not at all.
		throwIfEventThread();
		final long delta = System.currentTimeMillis() - referenceTime;
		if(delta<minPause){ providePause(minPause - delta); }
	}
	
	public static MinPause minPause(long minPause) {
		return new MinPause(minPause);
	}
	
	public static String formatTimeDelta(String title, long reftime)
	{
		StringBuilder msg = new StringBuilder("Elapsed time ");
		msg.append(title).append( ": " );
		// Example: title "load" and a reftime 250 ms ago give "Elapsed time load: 250".
		final long delta = System.currentTimeMillis() - reftime;
		msg.append(delta);
		return msg.toString();
	}
}
