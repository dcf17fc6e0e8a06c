/*
 * Holds and encodes the addressing that every channel message shares: the sender, the recipient
 * and a request ID, written and read as three strings in the same order. Subclasses supply the
 * serializable ID and the empty instance. Channel stamps the sender when publishing and filters on
 * these fields when a message arrives.
 */
package com.calsatro.d20.common.transport.pubnub.message;

import com.calsatro.d20.common.serialization.StateSerializable;
import com.calsatro.d20.common.serialization.buffer.StateByteBuffer;

import java.util.UUID;

/**
 * Base of the messages sent on a channel: who sent it, who it is for (null for everyone) and a
 * request ID.
 */
public abstract class Message implements StateSerializable {
    private String fromConnUuid;
    private String toConnUuid;
    /**
     * Each new message gets a fresh random request ID; decode overwrites it with the sender's
     * value, so a received message keeps the ID it was sent with.
     */
    private String reqUuid = UUID.randomUUID().toString();

    public String getFromConnUuid() {
        return fromConnUuid;
    }

    public void setFromConnUuid(String fromConnUuid) {
        this.fromConnUuid = fromConnUuid;
    }

    public String getToConnUuid() {
        return toConnUuid;
    }

    public void setToConnUuid(String toConnUuid) {
        this.toConnUuid = toConnUuid;
    }

    public String getReqUuid() {
        return reqUuid;
    }

    @Override
    public void encode(StateByteBuffer buffer) {
        buffer.writeString(fromConnUuid);
        buffer.writeString(toConnUuid);
        buffer.writeString(reqUuid);
    }

    @Override
    public void decode(StateByteBuffer buffer) {
        fromConnUuid = buffer.readString();
        toConnUuid = buffer.readString();
        reqUuid = buffer.readString();
    }

    @Override
    public int getStateSize() {
        // A subclass that encodes more fields has to add their sizes to this sum to stay in step
        // with what it writes.
        return StateByteBuffer.getStringSize(fromConnUuid) + StateByteBuffer.getStringSize(toConnUuid) + StateByteBuffer.getStringSize(reqUuid);
    }

    @Override
    public String toString() {
        return "from=" + fromConnUuid + ", to=" + toConnUuid + ", req=" + reqUuid;
    }
}
