/*
 * Carries a list of channel infos and a deleted flag that tells receivers whether to add or remove
 * those channels. encode writes the base message fields, then the flag, then the list, and decode
 * reads them back in that same order, so the two methods must change together. getStateSize adds
 * up the same three parts.
 */
package com.calsatro.d20.common.transport.pubnub.message;

import com.calsatro.d20.common.serialization.StateSerializable;
import com.calsatro.d20.common.serialization.buffer.StateByteBuffer;

import java.util.ArrayList;
import java.util.List;

public class UpdateChannels extends Message {
    private boolean deleted;
    private List<ChannelInfo> channelsInfo = new ArrayList<>();

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<ChannelInfo> getChannelsInfo() {
        return channelsInfo;
    }

    /**
     * The caller's list is kept as given, so later addChannelsInfo calls append to that same list.
     */
    public void setChannelsInfo(List<ChannelInfo> channelsInfo) {
        this.channelsInfo = channelsInfo;
    }

    public void addChannelsInfo(ChannelInfo channelInfo){
        channelsInfo.add(channelInfo);
    }

    @Override
    public void encode(StateByteBuffer buffer) {
        super.encode(buffer);
        buffer.writeBoolean(deleted);
        buffer.writeSerializableList(channelsInfo);
    }

    @Override
    public void decode(StateByteBuffer buffer) {
        super.decode(buffer);
        deleted = buffer.readBoolean();
        // Decoding replaces the list instead of appending to it, so entries added before decode
        // are discarded.
        channelsInfo = buffer.readSerializableList();
    }

    @Override
    public int getStateSize() {
        int size = super.getStateSize();
        size += StateByteBuffer.getBooleanSize();
        size += StateByteBuffer.getSerializableListSize(channelsInfo);
        return size;
    }

    @Override
    public int getSerializableId() {
        // RootChannel's handler switches on this id to recognise and cast incoming messages to
        // this class.
        return 2;
    }

    @Override
    public StateSerializable getInstance() {
        return new UpdateChannels();
    }

    @Override
    public String toString() {
        return "UpdateChannels{" + "deleted=" + deleted + "channelsInfo=" + channelsInfo + '}' + " " + super.toString();
    }
}
