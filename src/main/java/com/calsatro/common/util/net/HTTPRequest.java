/*
 * Describes one HTTP exchange for HTTPHandler to run. The static factories fix the method and
 * choose either an upload source or a destination for the answer body. The package-private getters
 * let the handler read these settings back. invoke passes the request to
 * HTTPHandler.invokeHTTPRequest. markTimeoutEnd must run before timeRemaingBeforeTimeout or
 * checkCanceledOrTimedOut, because _timeoutEnd stays 0 until then and the check would report a
 * timeout at once. The volatile fields are the ones the calling thread and the pool thread can
 * both touch.
 */
package com.calsatro.common.util.net;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.format.TimeFormatter;
import com.calsatro.common.util.Stoppable;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

import javolution.util.FastTable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * One HTTP request: the URL and method, what to upload and where the answer goes. The body of
 * the answer is kept in memory unless a stream or file to write to is given. invoke() runs the
 * request on the HTTPHandler pool and waits for the answer, the timeout or the stopper.
 */
public class HTTPRequest
{
	/**
	 * Five minutes.
	 */
	public static final long DEFAULT_TIMEOUT_MILLIS = 5L * 60L * 1000L;

	private static final String METHOD_GET = "GET";
	private static final String METHOD_POST = "POST";
	private static final String METHOD_PUT = "PUT";
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

	private final String _url;
	private final String _method;
	private final FastTable<HTTPHeader> _headers = new FastTable<HTTPHeader>();
	private String _contentType;

	private byte[] _dataToUpload;
	private File _fileToUpload;
	private InputStream _streamToUpload;
	/**
	 * -1 means the length is unknown.
	 */
	private long _numBytesToUpload = -1L;
	private Serializable _objectToUpload;
	private DirectHTTPUploader _directUploader;
	private volatile boolean _closeInputStreamWhenDone = true;

	private OutputStream _streamToWriteTo;
	private boolean _closeOutputStreamWhenDone;
	private File _fileToWrite;

	private final boolean _sslTrustManagerEnabled = true;
	private final boolean _inMemoryPersistentCookieHandlerEnabled = true;

	private volatile ProgressListener _listener;
	/**
	 * Each request starts with its own stopper, so it can be cancelled without calling setStopper;
	 * sharing one stopper through setStopper lets one signal cancel several requests.
	 */
	private volatile Stoppable _stopper = new Stoppable();
	private volatile long _timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
	/**
	 * Zero until markTimeoutEnd fixes the deadline.
	 */
	private volatile long _timeoutEnd;
	private volatile HTTPHandler.RequestState _state;

	private HTTPRequest(String url, String method, List<HTTPHeader> headers)
	{
		_url = url;
		_method = method;
		// The headers are copied into the request's own table, so later changes to the caller's
		// list do not reach it.
		if (headers != null)
			_headers.addAll(headers);
	}

	public static HTTPRequest newGetRequest(String url)
	{
		return new HTTPRequest(url, METHOD_GET, null);
	}

	/** The body of the answer is written to the stream, which is closed afterwards if asked. */
	public static HTTPRequest newGetRequest(String url, OutputStream streamToWriteTo, boolean closeStreamWhenDone, List<HTTPHeader> headers)
	{
		HTTPRequest req = new HTTPRequest(url, METHOD_GET, headers);
		req._streamToWriteTo = streamToWriteTo;
		req._closeOutputStreamWhenDone = closeStreamWhenDone;
		return req;
	}

	/** The body of the answer is written to the file. */
	public static HTTPRequest newGetRequest(String url, File fileToWrite, List<HTTPHeader> headers)
	{
		HTTPRequest req = new HTTPRequest(url, METHOD_GET, headers);
		req._fileToWrite = fileToWrite;
		return req;
	}

	/** Posts the data as a form body. */
	public static HTTPRequest newPostRequest(String url, byte[] data)
	{
		HTTPRequest req = new HTTPRequest(url, METHOD_POST, null);
		req._dataToUpload = data;
		// Form content type, so the bytes are expected to be URL-encoded form data.
		req._contentType = FORM_CONTENT_TYPE;
		return req;
	}

	/** Uploads the file as the body. */
	public static HTTPRequest newPutRequest(String url, File fileToUpload, List<HTTPHeader> headers)
	{
		HTTPRequest req = new HTTPRequest(url, METHOD_PUT, headers);
		req._fileToUpload = fileToUpload;
		return req;
	}

