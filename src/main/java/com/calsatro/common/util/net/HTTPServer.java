/*
 * Embedded HTTP and HTTPS server that serves files from an optional root directory and decodes
 * request parameters. The connector, backlog and directory-listing setters record settings that
 * start() reads. start() builds one HTTPSessionHandler for this server and hands it to a socket
 * handler for each enabled connector; stop() shuts them down in reverse. handleRequest is the
 * overridable request hook: it reads POST body parameters into the URI parameter map, logs the
 * request and then serves a file through returnFile. The static helpers format request details for
 * debug logging and look up header values by name.
 */
package com.calsatro.common.util.net;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.exception.InvalidStateException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import javolution.util.FastComparator;
import javolution.util.FastMap;
import javolution.util.FastTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.io.ChunkedInputStream;
import org.apache.http.impl.io.SocketInputBuffer;
import org.apache.http.params.BasicHttpParams;

/**
 * A port at or below zero means that connector is off; the constructors and disable methods use -1
 * for that.
 */
public class HTTPServer
{
	private static final Log logger = LogFactory.getLog(HTTPServer.class);

	/**
	 * Status lines, each a code followed by its reason phrase, passed as the first argument of
	 * HTTPServerResponse.
	 */
	public static final String	HTTP_OK = "200 OK", 
		HTTP_REDIRECT = "301 Moved Permanently",
		HTTP_FORBIDDEN = "403 Forbidden",
		HTTP_NOT_FOUND = "404 Not Found",
		
		HTTP_BAD_REQUEST = "400 Bad Request",
		HTTP_INTERNAL_ERROR = "500 Internal Server Error",
		HTTP_NOT_IMPLEMENTED = "501 Not Implemented";

	/**
	 * MIME_DEFAULT_BINARY is also what returnFile uses when a file's extension is missing or not
	 * in _mimeTypes.
	 */
	public static final String	MIME_PLAINTEXT = "text/plain",
		MIME_HTML = "text/html",
		MIME_TEXT_XML = "text/xml",
		MIME_APPLICATION_XML = "application/xml",
		MIME_DEFAULT_BINARY = "application/octet-stream";
	
	/**
	 * Header names are looked up through HTTPHeader.matchesName, so how they match depends on that
	 * method rather than on the case written here.
	 */
	public static final String HEADER_KEY_CONTENT_LENGTH = "Content-Length";
	
	public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
	
	public static final String HEADER_KEY_CONTENT_RANGE = "Content-Range";
	
	public static final String HEADER_KEY_CONTENT_MD5 = "Content-MD5";
	
	public static final String HEADER_KEY_RANGE = "Range";
	
	public static final String HEADER_KEY_TRANSFER_ENCODING = "Transfer-Encoding";

	/**
	 * Standard Java keystore type name.
	 */
	public static final String KEYSTORE_TYPE = "JKS";

	/**
	 * Key manager algorithm name from the JDK's default security provider.
	 */
	public static final String KEY_MANAGER_FACTORY_TYPE = "SunX509";

	/**
	 * Passed to both the HTTP and HTTPS socket handlers unless changed with
	 * setServerSocketBacklog.
	 */
	private static final int DEFAULT_SERVER_SOCKET_BACKLOG = 200;
	
	/**
	 * With listing off, a directory request that finds no index.html or index.htm gets 403.
	 */
	private static final boolean DEFAULT_ALLOW_DIR_LISTING = false;

	/**
	 * Hashtable mapping (String)FILENAME_EXTENSION -> (String)MIME_TYPE
	 */
	private static FastMap<String, String>	_mimeTypes = new FastMap<String, String>(32).setKeyComparator(FastComparator.STRING);

	/**
	 * Port upon which this server is listening.
	 */
	private int									_port;

	/**
	 * A single backlog value shared by both connectors; it is read only in start().
	 */
	private int									_socketBacklog;

	/**
	 * A flag that is turned on when starting the server, and is turned off when shutting down.
	 */
	private volatile boolean					_started;
	
	/**
	 * Read by returnFile on each directory request rather than at start, so a change affects the
	 * next request.
	 */
	private boolean								_allowDirListing;

	/**
	 * Root directory.  If null, this server does NOT serve Files.
	 */
	private File									_rootDir;

	/**
	 * -1 while HTTPS is off; isHTTPSConnectorEnabled also needs a cert store and both passwords.
	 */
	private int 								_securePort;

