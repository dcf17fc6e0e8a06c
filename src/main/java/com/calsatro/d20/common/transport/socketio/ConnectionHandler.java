package com.calsatro.d20.common.transport.socketio;

/**
 * Told when the connection's status changes; status is what the connection reports.
 */
public interface ConnectionHandler {
    void status(Object source, Object status);
}
