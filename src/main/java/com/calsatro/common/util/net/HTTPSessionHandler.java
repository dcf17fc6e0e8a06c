/*
 * Serves HTTP requests that reach a threaded queue as sockets. Each queued Socket is dispatched on
 * a worker thread. The worker reads bytes up to the first blank line, parses the request line and
 * headers, and splits the URI into a decoded path and query parameters. It then asks the server
 * for a response and writes that response back as an HTTP/1.0 reply. sendResponse writes the
 * status line, the content type and the response's own headers, then pipes the body stream while
 * reporting progress to the response's notifier. sendError wraps a message in a plain-text
 * response and sends it the same way. When dispatch ends, the socket is closed and the notifier is
 * told whether streaming succeeded or failed.
 */
package com.calsatro.common.util.net;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.exception.InvalidStateException;
import com.calsatro.common.threading.threadedqueue.ThreadedQueue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

import javolution.util.FastComparator;
import javolution.util.FastMap;
import javolution.util.FastTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Worker queue that turns each queued socket into one request and one reply, then ends the
 * connection; no connection is kept alive between requests.
 */
class HTTPSessionHandler extends ThreadedQueue {
    private static final Log logger = LogFactory.getLog(HTTPSessionHandler.class);

    /**
     * The server that builds the response for each parsed request; all dispatch calls share it.
     */
    private HTTPServer _server;

    HTTPSessionHandler(HTTPServer server) {
        super("HTTPServer.HTTPSessionHandler", 25, 2, Thread.NORM_PRIORITY, true);
        _server = server;

        setTimeOut(20);
    }

    /**
     * A throwable that escapes dispatch is only logged here.
     */
    @Override
    protected final void handleThreadException(Throwable t) {
        logger.error("Error in HTTPServer.HTTPSessionHandler. Unhandled error.", t);
    }

    /**
     * Errors from terminating the queue are logged and swallowed, so callers of shutdown never see
     * an exception.
     */
    void shutdown() {
        try {
            super.terminate();

            logger.info("SessionHandler shutdown");
        } catch (Exception ex) {
            logger.error("Error shutting down HTTPServer.HTTPSessionHandler", ex);
        }
    }

    // This should slurp through the beginning of the stream up to the end of the request header
    private boolean stripHeader(InputStream is, ByteArrayOutputStream baos) throws IOException {
        // Copies bytes one at a time into baos until a blank line ends the header, and returns
        // true only when the stream ran out first. Bytes after the blank line stay unread in the
        // stream for the request handler.
        boolean hitEndOfStream = false;

        // Set by an LF and kept while only control bytes follow; a second LF in that state ends
        // the header. For "Host: a\r\n\r\n", the first LF sets it, the CR (13) leaves it set, and
        // the next LF stops the copy.
        boolean found1 = false;
        while (true) {
            int b = is.read();
            if (b == -1) {
                hitEndOfStream = true;
                break;
            } else if (b == 10) { // NL
                if (found1) {
                    baos.write(b);
                    break;
                }

                found1 = true;
            } else if (b >= 32) {// Not control char
                found1 = false;
            }

            // Every byte read is kept, including CRs; the final LF is written just before the
            // break above.
            baos.write(b);
        }

        return hitEndOfStream;
    }

