package com.evrenix.jfx.thread;

import java.util.Optional;

import javafx.application.Platform;

import org.apache.log4j.Logger;

/**
 * Consolidate common usage of JavaFX Thread (e.g. Platform.runLater).
 * 
 * Note that throwing an exception is appropriate in methods like
 * "throwIfNotApplicationThread" but it is always better to keep things
 * alive in "runWrap", and similar methods. <b>If you are working in an
 * inner class</b> it is probably best to use runSafe/Later/Wait. See
 * also {@link SafeRunnable}.
 * 
 * See also {@link MinPause}.
 */
public final class JFXThread
{
    private static final Logger lg = Logger.getLogger(JFXThread.class);

    private JFXThread()
    {
        // Not instantiable.
    }

    /**
     * "Fail fast" should a "not safe to do this JavaFX-specific operation"
     * be detected...
     */
    public static void throwIfApplicationThread()
    {
        if (Platform.isFxApplicationThread())
        {
            throw new UnsupportedOperationException(
                "This operation must NOT be performed on the Platform's"
                    + " event thread");
        }
    }

    /**
     * For operations which require the JavaFX Application Thread.
     * 
     * @see #throwIfApplicationThread()
     */
    public static void throwIfNotApplicationThread()
    {
        if (!Platform.isFxApplicationThread())
        {
            throw new UnsupportedOperationException(
                "This operation must be performed on the Platform's"
                    + " event thread");
        }
    }

    /**
     * Ensures the logic is run on the JavaFX Application Thread; uses runLater
     * if otherwise.
     */
    public static void runSafe(Runnable logic)
    {
        if (Platform.isFxApplicationThread())
        {
            runWrap(logic);
        }
        else
        {
            Platform.runLater(wrapRun(logic));
        }
    }

    /**
     * See {@link RunLaterWaiter}.
     */
    public static void runSafeWait(Runnable logic)
    {
        RunLaterWaiter.runLaterAndWait(wrapRun(logic));
    }

    /**
     * See {@link Platform#runLater(Runnable)}
     */
    public static void runSafeLater(Runnable logic)
    {
        Platform.runLater(wrapRun(logic));
    }

    /**
     * Sleep for the given time without throwing InterruptedException; an
     * interruption is logged instead.
     */
    public static void providePause(long pause)
    {
        try
        {
            Thread.sleep(pause);
        }
        catch (InterruptedException ie)
        {
            lg.warn("Interrupted", ie);
        }
    }

    /**
     * Provide a pause, a minimum (ending) time for an operation that was
     * started.
     * 
     * Note this should never be called on the JavaFX Application Thread
     * because it will defeat the purpose that it is trying to accomplish. For
     * this reason, throwIfApplicationThread has been built-in.
     * 
     * See {@link MinPause#conclude()}.
     * 
     * @param referenceTime
     *            prior time (mark the start)
     * @param minPause
     *            total time desired from start to finish
     */
    public static void provideMinimumPause(
                                           long referenceTime,
                                           long minPause)
    {
        // Sleeping here would freeze the UI, which defeats the point of the pause.
        throwIfApplicationThread();

        // E.g. started 1000ms ago with minPause 1500 sleeps 500ms; if 1500ms or more has passed,
        // it returns at once.
        final long delta = System.currentTimeMillis() - referenceTime;
        if (delta < minPause)
        {
            providePause(minPause - delta);
        }
    }

    /**
     * See {@link #runWrap(Runnable)}.
     */
    public static void runWrap(Optional<Runnable> optLogic)
    {
        // An empty Optional does nothing.
        optLogic.ifPresent(logic -> runWrap(logic));
    }

    /**
     * A basic "kill the exception so that it doesn't crash the JavaFX
     * thread" wrapper for all JavaFX Application Thread operations.
     */
    public static void runWrap(Runnable logic)
    {
        // A null logic is ignored rather than failing.
        if (null == logic)
        {
            return;
        }

        try
        {
            logic.run();
        }
        catch (Exception e)
        {
            lg.error("Failed to run: " + logic, e);
        }
    }

    /**
     * See {@link SafeRunnable}.
     */
    public static Runnable wrapRun(Runnable logic)
    {
        // A SafeRunnable is returned unchanged, so it is not wrapped twice.
        if (logic instanceof SafeRunnable)
        {
            return logic;
        }
        return () -> runWrap(logic);
    }

}
