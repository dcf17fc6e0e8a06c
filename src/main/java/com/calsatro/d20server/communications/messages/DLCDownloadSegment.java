package com.calsatro.d20server.communications.messages;

import com.calsatro.common.util.net.HTTPHeader;

import java.io.Serializable;

/**
 * One byte range of a product file, fetched on its own with an HTTP Range request and checked by
 * its MD5.
 */
public class DLCDownloadSegment implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _id;
	private final long _start;
	private final long _length;
	private final String _md5;

	public DLCDownloadSegment(int id, long start, long length, String md5) {
		_id = id;
		_start = start;
		_length = length;
		_md5 = md5;
	}

	public int getID() {
		return _id;
	}

	public long getLength() {
		return _length;
	}

	public String getSegmentFilename() {
		return "segment_" + _id + ".part";
	}

	/**
	 * The whole segment, e.g. "bytes=1000-1999" for 1000 bytes from offset 1000.
	 */
	public HTTPHeader getRangeHeader() {
		return getRangeHeader(0L);
	}

	/**
	 * What is left of the segment after the first alreadyHave bytes.
	 */
	public HTTPHeader getRangeHeader(long alreadyHave) {
		return new HTTPHeader("Range", "bytes=" + (_start + alreadyHave) + "-" + (_start + _length - 1));
	}

	public boolean matchesSegmentMD5(String md5) {
		return _md5.equalsIgnoreCase(md5);
	}

	/**
	 * True when a partly downloaded segment is in fact complete.
	 */
	public boolean matchesLengthAndMD5(long length, String md5) {
		return length == _length && matchesSegmentMD5(md5);
	}
}