	/**
	 * Exactly one of _certStore and _certStoreBytes is set by the enable methods; each clears the
	 * other, and start() uses the file when it is non-null.
	 */
	private File 								_certStore;

	private String _storePW;

	private String _certPW;

	private byte[] _certStoreBytes;

	/**
	 * Created in start(), shared by both socket handlers, and null again after stop() or a failed
	 * start.
	 */
	private HTTPSessionHandler 			_sessionHandler;

	private HTTPSocketHandler 			_socketHandler;

	private HTTPSSocketHandler 			_secureSocketHandler;

	/**
	 * build the list of available static content mime types.
	 */
	static
	{
		// Keys are lower case because returnFile lowercases the extension before looking it up;
		// for example "PHOTO.JPG" gives "jpg", which maps to image/jpeg.
		_mimeTypes.put("htm", MIME_HTML);
		_mimeTypes.put("html", MIME_HTML);
		
		_mimeTypes.put("txt", MIME_PLAINTEXT);
		_mimeTypes.put("asc", MIME_PLAINTEXT);
		_mimeTypes.put("property", MIME_PLAINTEXT);
		_mimeTypes.put("prp", MIME_PLAINTEXT);
		
		_mimeTypes.put("gif", "image/gif");
		_mimeTypes.put("jpg", "image/jpeg");
		_mimeTypes.put("jpeg", "image/jpeg");
		_mimeTypes.put("png", "image/png");
		
		_mimeTypes.put("mp3", "audio/mpeg");
		_mimeTypes.put("m3u", "audio/mpeg-url");
		_mimeTypes.put("pdf", "application/pdf");
		_mimeTypes.put("doc", "application/msword");
		_mimeTypes.put("ogg", "application/x-ogg");
		_mimeTypes.put("zip", MIME_DEFAULT_BINARY);
		_mimeTypes.put("exe", MIME_DEFAULT_BINARY);
		_mimeTypes.put("class", MIME_DEFAULT_BINARY);
	}

	/**
	 * Constructs an HTTP server instance that doesn't listen on any port and has no root directory.  No files are ever served by this server instance.
	 */
	public HTTPServer()
	{
		// With port -1 and no HTTPS connector, start() throws until a connector is enabled.
		this(-1);
	}

	/**
	 * Constructs an HTTP server on given port and no document root.
	 * 
	 * @param port
	 */
	public HTTPServer(int port)
	{
		this(port, null);
	}

	/**
	 * Constructs an HTTP server on given port.
	 * 
	 * @param port
	 * @param rootDir
	 */
	public HTTPServer(int port, File rootDir)
	{
		// A null root is allowed and turns file serving off; a root that is not an existing
		// directory is rejected at once rather than at the first request.
		if (rootDir != null && rootDir.isDirectory() == false)
		{
			throw new InvalidStateException("Specified root directory either does not exist or is not a directory: " + rootDir.getAbsolutePath());
		}

		_port = port;
		_rootDir = rootDir;

		_socketBacklog = DEFAULT_SERVER_SOCKET_BACKLOG;

		_allowDirListing = DEFAULT_ALLOW_DIR_LISTING;

		// HTTPS stays off until one of the enableHTTPSConnector overloads is called.
		_securePort = -1;
		_certStore = null;
		_certStoreBytes = null;
		_storePW = null;
		_certPW = null;

		_started = false;
	}

	/**
	 * Specify the server.  Note that changing the properties of this connector when it is enabled and the server is started is illegal.
	 */
	public final void enableHTTPConnector(int port)
	{
		// Zero and negative ports are rejected here because they are the "off" value.
		if (port <= 0)
			throw new InvalidStateException("Invalid port: " + port);

		// While started, only a call that repeats the current port passes. For example, started on
		// 8080, enableHTTPConnector(8080) does nothing, but 8081 throws. Before start any positive
		// port replaces the old one, and start() picks it up.
		if (_started && port != _port)
			throw new InvalidStateException("Cannot " + (_port <= 0 ? "enable" : "change the HTTP port of") + " the HTTP connector"
					+ (_port <= 0 ? " " : " (HTTP connector listening on port: " + _port + ") ") + "while the server is started.");

		_port = port;
	}

	public final void disableHTTPConnector()
	{
		// Calling this while started is accepted only when HTTP is already off, so a repeat call
		// has no effect.
		if (_port > 0 && _started)
			throw new InvalidStateException("Cannot disable the HTTP connector on port: " + _port + " while the server is started.");

		_port = -1;
	}

