package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * A licence file as the server generated it: the name to save it under and its text.
 */
public class LicenseData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _filename;
	private final String _contents;

	public LicenseData(String filename, String contents) {
		_filename = filename;
		_contents = contents;
	}

	public String getFilename() {
		return _filename;
	}

	public String getContents() {
		return _contents;
	}
}
