/*
 * Carries one game channel's ID, occupancy and hosting connection ID through the StateSerializable
 * codec. encode and decode handle the same three fields in the same order, and getStateSize adds
 * up exactly those fields. getInstance supplies an empty object for decode to fill, and
 * getSerializableId tags the type with 1, where RequestChannels, for example, uses 9.
 */
package com.calsatro.d20.common.transport.pubnub.message;

import com.calsatro.d20.common.serialization.StateSerializable;
import com.calsatro.d20.common.serialization.buffer.StateByteBuffer;

/**
 * A game channel as announced on the root channel: its ID, how many are in it, and the connection
 * that hosts it.
 */
public class ChannelInfo implements StateSerializable {
    private String channelId;
    private int occupancy;
    private String hostConnUuid;

    /**
     * Leaves every field null or zero; getInstance relies on this constructor so that decode can
     * fill the object afterwards.
     */
    public ChannelInfo() {
    }

    public ChannelInfo(String channelId, int occupancy, String hostConnUuid) {
        this.channelId = channelId;
        this.occupancy = occupancy;
        this.hostConnUuid = hostConnUuid;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getOccupancy() {
        return occupancy;
    }

    public String getHostConnUuid() {
        return hostConnUuid;
    }

    @Override
    public void encode(StateByteBuffer buffer) {
        buffer.writeString(channelId);
        buffer.writeInt(occupancy);
        buffer.writeString(hostConnUuid);
    }

    @Override
    public void decode(StateByteBuffer buffer) {
        channelId = buffer.readString();
        occupancy = buffer.readInt();
        hostConnUuid = buffer.readString();
    }

    @Override
    public int getStateSize() {
        // The size is the sum of the three fields' encoded sizes, so it tracks exactly what encode
        // writes.
        return StateByteBuffer.getStringSize(channelId) + StateByteBuffer.getIntSize() + StateByteBuffer.getStringSize(hostConnUuid);
    }

    @Override
    public int getSerializableId() {
        return 1;
    }

    @Override
    public StateSerializable getInstance() {
        return new ChannelInfo();
    }

    @Override
    public String toString() {
        return "ChannelInfo{" + channelId + ", " + occupancy + ", " + hostConnUuid + "}";
    }
}
