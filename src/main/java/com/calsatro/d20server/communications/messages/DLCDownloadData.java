package com.calsatro.d20server.communications.messages;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Where a product's file is downloaded from, in which segments, and the MD5 of the whole file.
 */
public class DLCDownloadData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _productID;
	private final String _url;
	private final String _md5;
	private final ArrayList<DLCDownloadSegment> _segments;

	public DLCDownloadData(int productID, String url, String md5, ArrayList<DLCDownloadSegment> segments) {
		_productID = productID;
		_url = url;
		_md5 = md5;
		_segments = segments;
	}

	public int getProductID() {
		return _productID;
	}

	public String getURL() {
		return _url;
	}

	public int getNumSegments() {
		return _segments.size();
	}

	/**
	 * In file order: joined in this order they make the file.
	 */
	public ArrayList<DLCDownloadSegment> getSegments() {
		return _segments;
	}

	public boolean matchesMD5(String md5) {
		return _md5.equalsIgnoreCase(md5);
	}
}
