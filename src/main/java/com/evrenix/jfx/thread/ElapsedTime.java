/*
 * Measures wall-clock milliseconds since a reference time, set on construction and by reset, and
 * formats the difference as text such as "250ms". The reference is volatile, so a reset on one
 * thread is seen when another thread formats.
 */
package com.evrenix.jfx.thread;

/**
 * Counts time since instantiation or last call to {@link #reset()}.
 */
public class ElapsedTime
{
    private volatile long _referenceTime;

    public ElapsedTime()
    {
        // reset is final, so calling it from the constructor cannot run a subclass override.
        reset();
    }

    public final void reset()
    {
        _referenceTime = System.currentTimeMillis();
    }

    public long peekReference()
    {
        return _referenceTime;
    }

    public String formatElapsedTime()
    {
        return formatElapsedTime(_referenceTime);
    }

    public String formatElapsedMessage(String prefix)
    {
        // The prefix comes first: "Loaded in " gives "Loaded in 250ms".
        final StringBuilder msg = new StringBuilder(prefix);
        formatElapsedTime(msg, _referenceTime);
        return msg.toString();
    }

    private static void formatElapsedTime(StringBuilder msg, long reference)
    {
        // For a reference of 1000 and a current time of 1250, this appends "250ms".
        final long delta = System.currentTimeMillis() - reference;
        msg.append(delta)
            .append("ms");
    }

    /**
     * Formats the time elapsed between the given reference and now.
     */
    public static String formatElapsedTime(long reference)
    {
        final StringBuilder msg = new StringBuilder();
        formatElapsedTime(msg, reference);
        return msg.toString();
    }
}
