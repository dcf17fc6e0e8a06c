// Stand-in for com.teamdev.jxbrowser.logging.Logger of a commercial embedded browser engine, which
// no registry serves. Logs through java.util.logging.
package com.teamdev.jxbrowser.logging;

public final class Logger
{
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.teamdev.jxbrowser");

    private Logger()
    {
    }

    public static void debug(String message)
    {
        LOG.fine(message);
    }
}
