package com.evrenix.jfx.thread;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

import org.apache.log4j.Logger;

/**
 * Runs logic on the JavaFX Application Thread and blocks the caller until it has finished. On the
 * application thread itself the logic runs at once, so the caller never waits on itself.
 */
public final class RunLaterWaiter
{
    private static final Logger lg = Logger.getLogger(RunLaterWaiter.class);

    private RunLaterWaiter()
    {
    }

    public static void runLaterAndWait(Runnable logic)
    {
        if (Platform.isFxApplicationThread())
        {
            logic.run();
            return;
        }

        final CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() ->
        {
            try
            {
                logic.run();
            }
            finally
            {
                done.countDown();
            }
        });

        try
        {
            done.await();
        }
        catch (InterruptedException ie)
        {
            lg.warn("Interrupted while waiting for: " + logic, ie);
            Thread.currentThread().interrupt();
        }
    }
}
