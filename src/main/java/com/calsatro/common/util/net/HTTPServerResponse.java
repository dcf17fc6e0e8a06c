/*
 * Holds one HTTP response: status text, MIME type, body stream, an ordered header list and an
 * optional streaming notifier. The String constructor wraps the message bytes, in the platform
 * default charset, in an in-memory stream. addHeader appends even duplicate names, while setHeader
 * replaces the first match. writeHeadersTo writes the headers in order as CRLF-terminated lines,
 * adds a GMT Date header when none was set, and returns the Content-Length value to whoever
 * streams the body.
 */
package com.calsatro.common.util.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javolution.util.FastTable;

public class HTTPServerResponse {
	/**
	 * Day-of-month uses "d", so it is not zero-padded: day 3 prints as "3", not "03".
	 */
	private static final String DATE_FORMAT = "E, d MMM yyyy HH:mm:ss 'GMT'";
	/**
	 * One formatter is shared by every instance. SimpleDateFormat is not thread-safe, so
	 * writeHeadersTo formats under a lock on it.
	 */
	private static SimpleDateFormat _gmtFormatter;
	
	static {
		_gmtFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		_gmtFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	};
	
	protected String _status;
	protected String _mimeType;
	protected FastTable<HTTPHeader> _headers;
	protected InputStream _input;
	protected ResponseStreamingNotifier _notifier;
	
	public HTTPServerResponse(String status, String mimeType, String message) {
		this(status, mimeType, new ByteArrayInputStream(message.getBytes()));
	}

	public HTTPServerResponse(String status, String mimeType, InputStream data) {
		_status = status;
		_mimeType = mimeType;
		_input = data;
		_headers = new FastTable<HTTPHeader>();
		_notifier = null;
	}
	
	public void setResponseCompleteCallback(final ResponseStreamingNotifier notifier) {
		_notifier = notifier;
	}
	
	public ResponseStreamingNotifier getResponseStreamingNotifier() {
		return _notifier;
	}

	public void addHeader(final String name, final String value) {
		_headers.add(new HTTPHeader(name, value));
	}

	/**
	 * Only the first header matched by matchesName is updated. Null is returned when none matched
	 * and a new header was appended.
	 */
	public String setHeader(final String name, final String value) {
		final int n = _headers.size();
		for(int i = 0; i < n; i++) {
			final HTTPHeader header = _headers.get(i);
			if(header.matchesName(name))
				return header.setValue(value);
		}
		
		_headers.add(new HTTPHeader(name, value));
		return null;
	}
	
	public InputStream getInput() {
		return _input;
	}

	public FastTable getHeaders() {
		return _headers;
	}
	
	/**
	 * 
	 * @return The content-length specified in the headers. Returns
	 *         -1 if the 'Content-Length' header has not been specified.
	 */
	public long writeHeadersTo(final Writer writer)
		throws IOException
	{
		long contentLen = -1L;
		boolean dateWritten = false;
		
		// Output the headers.
		final int n = _headers.size();
		for (int i = 0; i < n; i++) {
			final HTTPHeader header = _headers.get(i);
			final String headerName = header.getName();
			final String headerVal = header.getValue(); 
			// This uses exact, case-sensitive equals, unlike the matchesName check for Date. A
			// value that fails to parse, such as "12a", leaves -1.
			if("Content-Length".equals(headerName)) {
				try {
					contentLen = Long.parseLong(headerVal);
				}catch(Exception ex) {
					// Ignore.
				}
			}

			writer.write(headerName);
			writer.write(": ");
			writer.write(headerVal);
			writer.write("\r\n");
			
			if(header.matchesName("Date"))
				dateWritten = true;
		}
		
		// If the date has not been written yet, write it out.
		if(!dateWritten){
			final String dateStr;
			synchronized(_gmtFormatter) {
				dateStr = _gmtFormatter.format(new Date());
			}
			writer.write("Date: ");
			writer.write(dateStr);
			writer.write("\r\n");
		}
		
		return contentLen;
	}
	
	// Getters
	
	public String getMimeType() {
		return _mimeType;
	}

	public String getStatus() {
		return _status;
	}
	
	/**
	 * Registered through setResponseCompleteCallback; getResponseStreamingNotifier returns null
	 * until one is set.
	 */
	public static interface ResponseStreamingNotifier {
		public void updateProgress(float p);

		public void responseStreamedSuccessfully();
		
		public void failedToStreamResponse(Exception error);
	}
}
