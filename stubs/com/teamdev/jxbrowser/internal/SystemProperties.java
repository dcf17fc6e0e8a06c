// Stand-in for com.teamdev.jxbrowser.internal.SystemProperties of a commercial embedded browser
// engine, which no registry serves.
package com.teamdev.jxbrowser.internal;

public final class SystemProperties
{
    private SystemProperties()
    {
    }

    public static boolean hasProperty(String name)
    {
        return null != System.getProperty(name);
    }
}
