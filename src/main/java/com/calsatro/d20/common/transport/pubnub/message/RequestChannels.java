package com.calsatro.d20.common.transport.pubnub.message;

import com.calsatro.d20.common.serialization.StateSerializable;

/**
 * Asks the hosts on the root channel to announce their game channels; answered with
 * UpdateChannels addressed to the asker.
 */
public class RequestChannels extends Message {
    @Override
    public int getSerializableId() {
        return 9;
    }

    @Override
    public StateSerializable getInstance() {
        return new RequestChannels();
    }

    @Override
    public String toString() {
        return "RequestChannels{} " + super.toString();
    }
}