	/**
	 * The store file must already exist as a regular file at this call; it is handed to
	 * HTTPSSocketHandler in start().
	 */
	public final void enableHTTPSConnector(int securePort, final File certStore, final String storePW, final String certPW)
	{
		if (securePort <= 0)
			throw new InvalidStateException("Invalid securePort: " + securePort);

		if (_started && securePort != _securePort)
			throw new InvalidStateException("Cannot " + (_securePort <= 0 ? "enable" : "change the secure port of") + " the secure connector"
					+ (_securePort <= 0 ? " " : " (secure connector listening on securePort: " + _securePort + ") ") + "while the server is started.");

		if (certStore.isFile() == false)
			throw new InvalidStateException("Certificate store not found: " + certStore.getAbsolutePath());

		_securePort = securePort;
		_certStore = certStore;
		// Clearing the raw bytes makes start() take the file branch.
		_certStoreBytes = null;
		_storePW = storePW;
		_certPW = certPW;
	}

	/**
	 * Same port rules as the file overload, but the raw store bytes are not checked here; any
	 * problem with them only surfaces when start() builds the secure handler.
	 */
	public final void enableHTTPSConnector(int securePort, final byte[] certStoreRawData, final String storePW, final String certPW)
	{
		if (securePort <= 0)
			throw new InvalidStateException("Invalid securePort: " + securePort);

		if (_started && securePort != _securePort)
			throw new InvalidStateException("Cannot " + (_securePort <= 0 ? "enable" : "change the secure port of") + " the secure connector"
					+ (_securePort <= 0 ? " " : " (secure connector listening on securePort: " + _securePort + ") ") + "while the server is started.");

		_securePort = securePort;
		// Clearing the file makes start() take the byte-array branch.
		_certStore = null;
		_certStoreBytes = certStoreRawData;
		_storePW = storePW;
		_certPW = certPW;
	}

	/**
	 * Clears the port, store and both passwords, so isHTTPSConnectorEnabled returns false
	 * afterwards.
	 */
	public final void disableHTTPSConnector()
	{
		if (_securePort > 0 && _started)
			throw new InvalidStateException("Cannot disable the secure connector on securePort: " + _securePort + " while the server is started.");

		_securePort = -1;
		_certStore = null;
		_certStoreBytes = null;
		_storePW = null;
		_certPW = null;
	}

	public boolean isHTTPSConnectorEnabled()
	{
		// All four parts are required. For example, port 8443 with a null store password gives
		// false, so start() skips HTTPS; with no HTTP port it then throws "No connectors defined".
		return _securePort > 0 && (_certStore != null || _certStoreBytes != null) && _storePW != null && _certPW != null;
	}

	/**
	 * Returns this for chaining; the value reaches the socket handlers only at the next start().
	 */
	public final HTTPServer setServerSocketBacklog(int socketBacklog)
	{
		_socketBacklog = socketBacklog;
		return this;
	}

	public final int getServerSocketBacklog()
	{
		return _socketBacklog;
	}

	public final HTTPServer setAllowDirectoryListing(boolean allowDirListing)
	{
		_allowDirListing = allowDirListing;
		return this;
	}

	/**
	 * UTF-8 form encoding, which turns spaces into '+'; that is why encodeURI replaces spaces
	 * itself with %20.
	 */
	private static String urlEncode(String uri)
	{
		try
		{
			return URLEncoder.encode(uri, "UTF-8");
		} 
		catch (Exception e)
		{
			throw new InvalidStateException("Error URL encoding.", e);
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities; for example a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. It is used for the redirect page and the directory listing.
	 */
	private static String escapeHtml(String text)
	{
		StringBuilder buf = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '&':
					buf.append("&amp;");
					break;
				case '"':
					buf.append("&quot;");
					break;
				case '\'':
					buf.append("&#39;");
					break;
				default:
					buf.append(c);
			}
		}
		return buf.toString();
	}

	public static StringBuilder appendMethodDetails(StringBuilder buf, String lf, String uri, String method)
	{
		// Produces one line such as GET '/index.html' followed by lf.
		return buf.append(method).append(" '").append(uri).append("' ").append(lf);
	}

