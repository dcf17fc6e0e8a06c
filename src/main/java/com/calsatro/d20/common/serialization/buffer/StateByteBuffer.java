/*
 * Wraps a java.nio ByteBuffer whose single position advances with each read and write, so values
 * must be read back in the same order and types they were written. The static size methods match
 * the write methods byte for byte, so getStateSize implementations can add up the exact space
 * encode needs.
 */
package com.calsatro.d20.common.serialization.buffer;

import com.calsatro.d20.common.serialization.StateSerializable;
import com.calsatro.d20.common.serialization.StateSerializer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fixed-size buffer that StateSerializable objects encode to and decode from. Strings are written
 * as a length and UTF-8 bytes (length -1 for null); lists as a count, then each element's ID and
 * content.
 */
public class StateByteBuffer {
	private final ByteBuffer _buffer;

	public StateByteBuffer(int size) {
		_buffer = ByteBuffer.allocate(size);
	}

	public StateByteBuffer(byte[] data) {
		_buffer = ByteBuffer.wrap(data);
	}

	public byte[] array() {
		// Returns the whole backing array, unwritten bytes included. For the byte[] constructor
		// this is the array that was passed in.
		return _buffer.array();
	}

	public static int getBooleanSize() {
		return 1;
	}

	public static int getIntSize() {
		return 4;
	}

	public static int getStringSize(String s) {
		// A null string still takes the 4-byte length, and "abc" takes 4 + 3 = 7.
		return 4 + (s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length);
	}

	public static int getSerializableListSize(List<? extends StateSerializable> list) {
		// Two elements of sizes 8 and 12 take 4 + (4 + 8) + (4 + 12) = 32.
		int size = 4;
		for (StateSerializable element : list)
			size += 4 + element.getStateSize();
		return size;
	}

	public void writeBoolean(boolean value) {
		_buffer.put((byte) (value ? 1 : 0));
	}

	public boolean readBoolean() {
		return _buffer.get() != 0;
	}

	public void writeInt(int value) {
		_buffer.putInt(value);
	}

	public int readInt() {
		return _buffer.getInt();
	}

	public void writeString(String s) {
		if (s == null) {
			_buffer.putInt(-1);
			return;
		}
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		_buffer.putInt(bytes.length);
		_buffer.put(bytes);
	}

	public String readString() {
		int length = _buffer.getInt();
		// Any negative length gives null, while a length of 0 gives the empty string.
		if (length < 0)
			return null;
		byte[] bytes = new byte[length];
		_buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public void writeSerializableList(List<? extends StateSerializable> list) {
		_buffer.putInt(list.size());
		for (StateSerializable element : list) {
			_buffer.putInt(element.getSerializableId());
			element.encode(this);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends StateSerializable> List<T> readSerializableList() {
		int count = _buffer.getInt();
		List<T> list = new ArrayList<T>(count);
		for (int i = 0; i < count; i++) {
			// Each element's class comes from the ID written just before it, so an ID not
			// registered with StateSerializer throws IllegalArgumentException here.
			StateSerializable element = StateSerializer.getInstance().newInstance(_buffer.getInt());
			element.decode(this);
			list.add((T) element);
		}
		return list;
	}
}
