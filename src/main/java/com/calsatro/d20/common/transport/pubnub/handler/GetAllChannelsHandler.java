package com.calsatro.d20.common.transport.pubnub.handler;

import com.calsatro.d20.common.transport.pubnub.message.ChannelInfo;

import java.util.List;

/**
 * Told of game channels announced (or, when deleted, withdrawn) on the root channel.
 */
public interface GetAllChannelsHandler {
    void updateChannel(List<ChannelInfo> channelsInfo, boolean deleted);
}