	/**
	 * Writes one prefixed line per socket property. For an SSLSocket, getSession runs the
	 * handshake if it has not happened yet, so this call can block on the network.
	 */
	public static StringBuilder appendSocketDetails(StringBuilder buf, String lf, Socket socket, String entryPrefix)
	{
		buf.append(entryPrefix).append("Socket class = '").append(socket.getClass().toString()).append('\'').append(lf)
		   .append(entryPrefix).append("Remote address = '").append(socket.getInetAddress().toString()).append('\'').append(lf)
		   .append(entryPrefix).append("Remote port = '").append(socket.getPort()).append('\'').append(lf)
		   .append(entryPrefix).append("Local socket address = '").append(socket.getLocalSocketAddress().toString()).append('\'').append(lf)
		   .append(entryPrefix).append("Local address = '").append(socket.getLocalAddress().toString()).append('\'').append(lf)
		   .append(entryPrefix).append("Local port = '").append(socket.getLocalPort()).append('\'').append(lf);

		if (socket instanceof SSLSocket)
		{
			// add extra "secure" properties.
			SSLSocket ssocket = (SSLSocket) socket;
			SSLSession ss = ssocket.getSession();
			buf.append(entryPrefix).append("(Secure property) Need client authentication = '").append(ssocket.getNeedClientAuth()).append('\'').append(lf)
			   .append(entryPrefix).append("(Secure property) Cipher suite = '").append(ss.getCipherSuite()).append('\'').append(lf)
			   .append(entryPrefix).append("(Secure property) Protocol = '").append(ss.getProtocol()).append('\'').append(lf);
		}

		return buf;
	}

	public static StringBuilder appendMapDetails(StringBuilder buf, String lf, FastMap<String, String> map, String entryPrefix)
	{
		// head() and tail() are sentinel entries of the javolution FastMap; the loop visits the
		// real entries between them in insertion order.
		FastMap.Entry<String, String> e = map.head(), end = map.tail();
		while ((e = e.getNext()) != end)
		{
			buf.append(entryPrefix).append('\'').append(e.getKey()).append("' = '").append(e.getValue()).append('\'').append(lf);
		}
		return buf;
	}

	/**
	 * Writes headers in table order, including repeated names.
	 */
	public static StringBuilder appendTableDetails(StringBuilder buf, String lf, FastTable<HTTPHeader> headerTable, String entryPrefix)
	{
		for (int n = headerTable.size(), i = 0; i < n; i++)
		{
			HTTPHeader header = headerTable.get(i);
			buf.append(entryPrefix).append(header.getName()).append(" = '").append(header.getValue()).append('\'').append(lf);
		}
		return buf;
	}

	public static StringBuilder appendFullRequestDetails(StringBuilder buf, String uri, String method, FastTable<HTTPHeader> headerTable, FastMap<String, String> paramMap)
	{
		// The short overloads default lf to CRLF and socket to null, so socket details are left
		// out.
		return appendFullRequestDetails(buf, "\r\n", null, uri, method, headerTable, paramMap);
	}

	public static StringBuilder appendFullRequestDetails(StringBuilder buf, String lf, String uri, String method, FastTable<HTTPHeader> headerTable, FastMap<String, String> paramMap)
	{
		return appendFullRequestDetails(buf, lf, null, uri, method, headerTable, paramMap);
	}

	public static StringBuilder appendFullRequestDetails(StringBuilder buf, Socket socket, String uri, String method, FastTable<HTTPHeader> headerTable, FastMap<String, String> paramMap)
	{
		return appendFullRequestDetails(buf, "\r\n", socket, uri, method, headerTable, paramMap);
	}

	public static StringBuilder appendFullRequestDetails(StringBuilder buf, String lf, Socket socket, String uri, String method, FastTable<HTTPHeader> headerTable, FastMap<String, String> paramMap)
	{
		// The output order is the method line, then headers, then parameters, then socket details
		// when a socket is given.
		appendMethodDetails(buf, lf, uri, method);
		appendTableDetails(buf, lf, headerTable, "  Header] ");
		appendMapDetails(buf, lf, paramMap, "   Param] ");
		if (socket != null)
			appendSocketDetails(buf, lf, socket, "  Socket] ");
		return buf;
	}

	protected void logRequestDetails(String uri, String method, FastTable<HTTPHeader> headerTable, FastMap<String, String> paramMap)
	{
		logRequestDetails(null, uri, method, headerTable, paramMap);
	}

	protected void logRequestDetails(Socket socket, String uri, String method, FastTable<HTTPHeader> headerTable, FastMap<String, String> paramMap)
	{
		// The text is only built when debug logging is on, so the formatting costs nothing
		// otherwise.
		if (logger.isDebugEnabled())
		{
			StringBuilder buf = new StringBuilder(128);
			appendFullRequestDetails(buf, "\r\n", socket, uri, method, headerTable, paramMap);
			logger.debug(buf.toString());
		}
	}

