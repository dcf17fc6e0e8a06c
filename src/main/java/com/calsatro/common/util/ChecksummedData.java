package com.calsatro.common.util;

import com.calsatro.common.ObjectLibrary;

import java.io.IOException;
import java.io.Serializable;

/**
 * Data sent over the wire together with its checksum, so the receiver can tell whether it
 * arrived intact.
 */
public final class ChecksummedData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final byte[] _data;
	private final long _checksum;

	public ChecksummedData(byte[] data)
	{
		_data = data;
		_checksum = ObjectLibrary.checksumValueCRC32(data);
	}

	/**
	 * Throws IOException if the data no longer matches its checksum.
	 */
	public byte[] getData() throws IOException
	{
		if (_data == null || ObjectLibrary.checksumValueCRC32(_data) != _checksum)
			throw new IOException("Checksum mismatch: the data is corrupt.");
		return _data;
	}
}
