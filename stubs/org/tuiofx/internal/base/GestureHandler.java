// Stand-in for TUIOFX's org.tuiofx.internal.base.GestureHandler, which no registry serves
// (plain stand-in).
package org.tuiofx.internal.base;

import org.tuiofx.Configuration;

public class GestureHandler
{
    private final Configuration _config;

    public GestureHandler(Configuration config)
    {
        _config = config;
    }
}