	/**
	 * URL-decode a string. This is used to decode the URL-encoded cgi style string parameters, taken from the URI.
	 * 
	 * @param str a String value to convert
	 * @return a UTF-8 decoded, human readable URL string
	 */
	protected static String urlDecode(String str)
	{
		try
		{
			// URLDecoder also turns '+' into a space and throws IllegalArgumentException on a
			// malformed percent escape; that exception is not wrapped here.
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new InvalidStateException("Error URL decoding.", uee);
		}
	}

	/**
	 * Decodes parameters in percent-encoded URI-format ( e.g. "name=Jack%20Daniels&pass=Single%20Malt" ) and adds them to given Map. NOTE: this doesn't support multiple identical keys due to the
	 * simplicity of Map.
	 * 
	 * @param params a String to be decoded
	 * @param p key-value pairs
	 */
	@SuppressWarnings("unchecked")
	protected static void decodeParms(String params, FastMap p)
	{
		// A null string adds nothing. Pairs split on the first '=', empty tokens are skipped, and
		// a later key overwrites an earlier one. For example, "a=1&&b&a=x=y" leaves a -> "x=y" and
		// b -> "".
		if (params == null)
			return;

		StringTokenizer st = new StringTokenizer(params, "&");
		while (st.hasMoreTokens())
		{
			String e = st.nextToken();
			int sep = e.indexOf('=');
			if (sep >= 0)
				p.put(urlDecode(e.substring(0, sep)), urlDecode(e.substring(sep + 1)));
			else
				p.put(urlDecode(e), "");
		}
	}

	/**
	 * Find all with a given name.
	 */
	public static FastTable<HTTPHeader> lookupHeaderValues(FastTable<HTTPHeader> headerTable, String headerName)
	{
		// Returns a new table, empty when nothing matches, that holds the same header objects in
		// their original order.
		FastTable<HTTPHeader> found = new FastTable<HTTPHeader>();
		for (int n = headerTable.size(), i = 0; i < n; i++)
		{
			HTTPHeader header = headerTable.get(i);
			if (header.matchesName(headerName))
				found.add(header);
		}
		return found;
	}

	/**
	 * Find the first with a given name.
	 */
	public static String lookupFirstHeaderValue(FastTable<HTTPHeader> headerTable, String headerName)
	{
		// Returns the value of the first match in table order, or null when no header matches.
		for (int n = headerTable.size(), i = 0; i < n; i++)
		{
			HTTPHeader header = headerTable.get(i);
			if (header.matchesName(headerName))
				return header.getValue();
		}
		return null;
	}

	/**
	 * Returns -1 when the header is absent or not a number (for example "abc"). Any value
	 * Long.parseLong accepts is returned as is, including negatives, which callers treat like an
	 * absent length.
	 */
	public static long detectContentLength(FastTable<HTTPHeader> headerTable)
	{
		String contentLength = HTTPServer.lookupFirstHeaderValue(headerTable, HTTPServer.HEADER_KEY_CONTENT_LENGTH);
		if (contentLength != null)
		{
			try
			{
				return Long.parseLong(contentLength);
			}
			catch (NumberFormatException nfe)
			{
				return -1l;
			}
		}
		else
			return -1l;
	}

	/**
	 * Only a value equal to "chunked", ignoring case, counts; a list such as "gzip, chunked"
	 * returns false.
	 */
	public static boolean isDataChunked(FastTable<HTTPHeader> headerTable)
	{
		String encoding = HTTPServer.lookupFirstHeaderValue(headerTable, HTTPServer.HEADER_KEY_TRANSFER_ENCODING);
		if (encoding != null)
			return encoding.equalsIgnoreCase("chunked");
		else
			return false;
	}

	/**
	 * Follows the specified Header data and handles whether the stream is chunked or not.
	 */
	protected void streamAndHandlePossibleChunking(final Socket socket, final InputStream dataInStream, final FastTable<HTTPHeader> headerTable, final OutputStream outStream, final ProgressListener pl)
			throws IOException
	{
		// Zero reads nothing. A positive length copies at most that many bytes. Otherwise a
		// chunked body is decoded, and any other body is copied until end of stream, with
		// Long.MAX_VALUE acting as "no limit".
		final long contentLength = HTTPServer.detectContentLength(headerTable);
		if (contentLength == 0)
			return;
		if (contentLength > 0)
			ObjectLibrary.pipeStreams(dataInStream, outStream, 2048, false, contentLength, null, pl);
		else
		{
			if (HTTPServer.isDataChunked(headerTable))
			{
				// The chunked path reads through a new SocketInputBuffer on the socket itself, not
				// through dataInStream, and ChunkedInputStream strips the chunk-size framing.
				final SocketInputBuffer sib = new SocketInputBuffer(socket, 2048, new BasicHttpParams());
				ObjectLibrary.pipeStreams(new ChunkedInputStream(sib), outStream, 2048, false, Long.MAX_VALUE, null, pl);
			}
			else
			{
				ObjectLibrary.pipeStreams(dataInStream, outStream, 2048, false, Long.MAX_VALUE, null, pl);
			}
		}
	}

