// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: receives the events subscribed to with on(Class, Observer).
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Observer<E>
{
    void on(E event);
}
