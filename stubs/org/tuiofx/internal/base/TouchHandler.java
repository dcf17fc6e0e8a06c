// Stand-in for TUIOFX's org.tuiofx.internal.base.TouchHandler, which no registry serves
// (plain stand-in).
package org.tuiofx.internal.base;

import org.tuiofx.Configuration;

/**
 * Only stores its four arguments; TUIOFX's own handler turns TUIO touches into JavaFX touch
 * events.
 */
public class TouchHandler
{
    private final GestureHandler _gestureHandler;
    private final TargetSelection _targetSelection;
    private final CoordinatesMapping _mapping;
    private final Configuration _config;

    public TouchHandler(GestureHandler gestureHandler, TargetSelection targetSelection,
            CoordinatesMapping mapping, Configuration config)
    {
        _gestureHandler = gestureHandler;
        _targetSelection = targetSelection;
        _mapping = mapping;
        _config = config;
    }
}
