package com.calsatro.d20.common.transport.socketio;

import com.calsatro.d20.common.transport.pubnub.message.Message;

/**
 * Told of a message that arrived on a channel; source is the connection it came through.
 */
public interface MessageHandler {
    void message(Object source, Message message);
}
