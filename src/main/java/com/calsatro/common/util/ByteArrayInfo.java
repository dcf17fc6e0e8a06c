package com.calsatro.common.util;

/**
 * A view of the first length bytes of a buffer, which may be longer than the data.
 */
public final class ByteArrayInfo
{
	private final byte[] _bytes;
	private final int _length;

	public ByteArrayInfo(byte[] bytes, int length)
	{
		_bytes = bytes;
		_length = length;
	}

	public byte[] getBytes()
	{
		return _bytes;
	}

	public int getLength()
	{
		return _length;
	}
}
