/*
 * Holds one shared registry of prototype objects keyed by serializable ID and uses it to turn
 * objects into Base64 text and back. serialize writes the ID as a 4-byte int, then the object's
 * own encoding. deserialize reads that ID, asks the matching prototype for a fresh instance and
 * lets it decode the rest. Every ID must therefore be registered first, including the IDs of list
 * elements read through StateByteBuffer.
 */
package com.calsatro.d20.common.serialization;

import com.calsatro.d20.common.serialization.buffer.StateByteBuffer;

import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns StateSerializable objects into text (Base64 of their ID and encoded bytes) and back. A
 * class must be registered before objects of it can be read.
 */
public final class StateSerializer {
	private static final StateSerializer INSTANCE = new StateSerializer();

	private final ConcurrentHashMap<Integer, StateSerializable> _prototypes = new ConcurrentHashMap<Integer, StateSerializable>();

	private StateSerializer() {
	}

	public static StateSerializer getInstance() {
		return INSTANCE;
	}

	public void register(StateSerializable prototype) {
		// A second prototype with the same ID replaces the first.
		_prototypes.put(prototype.getSerializableId(), prototype);
	}

	public StateSerializable newInstance(int serializableId) {
		StateSerializable prototype = _prototypes.get(serializableId);
		if (prototype == null)
			throw new IllegalArgumentException("No serializable registered with id " + serializableId);
		return prototype.getInstance();
	}

	public String serialize(StateSerializable obj) {
		// The buffer is sized exactly from getStateSize. If encode writes more, ByteBuffer throws
		// BufferOverflowException; if it writes fewer, the trailing zero bytes are still encoded.
		StateByteBuffer buffer = new StateByteBuffer(StateByteBuffer.getIntSize() + obj.getStateSize());
		buffer.writeInt(obj.getSerializableId());
		obj.encode(buffer);
		return Base64.getEncoder().encodeToString(buffer.array());
	}

	public StateSerializable deserialize(String data) {
		StateByteBuffer buffer = new StateByteBuffer(Base64.getDecoder().decode(data));
		StateSerializable obj = newInstance(buffer.readInt());
		obj.decode(buffer);
		return obj;
	}
}
