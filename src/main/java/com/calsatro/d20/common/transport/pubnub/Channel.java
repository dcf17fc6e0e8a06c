/*
 * Subscribes a shared Connection to one channel and fans its traffic out to handlers that callers
 * register. Incoming messages are dropped if this connection sent them or if they are addressed to
 * another connection. Each remaining message goes to every message handler as a separate task on a
 * pool of daemon threads. Status events are passed to connection handlers synchronously on the
 * connection's thread. Publishing stamps the sender's UUID on the message, which the receive
 * filter uses to discard echoes.
 */
package com.calsatro.d20.common.transport.pubnub;

import com.calsatro.d20.common.transport.pubnub.message.Message;
import com.calsatro.d20.common.transport.socketio.ConnectionHandler;
import com.calsatro.d20.common.transport.socketio.MessageHandler;
import com.calsatro.d20.common.transport.socketio.PresenceHandler;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.common.util.HasContent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Channel {

    private static final Logger logger = LoggerFactory.getLogger(Channel.class);


    private List<MessageHandler> messageHandlers;
    private List<ConnectionHandler> connectionHandlers;
    private String channelId;
    Connection conn;
    private ExecutorService executorService;

    public Channel(Connection conn, String channelId, boolean server, boolean withPresence) {

        // Ten threads can run handlers in parallel, so the order of delivery across messages and
        // handlers is not preserved. Daemon threads do not keep the JVM alive.
        this.executorService = Executors.newFixedThreadPool(10, (Runnable r) -> {
            // Each worker carries its own content object, which code running on it can reach
            // through HasContent.
            Thread t = new PubNubHasContent(r);
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        });

        this.conn = conn;
        this.channelId = channelId;
        // Copy-on-write lists let handlers be added while a dispatch loop is iterating, without a
        // ConcurrentModificationException.
        messageHandlers = new CopyOnWriteArrayList<>();
        connectionHandlers = new CopyOnWriteArrayList<>();

        this.conn.addMessageHandler(channelId, (pubnub, message) -> {

            logger.debug("Message received: {}", message);

            //ignore received messages sent from ourself
            if (conn.getConnectionUuid().equals(message.getFromConnUuid())) {
                logger.debug("Ignoring received message - sent by itself");
                return;
            }

            //ignore received messages exclusively for others
            if (message.getToConnUuid() != null && !conn.getConnectionUuid().equals(message.getToConnUuid())) {
                logger.debug("Ignoring received message -  exclusively to other client");
                return;
            }

            // call the message handlers
            for (MessageHandler messageHandler : messageHandlers) {
                // One task per handler means a slow handler neither blocks the connection's
                // callback nor delays the other handlers. Handlers must therefore tolerate
                // concurrent calls.
                executorService.execute(() -> messageHandler.message(pubnub, message));
            }
        });
        // This is registered without the channel ID, so this channel's handlers receive status
        // events for the whole connection.
        this.conn.addConnectionHandler((pubnub, status) -> {
            for (ConnectionHandler connectionHandler : connectionHandlers) {
                connectionHandler.status(pubnub, status);
            }
        });

        // Subscribing comes last, so both callbacks are already in place when traffic starts.
        this.conn.subscribe(channelId, withPresence);
    }

    public void addMessageHandler(MessageHandler messageHandler) {
        messageHandlers.add(messageHandler);
    }

    public void addPresenceHandler(PresenceHandler presenceHandler) {
        conn.addPresenceHandler(channelId, presenceHandler);
    }

    public void addConnectionHandler(ConnectionHandler connectionHandler) {
        connectionHandlers.add(connectionHandler);
    }

    public void publish(Message message) throws TransportException {
        // This changes the caller's message. Without the stamp, this connection would process its
        // own published messages.
        message.setFromConnUuid(conn.getConnectionUuid());
        logger.debug("Publish message [{}] with channel: {}", message, channelId);

        conn.publish(channelId, message);
    }

    public String getChannelId() {
        return channelId;
    }

    public String getHostUuid() {
        return conn.getHostUuid();
    }

    public String getConnectionUuid() {
        return conn.getConnectionUuid();
    }

    /**
     * Worker thread that can also carry a content object.
     */
    public class PubNubHasContent extends Thread implements HasContent {
        private Object content;

        public PubNubHasContent(Runnable target) {
            super(target);
        }

        @Override
        public void setContent(Object o) {
            this.content = o;
        }

        @Override
        public Object getContent() {
            return this.content;
        }
    }


}
