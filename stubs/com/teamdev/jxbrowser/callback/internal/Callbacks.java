// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: holds at most one callback per callback type.
package com.teamdev.jxbrowser.callback.internal;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class Callbacks
{
    private final Map<Class<?>, Object> _callbacks = new ConcurrentHashMap<>();

    /**
     * Registers the callback and returns the one it replaces, or null.
     */
    public <C> C set(Class<C> type, C callback)
    {
        return type.cast(_callbacks.put(type, callback));
    }

    public <C> Optional<C> get(Class<C> type)
    {
        return Optional.ofNullable(type.cast(_callbacks.get(type)));
    }

    public void remove(Class<?> type)
    {
        _callbacks.remove(type);
    }
}