	/**
	 * Blocks until the answer arrives. It throws CommunicationException on a failure or timeout
	 * and DeathSignaledException when the stopper is signalled.
	 */
	public HTTPResponse invoke() throws CommunicationException, Stoppable.DeathSignaledException
	{
		return HTTPHandler.invokeHTTPRequest(this);
	}

	public void setProgressListener(ProgressListener listener)
	{
		_listener = listener;
	}

	public ProgressListener getProgressListener()
	{
		return _listener;
	}

	/**
	 * Once markTimeoutEnd has run, a new value no longer moves the deadline; it only changes the
	 * time shown in the timeout message.
	 */
	public void setTimeoutMillis(long timeoutMillis)
	{
		_timeoutMillis = timeoutMillis;
	}

	public long getTimeoutMillis()
	{
		return _timeoutMillis;
	}

	/** Signalling the stopper cancels the request. */
	public void setStopper(Stoppable stopper)
	{
		_stopper = stopper;
	}

	public Stoppable getStopper()
	{
		return _stopper;
	}

	public String getURL()
	{
		return _url;
	}

	public FastTable<HTTPHeader> getHeaders()
	{
		return _headers;
	}

	public String getContentType()
	{
		return _contentType;
	}

	void setState(HTTPHandler.RequestState state)
	{
		_state = state;
	}

	/** Starts the timeout clock. */
	void markTimeoutEnd()
	{
		long end = System.currentTimeMillis() + _timeoutMillis;
		// A huge timeout overflows the sum; for example, Long.MAX_VALUE plus the current time
		// wraps negative, so the end is clamped to Long.MAX_VALUE, meaning no deadline.
		_timeoutEnd = end < 0 ? Long.MAX_VALUE : end;
	}

	long timeRemaingBeforeTimeout()
	{
		// Never negative: the result is 0 once the deadline has passed.
		return Math.max(0L, _timeoutEnd - System.currentTimeMillis());
	}

	void checkCanceledOrTimedOut() throws CommunicationException, Stoppable.DeathSignaledException
	{
		// The stopper is checked first, so a cancellation is reported ahead of a timeout.
		_stopper.throwIfDead();
		// Strictly later than the deadline; the exact deadline millisecond still passes.
		if (System.currentTimeMillis() > _timeoutEnd)
			throw new CommunicationException("Timed-out (after " + TimeFormatter.parse(_timeoutMillis) + ") on " + toString());
	}

	HttpUriRequest buildHttpRequest(boolean[] isHTTPS)
	{
		isHTTPS[0] = _url.regionMatches(true, 0, "https:", 0, 6);
		if (METHOD_POST.equals(_method))
			return new HttpPost(_url);
		if (METHOD_PUT.equals(_method))
			return new HttpPut(_url);
		// Every method other than POST and PUT is sent as GET.
		return new HttpGet(_url);
	}

	boolean isSSLTrustManagerEnabled()
	{
		return _sslTrustManagerEnabled;
	}

	boolean isInMemoryPersistentCookieHandlerEnabled()
	{
		return _inMemoryPersistentCookieHandlerEnabled;
	}

	boolean hasUploadPayload()
	{
		// True when any one of the upload sources is set.
		return _dataToUpload != null || _fileToUpload != null || _streamToUpload != null || _objectToUpload != null || _directUploader != null;
	}

	DirectHTTPUploader getDirectUploader()
	{
		return _directUploader;
	}

	InputStream getStreamToUpload()
	{
		return _streamToUpload;
	}

	long getNumBytesToUpload()
	{
		return _numBytesToUpload;
	}

	File getFileToUpload()
	{
		return _fileToUpload;
	}

	Serializable getObjectToUpload()
	{
		return _objectToUpload;
	}

	byte[] getDataToUpload()
	{
		return _dataToUpload;
	}

	void setCloseInputStreamWhenDone(boolean close)
	{
		_closeInputStreamWhenDone = close;
	}

	boolean closeInputStreamWhenDone()
	{
		return _closeInputStreamWhenDone;
	}

	OutputStream getStreamToWriteTo()
	{
		return _streamToWriteTo;
	}

	boolean closeOutputStreamWhenDone()
	{
		return _closeOutputStreamWhenDone;
	}

	File getFileToWrite()
	{
		return _fileToWrite;
	}

	@Override
	public String toString()
	{
		// Also used in the timeout message of checkCanceledOrTimedOut.
		return "HTTPRequest[" + _method + " " + _url + "]";
	}
}
