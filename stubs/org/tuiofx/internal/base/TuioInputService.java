// Stand-in for TUIOFX's org.tuiofx.internal.base.TuioInputService, which no registry serves.
// Plain stand-in: no TUIO device is attached, so it only keeps the registered listeners.
package org.tuiofx.internal.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tuiofx.Configuration;
import org.tuiofx.TangibleListener;

/**
 * disconnectTUIO only clears a flag, and registered listeners are never called, since no TUIO
 * input arrives.
 */
public class TuioInputService
{
    private final CoordinatesMapping _mapping;
    private final TouchHandler _touchHandler;
    private final Configuration _config;
    private final List<TangibleListener> _listeners = new CopyOnWriteArrayList<>();
    private boolean _connected = true;

    public TuioInputService(CoordinatesMapping mapping, TouchHandler touchHandler,
            Configuration config)
    {
        _mapping = mapping;
        _touchHandler = touchHandler;
        _config = config;
    }

    public void disconnectTUIO()
    {
        _connected = false;
    }

    public void addTangibleListener(TangibleListener listener)
    {
        _listeners.add(listener);
    }

    public void removeTangibleListener(TangibleListener listener)
    {
        _listeners.remove(listener);
    }

    public void removeAllTangibleListener()
    {
        _listeners.clear();
    }
}
