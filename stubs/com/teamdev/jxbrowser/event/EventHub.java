// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: keeps the observers per event class and delivers events to them.
package com.teamdev.jxbrowser.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventHub
{
    private final Map<Class<?>, List<Observer<?>>> _observers = new ConcurrentHashMap<>();

    public <E> Subscription on(Class<E> eventClass, Observer<E> observer)
    {
        final List<Observer<?>> list = _observers.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>());
        list.add(observer);
        return () -> list.remove(observer);
    }

    @SuppressWarnings("unchecked")
    public <E> void fire(E event)
    {
        List<Observer<?>> list = _observers.get(event.getClass());
        if (null == list)
        {
            return;
        }
        for (Observer<?> observer : list)
        {
            ((Observer<E>) observer).on(event);
        }
    }

    public void clear()
    {
        _observers.clear();
    }
}
