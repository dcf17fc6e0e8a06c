// Stand-in for com.teamdev.jxbrowser.os.Environment of a commercial embedded browser engine, which
// no registry serves. Tells the operating system from os.name.
package com.teamdev.jxbrowser.os;

import java.util.Locale;

public final class Environment
{
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private Environment()
    {
    }

    public static boolean isMac()
    {
        return OS.startsWith("mac") || OS.startsWith("darwin");
    }

    public static boolean isWindows()
    {
        return OS.startsWith("windows");
    }

    public static boolean isLinux()
    {
        return OS.startsWith("linux");
    }
}
