/*
 * Holds a named set of game log channel names that a subscriber follows, starting with every entry
 * of GameLogEntry.Type.CHANNELS. Channels can be added, removed or cleared with exact matching,
 * while isSubscribedTo ignores case.
 */
package com.calsatro.d20.common.gamelog;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EnhancedGameLogSubscriptionModel implements Serializable {
    private String _name;
    private Set<String> _subscribedChannels = new HashSet<>();

    public EnhancedGameLogSubscriptionModel() {
        for (String channel : GameLogEntry.Type.CHANNELS)
            addChannel(channel);
    }

    public void mimic(EnhancedGameLogSubscriptionModel model) {
        _name = model._name;
        // The set is copied, so later changes to either model leave the other's channels
        // untouched.
        _subscribedChannels = new HashSet<>(model._subscribedChannels);
    }

    public void clearSubscriptions() {
        _subscribedChannels.clear();
    }

    public String getName() {
        return _name;
    }

    public void setName(String s) {
        _name = s;
    }

    public void addChannel(String type) {
        _subscribedChannels.add(type);
    }

    public void removeChannel(String type) {
        _subscribedChannels.remove(type);
    }


    @Deprecated
    public Set<String> getSubscribedChannels() {
        // Returns the live set, so a caller's edits change this subscription directly.
        return _subscribedChannels;
    }

    @Deprecated
    public void setSubscribedChannels(Set<String> emptySet) {
        // Keeps the given set itself rather than a copy.
        _subscribedChannels = emptySet;
    }

    public boolean isSubscribedToAny() {
        return !_subscribedChannels.isEmpty();
    }

    public boolean isSubscribedTo(String channel) {
        // Both sides are lowercased and compared in a linear scan, so asking for "Combat" finds a
        // stored "combat".
        channel = channel.toLowerCase();
        Iterator i = _subscribedChannels.iterator();
        while (i.hasNext()) {
            String existing = (String) i.next();
            if (existing.toLowerCase().equals(channel))
                return true;
        }
        return false;
    }
}
