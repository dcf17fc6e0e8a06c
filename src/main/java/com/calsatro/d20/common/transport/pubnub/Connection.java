/*
 * Builds a PubNub client under a fresh random UUID and dispatches its subscribe callbacks to
 * handlers kept per channel. Channel registers its handlers here and then calls subscribe; publish
 * turns a Message into StateSerializer text and sends it synchronously, and the Listener turns
 * arriving text back into a Message. Status events go to every connection handler, while messages
 * and presence events reach only handlers registered for their channel. Handler lists are
 * copy-on-write inside concurrent maps, so registration may overlap delivery.
 */
package com.calsatro.d20.common.transport.pubnub;

import com.calsatro.d20.common.serialization.StateSerializer;
import com.calsatro.d20.common.transport.pubnub.message.Message;
import com.calsatro.d20.common.transport.socketio.ConnectionHandler;
import com.calsatro.d20.common.transport.socketio.MessageHandler;
import com.calsatro.d20.common.transport.socketio.PresenceHandler;
import com.calsatro.transport.exceptions.TransportException;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult;
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult;
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One PubNub connection shared by all channels. Messages travel as the serializer's text; each
 * arriving message goes to the handlers of its channel.
 */
public class Connection {
    private static final Logger logger = LoggerFactory.getLogger(Connection.class);

    private final PubNub pubnub;
    private final String connectionUuid;
    /**
     * Random per Connection and separate from connectionUuid; nothing here passes it to the PubNub
     * client.
     */
    private final String hostUuid = UUID.randomUUID().toString();
    private final List<ConnectionHandler> connectionHandlers = new CopyOnWriteArrayList<>();
    private final Map<String, List<MessageHandler>> messageHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<PresenceHandler>> presenceHandlers = new ConcurrentHashMap<>();

    public Connection(ConnectionConfig conf) {
        connectionUuid = UUID.randomUUID().toString();
        // Set on the config before the client is built from it, so the client runs under this id;
        // Channel compares message sender ids with it to drop its own echoes.
        conf.getPubNubConfig().setUuid(connectionUuid);
        pubnub = new PubNub(conf.getPubNubConfig());
        // The single listener registered here routes every callback through the handler
        // collections above.
        pubnub.addListener(new Listener());
    }

    public String getConnectionUuid() {
        return connectionUuid;
    }

    public String getHostUuid() {
        return hostUuid;
    }

    public void subscribe(String channelId, boolean withPresence) {
        logger.debug("Subscribe to channel: " + channelId);
        // Only a withPresence subscription yields the presence events the Listener routes to
        // presence handlers.
        if (withPresence)
            pubnub.subscribe().channels(Collections.singletonList(channelId)).withPresence().execute();
        else
            pubnub.subscribe().channels(Collections.singletonList(channelId)).execute();
    }

    public void publish(String channelId, Message message) throws TransportException {
        try {
            String data = StateSerializer.getInstance().serialize(message);
            // sync blocks the calling thread until the publish finishes or fails.
            pubnub.publish().channel(channelId).message(data).sync();
        } catch (Exception e) {
            // Serialization and publish failures alike become a TransportException naming the
            // message's request UUID.
            throw new TransportException("Error to publish message with req " + message.getReqUuid(), e);
        }
    }

    public void addConnectionHandler(ConnectionHandler connectionHandler) {
        connectionHandlers.add(connectionHandler);
    }

    public void addMessageHandler(String channelId, MessageHandler messageHandler) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two first registrations for one
        // channel share a single list.
        messageHandlers.computeIfAbsent(channelId, (key) -> new CopyOnWriteArrayList<>()).add(messageHandler);
    }

    public void addPresenceHandler(String channelId, PresenceHandler presenceHandler) {
        presenceHandlers.computeIfAbsent(channelId, (key) -> new CopyOnWriteArrayList<>()).add(presenceHandler);
    }

    public void shutdown() {
        pubnub.unsubscribeAll();
        // Unsubscribes before destroying the client, so the channels are left first.
        pubnub.destroy();
    }

    private class Listener extends SubscribeCallback {
        @Override
        public void status(PubNub pn, PNStatus status) {
            for (ConnectionHandler handler : connectionHandlers)
                handler.status(Connection.this, status);
        }

        @Override
        public void message(PubNub pn, PNMessageResult result) {
            // A channel with no handlers maps to an empty list and returns before any
            // deserialization.
            List<MessageHandler> handlers = messageHandlers.getOrDefault(result.getChannel(), new ArrayList<>());
            if (handlers.isEmpty())
                return;
            Message message;
            try {
                // getAsString expects a JSON string payload, as publish sends; any other shape
                // throws and is logged like a failed deserialization.
                message = (Message) StateSerializer.getInstance().deserialize(result.getMessage().getAsString());
            } catch (Exception e) {
                logger.warn("Ignoring unreadable message on channel " + result.getChannel(), e);
                return;
            }
            // Every handler gets the same Message instance, one after another on this callback
            // thread.
            for (MessageHandler handler : handlers)
                handler.message(Connection.this, message);
        }

        @Override
        public void presence(PubNub pn, PNPresenceEventResult presence) {
            for (PresenceHandler handler : presenceHandlers.getOrDefault(presence.getChannel(), new ArrayList<>()))
                handler.presence(Connection.this, presence);
        }

        /**
         * The remaining callback kinds are ignored.
         */
        @Override
        public void signal(PubNub pn, PNSignalResult signal) {
        }

        @Override
        public void uuid(PubNub pn, PNUUIDMetadataResult result) {
        }

        @Override
        public void channel(PubNub pn, PNChannelMetadataResult result) {
        }

        @Override
        public void membership(PubNub pn, PNMembershipResult result) {
        }

        @Override
        public void messageAction(PubNub pn, PNMessageActionResult result) {
        }

        @Override
        public void file(PubNub pn, PNFileEventResult result) {
        }
    }
}
