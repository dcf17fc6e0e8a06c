/*
 * Acts as a shared root channel that announces this side's game channel and gathers the channel
 * announcements of others. setGameChannel publishes an UpdateChannels naming the game channel's id
 * and connection uuid. Incoming messages with id 9 get the same announcement sent back to the
 * requester. Incoming messages with id 2 go to the handler stored by the most recent
 * publish(RequestChannels, ...) call. shutdown publishes the announcement flagged as deleted, then
 * shuts down the connection.
 */
package com.calsatro.d20.common.transport.pubnub;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.d20.common.transport.pubnub.handler.GetAllChannelsHandler;
import com.calsatro.d20.common.transport.pubnub.message.ChannelInfo;
import com.calsatro.d20.common.transport.pubnub.message.RequestChannels;
import com.calsatro.d20.common.transport.pubnub.message.UpdateChannels;
import com.calsatro.transport.exceptions.TransportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootChannel extends Channel {
    private static final Logger logger = LoggerFactory.getLogger(RootChannel.class);
    private Channel gameChannel;
    private GetAllChannelsHandler getAllChannelsHandler;

    /**
     * The message handler is added only when the "usePubNub" preference is true, or when reading
     * the preferences throws, in which case it is added anyway.
     */
    RootChannel(Connection conn, String channelId, boolean server) {
        super(conn,channelId, server, false);
        try {
            D20PreferencesModel prefs = Rules.getInstance().getAbstractApp().accessPreferences();
            if (prefs.accessBoolean("usePubNub"))
                addRootChannelHandlers(this);
        } catch (Exception ignored) {
            addRootChannelHandlers(this);
        }
    }

    public void setGameChannel(Channel gameChannel) {
        this.gameChannel = gameChannel;
        //Send the game channel info to root channel
        UpdateChannels message = new UpdateChannels();
        message.addChannelsInfo(new ChannelInfo(gameChannel.getChannelId(),0,gameChannel.conn.getConnectionUuid()));
        try {
            publish(message);
        } catch (TransportException e) {
            logger.error("Error to send message to request channel info",e);
        }
    }

    public void publish(RequestChannels requestChannels, GetAllChannelsHandler getAllChannelsHandler) throws TransportException {
        // The handler is stored before publishing so that replies arriving afterwards reach it,
        // and a later call replaces it, so only the latest handler receives updates.
        this.getAllChannelsHandler = getAllChannelsHandler;
        publish(requestChannels);
    }

    private void addRootChannelHandlers(Channel rootChannel) {
        rootChannel.addMessageHandler((pubnub, message) -> {
            switch (message.getSerializableId()) {
                // Without a game channel there is nothing to announce, so the request is dropped.
                case 9:
                    //Request game channel information
                    if (gameChannel == null) break;
                    UpdateChannels updateChannels = new UpdateChannels();
                    updateChannels.addChannelsInfo(new ChannelInfo(gameChannel.getChannelId(), 0, gameChannel.conn.getConnectionUuid()));
                    // The reply is addressed to the requester's connection uuid rather than sent
                    // to everyone on the channel.
                    updateChannels.setToConnUuid(message.getFromConnUuid());
                    try {
                        publish(updateChannels);
                    } catch (TransportException e) {
                        logger.error("Error to send channel info to client", e);
                    }
                    break;
                // The cast to UpdateChannels depends on that class reporting serializable id 2.
                case 2:
                    if (getAllChannelsHandler != null) {
                        updateChannels = (UpdateChannels) message;
                        getAllChannelsHandler.updateChannel(updateChannels.getChannelsInfo(), updateChannels.isDeleted());
                    }
                    break;
            }
        });
    }

    public void shutdown(){
        // Send remove notification to clients.
        if(gameChannel != null) {
            // A removal notice is published only if a game channel was set, but the connection is
            // shut down in either case.
            UpdateChannels message = new UpdateChannels();
            message.addChannelsInfo(new ChannelInfo(gameChannel.getChannelId(), 0, gameChannel.conn.getConnectionUuid()));
            message.setDeleted(true);
            try {
                publish(message);
            } catch (TransportException e) {
                logger.error("Error to send shutdown notification to remove channel info from client", e);
            }
        }
        conn.shutdown();
    }
}
