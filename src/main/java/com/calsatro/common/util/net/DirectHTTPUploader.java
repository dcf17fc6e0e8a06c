package com.calsatro.common.util.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an upload body straight to the connection instead of buffering it first.
 */
public abstract class DirectHTTPUploader<T>
{
	private final T _objectToUpload;
	private final long _contentLength;

	protected DirectHTTPUploader(T objectToUpload, long contentLength)
	{
		_objectToUpload = objectToUpload;
		_contentLength = contentLength;
	}

	public final T getObjectToUpload()
	{
		return _objectToUpload;
	}

	/** Length of the body in bytes, or a negative value when unknown. */
	public long getContentLength()
	{
		return _contentLength;
	}

	/** null leaves the request's own content type in place. */
	public String getContentType()
	{
		return null;
	}

	public abstract void writeTo(OutputStream outstream) throws IOException;
}
