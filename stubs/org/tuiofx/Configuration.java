// Stand-in for TUIOFX's org.tuiofx.Configuration, which no registry serves (plain stand-in).
package org.tuiofx;

public class Configuration
{
    private final boolean _debug;

    private Configuration(boolean debug)
    {
        _debug = debug;
    }

    public static Configuration debug()
    {
        return new Configuration(true);
    }

    public boolean isDebugModeEnabled()
    {
        return _debug;
    }
}
