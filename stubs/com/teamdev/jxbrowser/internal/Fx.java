// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves. Runs work on the JavaFX thread, where the stand-in's WebViews live.
package com.teamdev.jxbrowser.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;

public final class Fx
{
    private static volatile boolean _started = false;

    private Fx()
    {
    }

    /**
     * Starts the JavaFX toolkit unless something already has.
     */
    public static void ensureToolkit()
    {
        if (_started)
        {
            return;
        }
        synchronized (Fx.class)
        {
            if (_started)
            {
                return;
            }
            try
            {
                Platform.startup(() -> {});
            }
            catch (IllegalStateException alreadyRunning)
            {
                // started elsewhere (a JFXPanel or Application.launch)
            }
            _started = true;
        }
    }

    /**
     * Runs the work on the JavaFX thread and returns its result; on that thread it runs at once.
     */
    public static <T> T call(Callable<T> work)
    {
        if (Platform.isFxApplicationThread())
        {
            try
            {
                return work.call();
            }
            catch (RuntimeException re)
            {
                throw re;
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }

        ensureToolkit();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() ->
        {
            try
            {
                result.complete(work.call());
            }
            catch (Throwable t)
            {
                result.completeExceptionally(t);
            }
        });
        try
        {
            return result.get();
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ie);
        }
        catch (ExecutionException ee)
        {
            Throwable cause = ee.getCause();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    public static void callVoid(Runnable work)
    {
        call(() ->
        {
            work.run();
            return null;
        });
    }

    /**
     * Runs the work on the JavaFX thread: at once when already there, else later.
     */
    public static void run(Runnable work)
    {
        if (Platform.isFxApplicationThread())
        {
            work.run();
        }
        else
        {
            ensureToolkit();
            Platform.runLater(work);
        }
    }
}
