package com.calsatro.common.util;

import java.io.OutputStream;

/**
 * An unsynchronized in-memory output stream. The buffer grows by the given factor, and
 * viewAsByteInfo hands out the buffer itself instead of a copy.
 */
public final class FastByteArrayOutputStream extends OutputStream
{
	private byte[] _buf;
	private int _count;
	private final double _growthFactor;

	public FastByteArrayOutputStream(int initialSize, double growthFactor)
	{
		_buf = new byte[Math.max(initialSize, 16)];
		_growthFactor = growthFactor > 1.0d ? growthFactor : 2.0d;
	}

	private void ensureCapacity(int needed)
	{
		if (needed > _buf.length)
		{
			int newSize = (int) Math.min(Integer.MAX_VALUE - 8, (long) (_buf.length * _growthFactor) + 1);
			if (newSize < needed)
				newSize = needed;
			byte[] newBuf = new byte[newSize];
			System.arraycopy(_buf, 0, newBuf, 0, _count);
			_buf = newBuf;
		}
	}

	@Override
	public void write(int b)
	{
		ensureCapacity(_count + 1);
		_buf[_count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		ensureCapacity(_count + len);
		System.arraycopy(b, off, _buf, _count, len);
		_count += len;
	}

	/** The buffer is shared, not copied; only the first getLength() bytes are data. */
	public ByteArrayInfo viewAsByteInfo()
	{
		return new ByteArrayInfo(_buf, _count);
	}
}
