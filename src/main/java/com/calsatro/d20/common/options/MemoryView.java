/*
 * Shows JVM heap figures in a small panel: a fixed upper limit read once when the panel is built,
 * plus total and used labels that a background task refreshes. One button starts a refresh
 * directly. The other clears the application's image cache and runs several GC passes on its own
 * thread, then starts a refresh. Each refresh reads the numbers off the event thread and posts the
 * label text back through SwingUtilities.invokeLater. The static helpers doMemCheckAndGC and
 * getMemoryStatus log heap state and need no view instance.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.common.format.MemoryFormatter;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.common.util.Stoppable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;

public final class MemoryView extends JComponent {
	static final String UPPER_MEMORY_LIMIT = "Upper Memory Limit";

private JLabel _labelMemUsed, _labelMemTotal;
    private BlockerView _blockable;
    private final AbstractApp _app;

    // Logging category for the periodic memory state
    public static final class MemoryLogger {
    }

    /**
     * Content is built first so getPreferredSize measures the laid-out labels. At that point they
     * still show placeholder text. For example, a measured width of 200 becomes 210, and
     * setPreferredSize fixes that padded value so it no longer follows later text changes.
     */
    MemoryView(AbstractApp app) {
        _app = app;
        buildContent();

        // Pad the preferred width
        final Dimension d = getPreferredSize();

        d.width += 10;

        setPreferredSize( d );
    }

	/**
	 * maxMemory is the heap ceiling for the running JVM, so the label built from it is never
	 * refreshed.
	 */
	static String formatUpperMemoryLimit(){
		return MemoryFormatter.parse(Runtime.getRuntime().maxMemory());
	}
    
    private void buildContent() {
        final Box bMax = Box.createHorizontalBox();
        bMax.add(D20LF.Pnl.labeled(UPPER_MEMORY_LIMIT, D20LF.L.labelCommonRight(formatUpperMemoryLimit())));

        final Box bTotal = Box.createHorizontalBox();
        // The placeholders stay until the first refresh. The constructor starts none, so that
        // happens only after Update Memory is clicked or a GC run completes.
        _labelMemTotal = D20LF.L.labelCommonRight("<total>");
        bTotal.add(D20LF.Pnl.labeled("Total Memory Allocated", _labelMemTotal));

        final Box bUsed = Box.createHorizontalBox();
        _labelMemUsed = D20LF.L.labelCommonRight("<used>");
        bUsed.add(D20LF.Pnl.labeled("Current Memory Used", _labelMemUsed));

        // Zero rows and two columns give any number of rows with two equal-width columns and a
        // 2-pixel horizontal gap.
        final JComponent areaButtons = PanelFactory.newClearPanel(new GridLayout(0, 2, 2, 0));
        areaButtons.add(LAF.Button.common(new RunGCAction()));
        areaButtons.add(LAF.Button.common(new UpdateMemoryAction()));

        final Box area = Box.createVerticalBox();
        area.add(bMax);
        area.add(bTotal);
        area.add(bUsed);
        area.add(Box.createVerticalStrut(2));
        area.add(areaButtons);

        area.setBorder(D20LF.Brdr.padded(4));

        // Every MemoryUpdateTask is handed _blockable, so it must be assigned here, in the
        // constructor, before any button can create a task.
        _blockable = D20LF.Spcl.blocker(area);

        setLayout(new BorderLayout());
        add(_blockable, BorderLayout.CENTER);
    }

    private class UpdateMemoryAction extends AbstractAction {
        private UpdateMemoryAction() {
            super("Update Memory");
        }

        /**
         * The task starts its own thread in its constructor, so creating it is the whole refresh.
         */
        public void actionPerformed(ActionEvent ae) {
            new MemoryUpdateTask();
        }
    }
    
    private class RunGCAction extends AbstractAction {
        private static final String DEFAULT_NAME = "Attempt GC";
        
        private RunGCAction() {
            super(DEFAULT_NAME);
            putValue(Action.SHORT_DESCRIPTION, "Runs the garbage collector to free available memory.");
        }

        public void actionPerformed(final ActionEvent ae) {
            // Assumes the action is attached to a JButton; any other event source fails this cast.
            final JButton btnGC = (JButton) ae.getSource();
            // Disabling the button on the event thread before the worker starts keeps a second
            // click from starting another GC run until the invokeLater below re-enables it.
            btnGC.setEnabled(false);
            btnGC.setText("Attempting GC...");
            
            new SafeThread("MS GC Thread") {
                public void safeRun() {

                    LoggingManager.info(MemoryView.class, "Clearing application image cache...");
                    _app.clearImageCache();
                    
                    LoggingManager.info(MemoryView.class, "Beginning GC, please wait...");
                    // Five passes with a 500 ms sleep after each take at least 2.5 seconds. The
                    // null stopper means the loop always runs all five.
                    doMemCheckAndGC(5, 500, null);
                    LoggingManager.info(MemoryView.class, "GC Completed.");
                    
                    // This code runs on the worker thread, so restoring the button is posted to
                    // the event thread.
                    SwingUtilities.invokeLater( new Runnable() {
                        public final void run() {
                            btnGC.setText("Attempt GC");
                            btnGC.setEnabled(true);
                        }
                    });
                    // The refresh comes after the GC passes so the labels show the post-GC
                    // figures.
                    new MemoryUpdateTask();
                }
            }.start();
        }
    }    
    
    public String formatMemSnapshot( long snapshot ){
        return "Mem. usage: " + MemoryFormatter.parse(snapshot);
    }
    
    /**
     * Starting at -1 makes the first debug check pass, since now minus -1 always exceeds ten
     * seconds.
     */
    private long lastLogTimestamp = -1;
    private static final int TEN_SECONDS = 10*1000;

    private class MemoryUpdateTask extends BlockerControl {
        private MemoryUpdateTask() {
            super(MemoryUpdateTask.class.getName(), "Updating...", _blockable, false);
            startThread();
        }

        protected void work() {
            final Runtime rt = Runtime.getRuntime();
			final long totalmem = rt.totalMemory();
			final String totalMemory = MemoryFormatter.parse(totalmem);
			// Used is heap in use minus its free part. For example, a total of 256 MB with 96 MB
			// free gives 160 MB. The strings are formatted here, off the event thread, and
			// captured as finals for the Runnable.
			final String usedMemory = MemoryFormatter.parse(totalmem - rt.freeMemory());
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    _labelMemTotal.setText(totalMemory);
                    _labelMemUsed.setText(usedMemory);
                }
            } );
            // The debug line is throttled to one per ten seconds. A refresh 4 seconds after the
            // last log updates the labels but logs nothing and leaves the timestamp unchanged.
            if( LoggingManager.isLoggingEnabled(MemoryLogger.class, Level.DEBUG_INT) ) {
                final long now = System.currentTimeMillis();
                if( (now-lastLogTimestamp) > TEN_SECONDS) {
                    LoggingManager.debug(MemoryLogger.class, "Memory State: Max: " + MemoryFormatter.parse(rt.maxMemory()) +
                                    "; Total: " + totalMemory + "; Used: " + usedMemory);
                    lastLogTimestamp = now;
                }
            }
        }
    }

    /**
     * Returns true unless a given stopper reports it is no longer alive after one of the pauses.
     * With numGCs of zero or less, no GC runs and only the before and after states are logged.
     */
    public static boolean doMemCheckAndGC(int numGCs, long pauseAfterGCsMillis, Stoppable stopper) {
        LoggingManager.info(MemoryView.class, "Memory before GC - " + getMemoryStatus());
        boolean stopperSpecified = stopper != null; 
        boolean notStopped = true;
        
        for (int i = 0; i < numGCs; i++) {
            System.gc();

            if( stopperSpecified ) {
                Stoppable.fluidSleep(stopper, pauseAfterGCsMillis);
            } else {
                try {
                    // An interrupted or failed sleep is ignored and the loop moves on to the next
                    // GC.
                    Thread.sleep(pauseAfterGCsMillis);
                } catch (Exception ex) {
                    // ignore
                }
            }
            
            // bail on loop if stopper is specified and died
            if( stopperSpecified && !stopper.stillAlive() ) {
                notStopped = false;
                break;
            }
        }

        LoggingManager.info(MemoryView.class, "Memory after GC  - " + getMemoryStatus());
        return notStopped;
    }


    public static String getMemoryStatus() {
        final Runtime rt = Runtime.getRuntime();
        final long maxMem = rt.maxMemory();
        final long freeMem = rt.freeMemory();
        final long totalMem = rt.totalMemory();
        final long usedMem = (totalMem - freeMem);
        // Free memory counts both the unused part of the current heap and the room still left to
        // grow. For example, max 1024 MB, total 256 MB and free 96 MB give 768 + 96 = 864 MB.
        final long totalFreeMem = (maxMem - totalMem) + freeMem;

		final String memStr = "Used Mem: " + MemoryFormatter.parse(usedMem) + ", Heap Size: " + MemoryFormatter.parse(totalMem) + ", Free Mem: "
				+ MemoryFormatter.parse(totalFreeMem) + ", Max Heap Size: " + MemoryFormatter.parse(maxMem);

        return memStr;
    }
}
