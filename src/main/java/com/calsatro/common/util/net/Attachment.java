package com.calsatro.common.util.net;

/**
 * A non-text part of a message: its type, file name and, when loaded, its bytes.
 */
public class Attachment
{
	private final int _id;
	private String _contentType;
	private String _filename;
	private byte[] _content;

	public Attachment(int id)
	{
		_id = id;
	}

	public void setContentType(String contentType)
	{
		_contentType = contentType;
	}

	public void setFilename(String filename)
	{
		_filename = filename;
	}

	public void setContent(byte[] content)
	{
		_content = content;
	}
}
