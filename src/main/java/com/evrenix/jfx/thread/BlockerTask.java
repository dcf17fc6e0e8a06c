/*
 * A JavaFX Task<Void> that runs the subclass's performTask inside call and logs any Throwable
 * instead of letting it escape. A Stoppable is shared between the task and the work it runs:
 * cancel signals it before normal Task cancellation, so work that polls it can stop.
 * useAsProgressListener lets code that only knows ProgressHandler report into this task's message
 * and progress.
 */
package com.evrenix.jfx.thread;

import com.evrenix.common.thread.ProgressHandler;
import com.evrenix.common.thread.Stoppable;

import javafx.concurrent.Task;

import org.apache.log4j.Logger;

/**
 * Logs any uncaught exception from the task and provides support for
 * "Stoppable".
 */
public abstract class BlockerTask extends Task<Void>
{
    private static final Logger lg = Logger.getLogger(BlockerTask.class);

    final boolean allowCancel;
    final boolean doesCancelInterrupt;
    private final Stoppable _stopper;

    public BlockerTask()
    {
        this(false);
    }

    public BlockerTask(boolean allowCancel)
    {
        this(allowCancel, false);
    }

    public BlockerTask(boolean allowCancel, boolean doesCancelInterrupt)
    {
        this.allowCancel = allowCancel;
        this.doesCancelInterrupt = doesCancelInterrupt;
        _stopper = new Stoppable();
        // Sets the initial message shown before performTask reports anything of its own.
        updateMessage("Please wait...");
    }

    public final Stoppable peekStopper()
    {
        return _stopper;
    }

    @Override
    protected final Void call()
    {
        try
        {
            performTask();
        }
        catch (Throwable t)
        {
            // The Throwable is swallowed, so call returns normally and the task does not end in
            // Task's failed state.
            lg.error("Uncaught exception in: " + getClass().getName(), t);
        }
        return null;
    }

    protected abstract void performTask(); 

    private class BlockerProgressAdapater implements ProgressHandler
    {
        @Override
        public void updateMessage(String message)
        {
            BlockerTask.this.updateMessage(message);
        }

        @Override
        public void updateProgress(double workDone, double max)
        {
            BlockerTask.this.updateProgress(workDone, max);
        }
    }

    public final ProgressHandler useAsProgressListener()
    {
        // Each call returns a new adapter forwarding to this task's updateMessage and
        // updateProgress.
        return new BlockerProgressAdapater();
    }

    @Override
    public final boolean cancel(boolean doesCancelInterrupt)
    {
        // Signalled first, so code polling the Stoppable sees the stop even when interruption is
        // not requested.
        _stopper.signalDeath();
        return super.cancel(doesCancelInterrupt);
    }
}