	protected void parseStringParamsFromInputDataStream(final Socket socket, final InputStream dataInStream, final FastTable<HTTPHeader> headerTable, final FastMap<String, String> paramMap)
			throws IOException
	{
		final long contentLength = HTTPServer.detectContentLength(headerTable);
		// Only the starting capacity depends on the length, e.g. 300 gives 300 and an unknown
		// length gives 4096; the stream still grows for larger bodies.
		final int initialSize = contentLength <= 0 ? 4096 : (int) Math.min(4096, contentLength);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(initialSize);
		streamAndHandlePossibleChunking(socket, dataInStream, headerTable, baos, null);
		// The body bytes become text in the platform default charset and are then decoded as form
		// pairs into paramMap.
		HTTPServer.decodeParms(new String(baos.toByteArray()), paramMap);
	}

	/**
	 * Handles a request by serving a file from the root directory.  Subclasses may override this.
	 */
	protected HTTPServerResponse handleRequest(final Socket socket, final String uri, final String method, final FastTable<HTTPHeader> headerTable, final FastMap<String, String> paramMapFromURI, final InputStream dataInStream) throws IOException
	{
		// This is the caller's map itself, so POST body pairs are added to it and replace URI
		// parameters of the same name.
		FastMap<String, String> paramMap = paramMapFromURI;

		// If POST handle parameters, if any.
		if (method.equals("POST"))
		{
			parseStringParamsFromInputDataStream(socket, dataInStream, headerTable, paramMap);
		}

		logRequestDetails(socket, uri, method, headerTable, paramMap);

		// If enabled, check file.
		if (_rootDir == null)
		{
			logger.warn("File serving is disabled.");
			throw new InvalidStateException("File serving is disabled.");
		}
		// Only the first Range header is passed on; returnFile handles a null range by serving
		// from byte 0.
		String range = HTTPServer.lookupFirstHeaderValue(headerTable, HTTPServer.HEADER_KEY_RANGE);
		return returnFile(uri, range);
	}

	/**
	 * Keeps '/' as a separator, turns spaces into %20 and UTF-8 encodes each other segment; for
	 * example "/my docs/a+b" becomes "/my%20docs/a%2Bb".
	 */
	protected static String encodeURI(String uri)
	{
		StringBuilder newUri = new StringBuilder(64);
		StringTokenizer st = new StringTokenizer(uri, "/ ", true);
		while (st.hasMoreTokens())
		{
			String tok = st.nextToken();
			if (tok.equals("/"))
				newUri.append('/');
			else if (tok.equals(" "))
				newUri.append("%20");
			else
				newUri.append(urlEncode(tok));
		}
		return newUri.toString();
	}

