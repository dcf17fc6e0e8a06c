/*
 * Advertises, answers for and withdraws a single game channel over a root channel, and hands
 * channel-list updates to whichever handler came with the latest list request. The constructor
 * adds the only message handler, which dispatches on the serializable id and reads the gameChannel
 * and getAllChannelsHandler fields, so each must be set before the matching message arrives or
 * that message is ignored. A game channel is described the same way in the announcement, the reply
 * and the removal notice: its id, 0 and its connection's uuid.
 */
package com.calsatro.d20.common.transport.socketio;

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
	
	/**
	 * Only the handler from the latest publish call is kept; list updates that arrive while it is
	 * null are dropped.
	 */
	private GetAllChannelsHandler getAllChannelsHandler;
	
	RootChannel(SIOConnection conn, String channelId, boolean server) {
		super(conn, channelId, server, false);
		
		addRootChannelHandlers(this);
	}
	
	/**
	 * Announces the channel to peers as soon as it is set; a send failure is only logged, and the
	 * field stays set.
	 */
	public void setGameChannel(Channel gameChannel) {
		this.gameChannel = gameChannel;

		UpdateChannels updateChannels = new UpdateChannels();
		updateChannels.addChannelsInfo(new ChannelInfo(gameChannel.getChannelId(), 0, gameChannel.conn.getConnectionUuid()));
		
		try {
			publish(updateChannels);
		} catch (TransportException e) {
			logger.error("Error to send message to request channel info", e);
		}
	}

	public void publish(RequestChannels requestChannels, GetAllChannelsHandler getAllChannelsHandler) throws TransportException {
		// Set before publishing, so a reply that arrives straight after the request already finds
		// the handler.
		this.getAllChannelsHandler = getAllChannelsHandler;
		publish(requestChannels);
	}
	
	private void addRootChannelHandlers(Channel rootChannel) {
		rootChannel.addMessageHandler((pubnub, message) -> {

			switch (message.getSerializableId()) {
			case 2: // channel list update
				if (getAllChannelsHandler != null) {
					UpdateChannels updateChannels = (UpdateChannels)message;
					getAllChannelsHandler.updateChannel(updateChannels.getChannelsInfo(), updateChannels.isDeleted());
				}
				break;
			case 9: // channel list request
				// With no game channel set, the request goes unanswered.
				if(gameChannel == null) {
					break;
				}
				UpdateChannels updateChannels = new UpdateChannels();
				updateChannels.addChannelsInfo(new ChannelInfo(gameChannel.getChannelId(), 0, gameChannel.conn.getConnectionUuid()));
				// The reply is addressed to the requesting connection, so publish sends it with
				// that uuid as toUuid instead of ALL.
				updateChannels.setToConnUuid(message.getFromConnUuid());
				
				try {
					publish(updateChannels);
				} catch (TransportException e) {
					logger.error("Error to send channel info to client", e);
				}
				break;
			}
		});
		
	}

	public void shutdown() {
		if(gameChannel != null) {
			UpdateChannels updateChannels = new UpdateChannels();
			updateChannels.addChannelsInfo(new ChannelInfo(gameChannel.getChannelId(), 0, gameChannel.conn.getConnectionUuid()));
			// The deleted flag marks the entry for removal, and it is sent before conn.shutdown so
			// it leaves while the socket is still connected.
			updateChannels.setDeleted(true);
			try {
				publish(updateChannels);
			} catch (TransportException e) {
				logger.error("Error to send shutdown notification to remove channel info from client", e);
			}
		}
		
		conn.shutdown();
	}
	
}
