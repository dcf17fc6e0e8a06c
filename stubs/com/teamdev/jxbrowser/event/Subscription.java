// Stand-in for com.teamdev.jxbrowser.event.Subscription of a commercial embedded browser engine,
// which no registry serves.
package com.teamdev.jxbrowser.event;

public interface Subscription
{
    void unsubscribe();
}
