package com.calsatro.d20.common.serialization;

import com.calsatro.d20.common.serialization.buffer.StateByteBuffer;

/**
 * An object written to and read from a compact byte form. The ID names its class in the stream,
 * and getInstance makes an empty object to decode into.
 */
public interface StateSerializable {
	void encode(StateByteBuffer buffer);

	void decode(StateByteBuffer buffer);

	/**
	 * The number of bytes encode writes.
	 */
	int getStateSize();

	int getSerializableId();

	StateSerializable getInstance();
}