	/**
	 * Serves file from the root directory and its subdirectories. Uses the file name extension to guess the mime type.
	 * 
	 * @param uri Percent-decoded URI, for example "/index.cgi"
	 * @param encodedRange the raw Range HTTP Header field value
	 * @return HTTP response, see class Response for details
	 */
	private HTTPServerResponse returnFile(String uri, String encodedRange)
	{
		if (_rootDir == null)
			throw new InvalidStateException("File serving is disabled.");

		// Remove URL arguments
		uri = uri.trim().replace('\\', '/');
		int sep = uri.indexOf('?');
		if (sep >= 0)
			uri = uri.substring(0, sep);

		// Prohibit getting out of current directory
		if (uri.startsWith("..") || uri.endsWith("..") || uri.indexOf("../") >= 0)
		{
			return new HTTPServerResponse(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Will not serve ../ for security reasons.");
		}

		// The trimmed, query-free path is resolved against the root directory.
		File f = new File(_rootDir, uri);
		if (!f.exists())
		{
			return new HTTPServerResponse(HTTP_NOT_FOUND, MIME_PLAINTEXT, "Error 404, file not found.");
		}

		// List the directory, if necessary
		if (f.isDirectory())
		{
			// Browsers get confused without '/' after the
			// directory, send a redirect.
			if (!uri.endsWith("/"))
			{
				uri += "/";
				final String htmlUri = escapeHtml(uri);
				HTTPServerResponse r = new HTTPServerResponse(HTTP_REDIRECT, MIME_HTML, "<html><body>Redirected: <a href=\"" + htmlUri + "\">" + htmlUri + "</a></body></html>");
				r.setHeader("Location", uri);
				return r;
			}

			// First try to find index.html or index.htm
			boolean indexFound = false;
			// index.html is tried before index.htm; when either is found, f points to it and
			// control falls through to the file-serving code below.
			File index = new File(f, "index.html");
			if (index.isFile())
			{
				f = index;
				indexFound = true;
			}
			else
			{
				index = new File(f, "index.htm");
				if (index.isFile())
				{
					f = index;
					indexFound = true;
				}
			}

			if (!indexFound)
			{
				// No index file, list the directory, but only if enabled.
				if (_allowDirListing)
				{
					String[] files = f.list();
					StringBuilder msgBuf = new StringBuilder(256);

					msgBuf.append("<html><body><h1>Directory ").append(escapeHtml(uri)).append("</h1><hr>\r\n");
					// The parent link is the URI up to the slash before the last segment; for
					// "/a/b/", u is "/a/b", slash is 2 and the link is "/a/". For "/" there is no
					// parent link.
					if (uri.length() > 1)
					{
						String u = uri.substring(0, uri.length() - 1);
						int slash = u.lastIndexOf('/');
						if (slash >= 0 && slash < u.length())
						{
							msgBuf.append("<b><a href=\"").append(escapeHtml(uri.substring(0, slash + 1))).append("\">..</a></b><br>\r\n");
						}
					}

					for (int i = 0; i < files.length; ++i)
					{
						File curFile = new File(f, files[i]);
						boolean dir = curFile.isDirectory();
						if (dir)
						{
							msgBuf.append("<b>");
						}

						// Directories get a trailing slash in both the link and the text, and are
						// shown in bold.
						msgBuf.append("<a href=\"").append(encodeURI(uri + files[i]));
						if (dir)
						{
							msgBuf.append('/');
						}
						msgBuf.append("\">").append(escapeHtml(files[i]));
						if (dir)
						{
							msgBuf.append('/');
						}
						msgBuf.append("</a>");
						if (curFile.isFile())
						{
							final long len = curFile.length();
							msgBuf.append(" &nbsp;<font size=2>(");
							// Sizes keep one truncated decimal. For example, 1536 bytes gives
							// 1536/1024 = 1 and 512*10/1024 = 5, shown as "1.5 KB"; 3.5 MiB shows
							// as "3.5 MB".
							if (len < 1024)
							{
								msgBuf.append(curFile.length()).append(" bytes");
							}
							else
							{
								if (len < 1024 * 1024)
								{
									msgBuf.append(curFile.length() / 1024).append('.').append(curFile.length() % 1024 * 10 / 1024).append(" KB");
								}
								else
								{
									msgBuf.append(curFile.length() / (1024 * 1024)).append('.').append(curFile.length() % (1024 * 1024) * 10 / (1024 * 1024)).append(" MB");
								}
							}
							msgBuf.append(")</font>");
						}
						msgBuf.append("<br>");
						if (dir)
						{
							msgBuf.append("</b>");
						}
						msgBuf.append("\r\n");
					}
					msgBuf.append("</body></html>\r\n");
					return new HTTPServerResponse(HTTP_OK, MIME_HTML, msgBuf.toString());
				}
				else
				{
					return new HTTPServerResponse(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: No directory listing.");
				}
			}
		}

		try
		{
			// Get MIME type from file name extension, if possible
			String mime = null;
			// The extension is taken after the last '.' in the canonical path and lowercased for
			// the lookup.
			int dot = f.getCanonicalPath().lastIndexOf('.');
			if (dot >= 0)
				mime = _mimeTypes.get(f.getCanonicalPath().substring(dot + 1).toLowerCase());
			if (mime == null)
				mime = MIME_DEFAULT_BINARY;

			// Support (simple) skipping:
			long startFrom = 0;
			
			// Only the start of a "bytes=" range is used and the end is ignored. For example,
			// "bytes=100-199" starts at 100. "bytes=-500" keeps the leading '-' (de is 0), so it
			// parses as -500 and starts 500 bytes before the end, floored at 0. A start at or past
			// the file length resets to 0, and an unparsable start stays 0.
			if (encodedRange != null)
			{
				if (encodedRange.startsWith("bytes="))
				{
					encodedRange = encodedRange.substring("bytes=".length());
					int de = encodedRange.indexOf('-');
					if (de > 0)
					{
						encodedRange = encodedRange.substring(0, de);
					}
					try
					{
						startFrom = Long.parseLong(encodedRange);
					}
					catch (NumberFormatException nfe)
					{
					}
					if (startFrom < 0)
						startFrom = Math.max(0, f.length() + startFrom);
					else if (startFrom >= f.length())
						startFrom = 0;
				}
			}

			FileInputStream fis = new FileInputStream(f);
			fis.skip(startFrom);
			// The status stays 200 even for a partial body. For example, a 1000-byte file starting
			// at 100 gets Content-Length 900 and Content-Range "100-999/1000".
			HTTPServerResponse r = new HTTPServerResponse(HTTP_OK, mime, fis);
			r.setHeader("Content-Length", String.valueOf(f.length() - startFrom));
			r.setHeader("Content-Range", startFrom + "-" + (f.length() - 1) + "/" + f.length());
			return r;
		}
		catch (IOException ioe)
		{
			// Failure to resolve the canonical path or to open the file is reported as 403 rather
			// than 500.
			return new HTTPServerResponse(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
		}
	}

	/**
	 * Synchronized with stop(), and does nothing when already started. The session handler is
	 * built first because each socket handler is given it.
	 */
	public synchronized void start() throws Exception
	{
		if (_started)
			return;

		_sessionHandler = new HTTPSessionHandler(this);
		boolean connectorDefined = false;
		if (_port > 0)
		{
			_socketHandler = new HTTPSocketHandler(_port, _socketBacklog, _sessionHandler);
			_socketHandler.initAndStart();
			connectorDefined = true;
		}
		else
			_socketHandler = null;

		// If the secure handler cannot be built or started, the already running HTTP handler and
		// the session handler are shut down before rethrowing, so the server stays stopped.
		if (isHTTPSConnectorEnabled())
		{
			try
			{
				if (_certStore != null)
					_secureSocketHandler = new HTTPSSocketHandler(_securePort, _socketBacklog, _sessionHandler, _certStore, _storePW, _certPW);
				else
					_secureSocketHandler = new HTTPSSocketHandler(_securePort, _socketBacklog, _sessionHandler, _certStoreBytes, _storePW, _certPW);
				_secureSocketHandler.initAndStart();
			}
			catch (Exception e)
			{
				if (_socketHandler != null)
				{
					_socketHandler.shutdown();
					_socketHandler = null;
				}
				_secureSocketHandler = null;
				_sessionHandler.shutdown();
				_sessionHandler = null;
				throw e;
			}
			connectorDefined = true;
		}
		else
			_secureSocketHandler = null;

		// With neither connector enabled, the session handler just created is shut down before the
		// exception so nothing is left running.
		if (!connectorDefined)
		{
			_sessionHandler.shutdown();
			_sessionHandler = null;
			throw new InvalidStateException("Cannot start HTTP Server.  No connectors defined.");
		}

		// Set only after every handler started; being volatile, the connector setters can read it
		// without holding this lock.
		_started = true;
		logger.info("Lightweight HTTP server started.");
		if (_port > 0)
			logger.info("  HTTP Connector Listening on port: " + _port);
		if (_securePort > 0)
			logger.info("  HTTPS Connector Listening on port: " + _securePort);
		if (_rootDir != null)
		{
			logger.info("  WebRoot: " + _rootDir.getAbsolutePath());
			logger.info("  Allows Directory Listing: " + _allowDirListing);
		}
	}

	/**
	 * The socket handlers are shut down before the session handler they share. Port and store
	 * settings are kept, so start() can be called again.
	 */
	public synchronized void stop()
	{
		if (!_started)
			return;
		logger.info("Shutting down Lightweight HTTP server...");
		if (_socketHandler != null)
		{
			_socketHandler.shutdown();
			_socketHandler = null;
		}
		if (_secureSocketHandler != null)
		{
			_secureSocketHandler.shutdown();
			_secureSocketHandler = null;
		}
		_sessionHandler.shutdown();
		_sessionHandler = null;
		_started = false;
		logger.info("Lightweight HTTP server shutdown.");
	}
}