    /**
     * Serves one session with an HTTP request.
     */
    @Override
    protected final void dispatch(Object obj) {
        Socket socket = null;
        HTTPServerResponse response = null;

        Exception err = null;
        try {
            // A queued object that is not a Socket throws here while socket is still null, so the
            // catch only logs it and no reply is attempted.
            socket = (Socket) obj;

            InputStream is = socket.getInputStream();
            if (is == null)/* Client went away */ {
                return;
            }

            // Read the http header to understand what is being asked for
            ByteArrayOutputStream baos = new ByteArrayOutputStream(3 * 1024);
            // The return value is not checked. An empty or cut-off header shows up below as a null
            // or short first line.
            stripHeader(is, baos);

            // Decodes the header bytes with the platform's default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray())));

            String line = reader.readLine();

            // A null line means no header bytes arrived at all.
            if (line == null) {
                String msg = "BAD REQUEST: Unable to understand request";

                boolean logWarningMessage = true;
                // On an SSL socket, the empty request is sent without a warning in the log, and
                // the reply adds a hint about certificates.
                if (socket instanceof SSLSocket) {
                    msg = msg + ". Verify that SSL Certificates are valid and installed properly.";
                    logWarningMessage = false;
                }
                sendError(socket, "400 Bad Request", msg, logWarningMessage);

                return;
            }

            // Splits the request line on whitespace. "GET /a.html?x=1 HTTP/1.1" gives the method
            // "GET", the URI "/a.html?x=1" and a third token that is not used.
            StringTokenizer st = new StringTokenizer(line);
            if (!st.hasMoreTokens()) {
                sendError(socket, "400 Bad Request", "BAD REQUEST: Syntax error. Usage: GET /example/file.html");
                return;
            }

            // The method is upper-cased, so "get" reaches the handler as "GET".
            String method = st.nextToken().toUpperCase();

            if (!st.hasMoreTokens()) {
                sendError(socket, "400 Bad Request", "BAD REQUEST: Missing URI. Usage: GET /example/file.html");
                return;
            }

            String uri = st.nextToken();

            // Decode parameters from the URI
            FastMap paramMapFromURI = new FastMap().setKeyComparator(FastComparator.STRING);
            // Everything after the first '?' goes to decodeParms, and only the path before it is
            // URL-decoded here. "/a.html?x=1&y=2" becomes the path "/a.html" and the query text
            // "x=1&y=2".
            int qmi = uri.indexOf('?');
            if (qmi >= 0) {
                HTTPServer.decodeParms(uri.substring(qmi + 1), paramMapFromURI);
                uri = HTTPServer.urlDecode(uri.substring(0, qmi));
            } else {
                uri = HTTPServer.urlDecode(uri);
            }

            // If there's another token, it's protocol version,
            // followed by HTTP headers. Ignore version but parse headers.
            FastTable<HTTPHeader> headerTable = null;
            // Header lines are read only when the request line has a third token. Reading stops at
            // the first blank line or at the end of the buffered header.
            if (st.hasMoreTokens()) {
                headerTable = new FastTable<HTTPHeader>();
                while ((line = reader.readLine()) != null && line.trim().length() > 0) {
                    // Splits at the first colon, so "Host: h:8080" gives the name "Host" and the
                    // value "h:8080". Lines without a colon are skipped, and repeated names are
                    // kept as separate entries in order.
                    int p = line.indexOf(':');
                    if (p >= 0) {
                        HTTPHeader header = new HTTPHeader(line.substring(0, p).trim(), line.substring(p + 1).trim());
                        headerTable.add(header);
                    }
                }
            }

            // The handler always gets a table, empty when the request line had only two tokens.
            if (headerTable == null) {
                headerTable = new FastTable<HTTPHeader>();
            }

            // Closes only the in-memory copy of the header; the socket's stream stays open for the
            // handler to read the body.
            reader.close();

            // Ok, now handle the request
            response = _server.handleRequest(socket, uri, method, headerTable, paramMapFromURI, is);

            // A null response from the server is turned into a 500 reply.
            if (response == null) {
                sendError(socket, "500 Internal Server Error", "SERVER INTERNAL ERROR: null response.");
            } else {
                sendResponse(socket, response);
            }

            // Reached only after the reply was written. Java closes a socket when its input stream
            // is closed.
            is.close();
        } catch (Exception e) {
            // Remembered so the finally block can report the failure to the response's notifier.
            err = e;
            logger.error("Error in HTTP request handling", e);
            if (socket != null) {
                try {
                    // Failures while sending this error reply are swallowed, because the
                    // connection may already be unusable.
                    sendError(socket, "500 Internal Server Error", "SERVER INTERNAL ERROR: Exception: " + e.getMessage());
                } catch (Throwable e1) {
                    // Nothing we can really do
                }
            }
        } finally {
            // The socket is closed on every path out of the try, including the early returns after
            // a 400 reply.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable e) {
                    // Nothing we can really do
                }
            }
            // The notifier is called only when the server produced a response. Any exception in
            // the try, including one from sendResponse, counts as a failure.
            if (response != null) {
                HTTPServerResponse.ResponseStreamingNotifier notifier = response.getResponseStreamingNotifier();
                if (notifier != null) {
                    if (err != null) {
                        try {
                            // An error has occurred, notify listener
                            notifier.failedToStreamResponse(err);
                        } catch (Exception e) {
                            // Nothing we can really do
                        }
                    } else {
                        try {
                            // No Error, notify listener
                            notifier.responseStreamedSuccessfully();
                        } catch (Throwable e) {
                            // Nothing we can really do
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a plain-text error response to the client.
     */
    private void sendError(Socket socket, String status, String msg) throws IOException {
        // Logs a warning by default.
        sendError(socket, status, msg, true);
    }

    /**
     * In this class the warning is suppressed only for an empty request on an SSL socket.
     */
    private void sendError(Socket socket, String status, String msg, boolean logWarningMessage) throws IOException {
        if (logWarningMessage)
            logger.warn("Sending ERROR. Status: " + status + ", msg: " + msg);

        // Goes through sendResponse, so sending the error also closes the socket's output.
        sendResponse(socket, new HTTPServerResponse(status, "text/plain", msg));
    }

    /**
     * Sends given response to the socket.
     */
    private void sendResponse(Socket socket, HTTPServerResponse response) throws IOException {
        // Checked before anything is written or any progress is reported, so a null status sends
        // nothing.
        String status = response._status;
        if (status == null)
            throw new InvalidStateException("sendResponse(): Status can't be null.");

        // Progress goes to 0 before writing, 1 after the status line, 2 after the content type and
        // 4 after the flushed headers. It moves from 5 to 100 while the body is piped, and ends at
        // 100 in the outer finally.
        HTTPServerResponse.ResponseStreamingNotifier notifier = response.getResponseStreamingNotifier();
        boolean hasNotifier = notifier != null;
        try {
            if (hasNotifier)
                notifier.updateProgress(0);

            OutputStream out = socket.getOutputStream();
            InputStream input = null;
            try {
                // The writer uses the platform charset and is flushed before the body is piped
                // straight to out. Without that flush, the buffered header could land after the
                // body bytes.
                BufferedWriter pw = new BufferedWriter(new OutputStreamWriter(out));
                // "404 Not Found" produces "HTTP/1.0 404 Not Found \r\n", with a space before the
                // line end.
                pw.write("HTTP/1.0 ");
                pw.write(status);
                pw.write(" \r\n");
                if (hasNotifier)
                    notifier.updateProgress(1);

                String mime = response._mimeType;
                if (mime != null) {
                    pw.write("Content-Type: " + mime + "\r\n");
                }
                if (hasNotifier)
                    notifier.updateProgress(2);

                // The response writes its own header lines, and the value it returns is passed on
                // as the body length.
                long contentLen = response.writeHeadersTo(pw);

                // End of headers
                pw.write("\r\n");
                pw.flush();
                if (hasNotifier)
                    notifier.updateProgress(4);

                input = response.getInput();
                if (input != null) {
                    ProgressListener pl = null;
                    if (hasNotifier) {
                        // Maps the body's own percentage onto 5 to 100. For example, 50% becomes
                        // 0.95 * 50 + 5 = 52.5, and values at or below 0 report 5.
                        pl = new ProgressAdapter() {

                            @Override
                            public void updateProgress(float percentComplete) {
                                if (percentComplete <= 0)
                                    notifier.updateProgress(5.0f);
                                else if (percentComplete >= 100)
                                    notifier.updateProgress(100.0f);
                                else
                                    notifier.updateProgress((0.95f * percentComplete) + 5.0f);

                            }
                        };
                    }

                    // A negative length means none is known, so Long.MAX_VALUE is passed and
                    // piping runs until the input ends.
                    if (contentLen < 0)
                        contentLen = Long.MAX_VALUE;

                    // Copies the body bytes to the socket in 4096-byte steps, reporting progress
                    // through pl when a notifier exists.
                    ObjectLibrary.pipeStreams(input, out, 4096, false, contentLen, null, pl);
                }

            } catch (SocketException se) {
                // Only log this event in a debug mode
                if (logger.isDebugEnabled()) {
                    // Logged only at debug level, then rethrown so that dispatch logs it as an
                    // error and notifies failure.
                    logger.debug("Error sending HTTP response.", se);
                }
                throw se;
            } finally {
                try {
                    // Closing the socket's output stream also closes the socket, so each reply
                    // ends the connection. Errors from closing are ignored.
                    out.flush();
                    out.close();
                } catch (Exception e) {
                }
                // The response's body stream is closed here, whether or not piping finished.
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
            }
        } finally {
            // Runs even when sending fails, so a listener sees 100 before dispatch calls
            // failedToStreamResponse.
            if (hasNotifier)
                try {
                    notifier.updateProgress(100.0f);
                } catch (Exception e) {
                }
        }
    }
}
