/*
 * Serves bytes from _pos up to the exclusive bound _end; reads, skip and available all stop at
 * that bound.
 */
package com.calsatro.common.util;

import java.io.InputStream;

/**
 * An unsynchronized input stream over part of a byte array.
 */
public final class FastByteArrayInputStream extends InputStream
{
	private final byte[] _buf;
	private int _pos;
	private final int _end;

	public FastByteArrayInputStream(byte[] buf, int offset, int length)
	{
		_buf = buf;
		_pos = offset;
		// For example, offset 4 and length 10 over an 8-byte array give an end of 8, so 4 bytes
		// are readable.
		_end = Math.min(offset + length, buf.length);
	}

	@Override
	public int read()
	{
		// The mask keeps the value in 0..255, so a byte is never mistaken for -1.
		return (_pos < _end) ? (_buf[_pos++] & 0xff) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		if (_pos >= _end)
			return -1;
		int n = Math.min(len, _end - _pos);
		System.arraycopy(_buf, _pos, b, off, n);
		_pos += n;
		return n;
	}

	@Override
	public long skip(long n)
	{
		long k = Math.max(0L, Math.min(n, _end - _pos));
		_pos += (int) k;
		return k;
	}

	@Override
	public int available()
	{
		return _end - _pos;
	}
}
