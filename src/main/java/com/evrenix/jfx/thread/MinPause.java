/*
 * Adds a minimum duration to ElapsedTime. conclude blocks the calling thread until that many
 * milliseconds have passed since the reference, then resets the reference. The factories give
 * preset minimums from 250 to 2000 ms.
 */
package com.evrenix.jfx.thread;

/**
 * See {@link JFXThread#provideMinimumPause(long, long)}.
 */
public final class MinPause extends ElapsedTime
{
    private final long _minPause;

    public MinPause(long minPause)
    {
        reset();
        _minPause = minPause;
    }

    /**
     * Note {@link #peekReference()} will be changed by calling this method.
     */
    public void conclude()
    {
        // With a 1000 ms minimum and 300 ms elapsed, this sleeps 700 ms; on the JavaFX thread it
        // throws instead.
        JFXThread.provideMinimumPause(
            peekReference(),
            _minPause);
        // Resetting makes the next conclude measure from this point.
        reset();
    }

    public static MinPause blink()
    {
        return new MinPause(250);
    }

    public static MinPause quickest()
    {
        return new MinPause(500);
    }

    public static MinPause quicker()
    {
        return new MinPause(1000);
    }

    public static MinPause quick()
    {
        return new MinPause(1500);
    }

    public static MinPause shortSentence()
    {
        return new MinPause(2000);
    }
}
