package com.calsatro.d20.common.transport.socketio;

/**
 * Told when someone joins or leaves a channel watched with presence.
 */
public interface PresenceHandler {
    void presence(Object source, Object presence);
}
