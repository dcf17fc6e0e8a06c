/*
 * Runs HTTP requests through Apache HttpClient on a shared pool of daemon worker threads while the
 * calling thread waits with a timeout. invokeHTTPRequest builds the Apache request, wraps it in an
 * InternalRequestState, queues that on the pool and sleeps on a per-request stopper that the
 * worker signals when it finishes. The worker builds a client, attaches the upload body, executes,
 * turns the headers into an HTTPResponse and copies the body to a stream, file or byte array. The
 * connection managers, the pool, the idle-connection monitor, the cookie store and a JVM shutdown
 * hook are each created lazily once and shared by all requests.
 */
package com.calsatro.common.util.net;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.format.TimeFormatter;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.common.threading.StoppableRunnable;
import com.calsatro.common.threading.threadedqueue.ThreadedQueue;
import com.calsatro.common.util.Stoppable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLDecoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import javolution.util.FastCollection;
import javolution.util.FastComparator;
import javolution.util.FastSet;
import javolution.util.FastTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Static-only holder; the private constructor blocks instances. Pool limits are read only when a
 * cached manager or the thread pool is first built, so setConnectionPoolDefaults and
 * setThreadPoolDefaults change nothing already created. Connection and socket timeouts are read
 * for each new client, and the idle timeout on each monitor pass.
 */
@SuppressWarnings("unchecked")
final class HTTPHandler {

    private static final Log logger = LogFactory.getLog(HTTPHandler.class);

    /**
     * Each lazily built singleton below is volatile so the double-checked locking in its access
     * method publishes a fully constructed object to threads that skip the lock.
     */
    private static volatile InternalThreadPool _internalThreadPool;
    private static volatile ClientConnectionManager _connMgr;
    private static volatile ClientConnectionManager _trustAllConnMgr;
    private static volatile ConnectionMonitor _connMonitor;
    private static volatile ShutdownHook _shutdownHook;
    private static volatile ManagedInMemoryCookieStore _cookieStore;
    public static final int INITIAL_MAX_TOTAL_HTTP_CONNECTIONS_ALLOWED = 200;
    public static final int INITIAL_MAX_HTTP_CONNECTIONS_PER_HOST_ALLOWED = 75;
    public static final int INITIAL_REQUEST_POOL_THREAD_LIMIT = 100;
    public static final int INITIAL_REQUEST_POOL_MAX_THREADS_WAITING = 10;
    /**
     * Thirty minutes: 1000 * 60 * 30 = 1,800,000 ms.
     */
    public static final long INITIAL_TIME_FOR_THREADS_TO_IDLE_BEFORE_EXITING = 1000 * 60 * 30;
    /**
     * Connection, socket and idle timeouts all default to 300000 ms, which is five minutes.
     */
    public static final long INITIAL_CONNECTION_TIMEOUT = 300000;
    public static final long INITIAL_SOCKET_TIMEOUT = 300000;
    public static final long INITIAL_IDLE_CONNECTION_TIMEOUT = 300000;
    /**
     * Single mutable settings object with plain fields, so every read and write goes through the
     * synchronized static methods that lock HTTPHandler.class.
     */
    private static final Defaults _defaults = new Defaults(INITIAL_MAX_TOTAL_HTTP_CONNECTIONS_ALLOWED, INITIAL_MAX_HTTP_CONNECTIONS_PER_HOST_ALLOWED, INITIAL_REQUEST_POOL_THREAD_LIMIT, INITIAL_REQUEST_POOL_MAX_THREADS_WAITING, INITIAL_TIME_FOR_THREADS_TO_IDLE_BEFORE_EXITING, INITIAL_CONNECTION_TIMEOUT, INITIAL_SOCKET_TIMEOUT, INITIAL_IDLE_CONNECTION_TIMEOUT);

    /**
     * Groups the tunable limits; the constructor routes through the same setters the public
     * methods use, so initial values and later updates are stored the same way.
     */
    private static class Defaults {

        private int maxTotalHTTPConnections;
        private int maxHTTPConnectionsPerHost;
        private int requestPoolMaxThreadLimit;
        private int requestPoolMaxThreadsWaiting;
        private long timeForThreadsToIdleBeforeExiting;
        private long idleConnectionTimeoutMillis;
        private long socketTimeoutMillis;
        private long connectionTimeoutMillis;

        /**
         * Parameter order is connection, socket, then idle timeout, which matches the order of the
         * INITIAL_ constants passed where _defaults is declared.
         */
        private Defaults(final int maxTotalConnections, final int maxConnectionsPerHost, final int requestPoolMax, final int requestPoolMaxWaiting, final long timeForThreadsToIdle, final long connectionTimeout, final long socketTimeout, final long idleConnectionTimeout) {
            setConnectionPool(maxTotalConnections, maxConnectionsPerHost);
            setThreadPool(requestPoolMax, requestPoolMaxWaiting, timeForThreadsToIdle);
            setTimeouts(connectionTimeout, socketTimeout, idleConnectionTimeout);
        }

        private void setConnectionPool(final int maxTotalConnections, final int maxConnectionsPerHost) {
            this.maxTotalHTTPConnections = maxTotalConnections;
            this.maxHTTPConnectionsPerHost = maxConnectionsPerHost;
        }

        private void setThreadPool(final int requestPoolMax, final int requestPoolMaxWaiting, final long timeForThreadsToIdle) {
            this.requestPoolMaxThreadLimit = requestPoolMax;
            this.requestPoolMaxThreadsWaiting = requestPoolMaxWaiting;
            this.timeForThreadsToIdleBeforeExiting = timeForThreadsToIdle;
        }

        private void setTimeouts(final long connectionTimeout, final long socketTimeout, final long idleConnectionTimeout) {
            this.connectionTimeoutMillis = connectionTimeout;
            this.socketTimeoutMillis = socketTimeout;
            this.idleConnectionTimeoutMillis = idleConnectionTimeout;
        }
    }

    /**
     * Affects only connection managers not yet built, because buildConnectionManager reads these
     * limits once per manager.
     */
    public static synchronized void setConnectionPoolDefaults(final int maxTotalConnections, final int maxConnectionsPerHost) {
        _defaults.setConnectionPool(maxTotalConnections, maxConnectionsPerHost);
    }

    /**
     * Read by the InternalThreadPool constructor, so this must run before the first request
     * creates the pool to have any effect.
     */
    public static synchronized void setThreadPoolDefaults(final int requestPoolMaxThreadLimit, final int requestPoolMaxThreadsWaiting, final long timeForThreadsToIdleBeforeExitingMillis) {
        _defaults.setThreadPool(requestPoolMaxThreadLimit, requestPoolMaxThreadsWaiting, timeForThreadsToIdleBeforeExitingMillis);
    }

    /**
     * New connection and socket timeouts apply to the next client built by constructClient; the
     * idle timeout is picked up on the monitor's next sweep.
     */
    public static synchronized void setTimeoutDefaults(final long connectionTimeoutMillis, final long socketTimeoutMillis, final long idleConnectionTimeoutMillis) {
        _defaults.setTimeouts(connectionTimeoutMillis, socketTimeoutMillis, idleConnectionTimeoutMillis);
    }

    public static synchronized int getMaxTotalHTTPConnections() {
        return _defaults.maxTotalHTTPConnections;
    }

    public static synchronized int getMaxHTTPConnectionsPerHost() {
        return _defaults.maxHTTPConnectionsPerHost;
    }

    public static synchronized int getRequestPoolMaxThreadLimit() {
        return _defaults.requestPoolMaxThreadLimit;
    }

    public static synchronized int getRequestPoolMaxThreadsWaiting() {
        return _defaults.requestPoolMaxThreadsWaiting;
    }

    public static synchronized long getTimeForThreadsToIdleBeforeExitingMillis() {
        return _defaults.timeForThreadsToIdleBeforeExiting;
    }

    public static synchronized long getIdleConnectionTimeoutMillis() {
        return _defaults.idleConnectionTimeoutMillis;
    }

    public static synchronized long getSocketTimeoutMillis() {
        return _defaults.socketTimeoutMillis;
    }

    public static synchronized long getConnectionTimeoutMillis() {
        return _defaults.connectionTimeoutMillis;
    }

    /**
     * Reads both timeouts under one lock so a concurrent setTimeoutDefaults cannot mix an old and
     * a new value. Index 0 is the socket timeout and index 1 the connection timeout, matching how
     * constructClient applies them; the default 300000 ms passes through the int cast unchanged.
     */
    private static synchronized int[] getSocketTimeouts() {
        return new int[]{(int) _defaults.socketTimeoutMillis, (int) _defaults.connectionTimeoutMillis};
    }

    private HTTPHandler() {
    }

    /**
     * Worker pool that receives request states from invokeHTTPRequest, as well as invoker states,
     * and runs each on one of its daemon threads.
     */
    static class InternalThreadPool extends ThreadedQueue {

        private InternalThreadPool() {
            // The thread limit and waiting-thread limit come from Defaults at construction time
            // only.
            super("HTTPHandler.RequestThreadPool", getRequestPoolMaxThreadLimit(), getRequestPoolMaxThreadsWaiting());
            // Daemon threads, so idle workers do not keep the JVM alive.
            setDaemon(true);
            setWaitTime(getTimeForThreadsToIdleBeforeExitingMillis());
        }

        @Override
        protected final void handleThreadException(final Throwable t) {
            logger.error("Unexpected Error bubbled out of RequestThreadPool.dispatch()", t);
        }

        @Override
        protected void terminate() throws Exception {
            // Counters are read before super.terminate() so the logged stats describe the pool as
            // it stood when shutdown began.
            int numThreadsAtExit = getNumThreadsCreated();
            int numThreadsWaitingAtExit = getNumThreadsWaiting();
            int numThreadsRunningAtExit = getNumThreadsDispatching();
            int peakThreadsOverLifetime = getPeakNumThreadsCreated();
            super.terminate();
            logger.debug("Exiting HTTPHandler.RequestThreadPool. Stats[numThreadsAtExit: " + numThreadsAtExit + ", numThreadsWaitingAtExit: " + numThreadsWaitingAtExit + ", numThreadsRunningAtExit: " + numThreadsRunningAtExit + ", peakThreadsOverLifetime: " + peakThreadsOverLifetime + "]");
        }

        @Override
        protected final void dispatch(final Object obj) {
            // Runs on a pool thread. Only two kinds of queued object are understood; anything else
            // is logged and dropped.
            if (obj instanceof InternalRequestState) {
                ((InternalRequestState) obj).dispatch();
            } else if (obj instanceof HTTPInvoker.InvokerState) {
                ((HTTPInvoker.InvokerState) obj).dispatch();
            } else {
                logger.error("Unexpected object being dispatched. Received obj of type: " + obj.getClass().getName());
            }
        }
    }

    /**
     * Creates the pool once and, before publishing it, hands it to the shutdown hook and registers
     * the hook, so any thread that sees a non-null pool also has a registered hook that will
     * terminate it.
     */
    protected static InternalThreadPool accessStaticInternalThreadPool() {
        if (_internalThreadPool == null) {
            synchronized (HTTPHandler.class) {
                if (_internalThreadPool == null) {
                    final InternalThreadPool threadPool = new InternalThreadPool();
                    final ShutdownHook hook = accessStaticShutdownHook();
                    hook.setRequestThreadPool(threadPool);
                    hook.registerShutdownHook();
                    _internalThreadPool = threadPool;
                }
            }
        }
        return _internalThreadPool;
    }

    /**
     * Background sweeper that, every 30 seconds, closes expired connections and connections idle
     * longer than the configured idle timeout in whichever of the two managers have been set.
     */
    private static class ConnectionMonitor extends StoppableRunnable {

        private volatile ClientConnectionManager _connMgr;
        private volatile ClientConnectionManager _trustAllConnMgr;

        private ConnectionMonitor() {
            super("HTTPHandler.ConnectionMonitor");
            getThread().setDaemon(true);
        }

        /**
         * Each manager setter calls startThread, so the sweep thread is started as soon as the
         * first manager is handed over.
         */
        private void setDefaultConnectionManager(final ClientConnectionManager connMgr) {
            this._connMgr = connMgr;
            startThread();
        }

        private void setTrustAllConnectionManager(final ClientConnectionManager connMgr) {
            this._trustAllConnMgr = connMgr;
            startThread();
        }

        @Override
        public void shutDownAndJoin(final long joinMillis) throws Exception {
            super.shutDownAndJoin(joinMillis);
        }

        @Override
        public final void run() {
            // The first sweep happens 30 seconds after start; the loop ends once the runnable is
            // stopped, as the shutdown hook does.
            fluidSleep(30000);
            while (stillAlive()) {
                // Any exception from a sweep is swallowed so one failure does not end the monitor
                // loop.
                try {
                    // Read on each pass, so a change made through setTimeoutDefaults applies
                    // without a restart.
                    final long idleTimeout = getIdleConnectionTimeoutMillis();
                    if (_connMgr != null) {
                        _connMgr.closeExpiredConnections();
                        _connMgr.closeIdleConnections(idleTimeout, TimeUnit.MILLISECONDS);
                    }
                    if (_trustAllConnMgr != null) {
                        _trustAllConnMgr.closeExpiredConnections();
                        _trustAllConnMgr.closeIdleConnections(idleTimeout, TimeUnit.MILLISECONDS);
                    }
                    fluidSleep(30000);
                } catch (Exception ex) {
                }
            }
            logger.debug("Exiting HTTPHandler.ConnectionMonitor");
        }
    }

    /**
     * Only constructs the monitor; its thread is started by the first manager handed to it.
     */
    private static ConnectionMonitor accessStaticConnMonitor() {
        if (_connMonitor == null) {
            synchronized (HTTPHandler.class) {
                if (_connMonitor == null) {
                    _connMonitor = new ConnectionMonitor();
                }
            }
        }
        return _connMonitor;
    }

    /**
     * JVM shutdown hook that tears down the shared resources. It also tracks the internal stopper
     * of every in-flight request so that callers still waiting can be woken at shutdown.
     */
    private static class ShutdownHook extends SafeThread {

        private volatile InternalThreadPool _internalThreadPool;
        private volatile ClientConnectionManager _connMgr;
        private volatile ClientConnectionManager _trustAllConnMgr;
        private volatile ConnectionMonitor _connMonitor;
        private volatile boolean _registered = false;
        /**
         * Identity-compared set, so two stoppers that are equal by equals() are both tracked, and
         * removal needs the very same instance.
         */
        private FastSet _stoppers;
        /**
         * Set at the start of safeRun; invokeHTTPRequest checks it to report a missing response as
         * a shutdown abort.
         */
        private AtomicBoolean _hasFired = new AtomicBoolean(false);

        private ShutdownHook() {
            super("HTTPHandler.ShutdownHook");
            setDaemon(true);
            _stoppers = new FastSet(64).setValueComparator(FastComparator.IDENTITY);
        }

        /**
         * Double-checked so the hook is added to the runtime once, even though both pool creation
         * and manager creation call this.
         */
        private void registerShutdownHook() {
            if (!_registered) {
                synchronized (this) {
                    if (!_registered) {
                        Runtime.getRuntime().addShutdownHook(this);
                        _registered = true;
                    }
                }
            }
        }

        private void setRequestThreadPool(final InternalThreadPool threadPool) {
            this._internalThreadPool = threadPool;
        }

        /**
         * Keeps the first monitor offered; later calls change nothing.
         */
        private void setConnectionMonitor(final ConnectionMonitor connMonitor) {
            if (_connMonitor == null) {
                synchronized (this) {
                    if (_connMonitor == null) {
                        this._connMonitor = connMonitor;
                    }
                }
            }
        }

        private void setDefaultConnectionManager(final ClientConnectionManager connMgr) {
            this._connMgr = connMgr;
        }

        private void setTrustAllConnectionManager(final ClientConnectionManager connMgr) {
            this._trustAllConnMgr = connMgr;
        }

        private synchronized void registerStopper(final Stoppable stopper) {
            _stoppers.add(stopper);
        }

        private synchronized void unregisterStopper(final Stoppable stopper) {
            _stoppers.remove(stopper);
        }

        /**
         * Copies the set under the lock so safeRun can signal stoppers without holding it. The
         * walk starts at the head record and stops at the tail record, taking the value of each
         * record between them.
         */
        private synchronized Stoppable[] getAllRegisteredStoppers() {
            int num = _stoppers.size();
            final Stoppable[] stoppers = new Stoppable[num];
            int i = 0;
            FastCollection.Record r = _stoppers.head();
            final FastCollection.Record end = _stoppers.tail();
            while ((r = r.getNext()) != end) {
                stoppers[i++] = (Stoppable) _stoppers.valueOf(r);
            }
            return stoppers;
        }

        private boolean hasFired() {
            return _hasFired.get();
        }

        @Override
        public final void safeRun() {
            // Marked first so callers woken below can tell that their abort came from shutdown.
            _hasFired.set(true);
            final Stoppable[] stoppers = getAllRegisteredStoppers();
            final int n = stoppers.length;
            // Wakes each caller sleeping on its request's internal stopper in invokeHTTPRequest.
            for (int i = 0; i < n; i++) {
                stoppers[i].signalDeath();
            }
            // Order is pool, then monitor (joined for up to 3000 ms), then the two connection
            // managers; a failure at any step is ignored so the later steps still run.
            if (_internalThreadPool != null) {
                logger.debug("Shutting down HTTPHandler.RequestThreadPool...");
                try {
                    _internalThreadPool.terminate();
                } catch (Exception e) {
                }
            }
            if (_connMonitor != null) {
                try {
                    _connMonitor.shutDownAndJoin(3000);
                } catch (Exception e) {
                }
            }
            if (_connMgr != null) {
                logger.debug("Shutting down HTTPHandler.defaultConnectionManager...");
                try {
                    _connMgr.shutdown();
                } catch (Exception e) {
                }
            } 
            if (_trustAllConnMgr != null) {
                logger.debug("Shutting down HTTPHandler.trustAllConnectionManager...");
                try {
                    _trustAllConnMgr.shutdown();
                } catch (Exception e) {
                }
            } 
            logger.debug("Exiting HTTPHandler.ShutdownHook");
        }
    }

    /**
     * Built without registering; registration happens when the pool or a connection manager is
     * first created.
     */
    private static ShutdownHook accessStaticShutdownHook() {
        if (_shutdownHook == null) {
            synchronized (HTTPHandler.class) {
                if (_shutdownHook == null) {
                    _shutdownHook = new ShutdownHook();
                }
            }
        }
        return _shutdownHook;
    }

    /**
     * Trust manager whose check methods never throw, so every client and server certificate chain
     * is accepted; it returns null for the accepted issuers.
     */
    private static class TrustAllTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Builds a pooled thread-safe manager capped by the current Defaults. With trustAll, HTTPS on
     * port 443 uses a TLS context built on TrustAllTrustManager plus a hostname verifier that
     * allows any name, and HTTP on port 80 uses the plain socket factory; otherwise the manager's
     * default scheme registry is used.
     */
    private static ClientConnectionManager buildConnectionManager(final boolean trustAll) throws Exception {
        ThreadSafeClientConnManager connMgr = null;
        if (!trustAll) {
            connMgr = new ThreadSafeClientConnManager();
        } else {
            final X509TrustManager trustMgr = new TrustAllTrustManager();
            final SSLContext sslCtx = SSLContext.getInstance("TLS");
            sslCtx.init(null, new TrustManager[]{trustMgr}, null);
            final SSLSocketFactory ssf = new SSLSocketFactory(sslCtx, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            final SchemeRegistry schemeReg = new SchemeRegistry();
            schemeReg.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            schemeReg.register(new Scheme("https", 443, ssf));
            connMgr = new ThreadSafeClientConnManager(schemeReg);
        }
        connMgr.setMaxTotal(getMaxTotalHTTPConnections());
        connMgr.setDefaultMaxPerRoute(getMaxHTTPConnectionsPerHost());
        return connMgr;
    }

    /**
     * Builds the manager once, then wires it into the monitor, which starts the sweep thread, and
     * into the shutdown hook, registers the hook, and only then publishes it to the field.
     */
    private static ClientConnectionManager accessStaticConnMgr() throws Exception {
        if (_connMgr == null) {
            synchronized (HTTPHandler.class) {
                if (_connMgr == null) {
                    final ClientConnectionManager connMgr = buildConnectionManager(false);
                    final ConnectionMonitor connMonitor = accessStaticConnMonitor();
                    connMonitor.setDefaultConnectionManager(connMgr);
                    final ShutdownHook hook = accessStaticShutdownHook();
                    hook.setConnectionMonitor(connMonitor);
                    hook.setDefaultConnectionManager(connMgr);
                    hook.registerShutdownHook();
                    _connMgr = connMgr;
                }
            }
        }
        return _connMgr;
    }

    /**
     * Same wiring as accessStaticConnMgr but for the trust-all manager; the monitor and hook keep
     * separate slots for it, so both managers can exist and are swept and shut down independently.
     */
    private static ClientConnectionManager accessStaticTrustAllConnMgr() throws Exception {
        if (_trustAllConnMgr == null) {
            synchronized (HTTPHandler.class) {
                if (_trustAllConnMgr == null) {
                    final ClientConnectionManager trustAllConnMgr = buildConnectionManager(true);
                    final ConnectionMonitor connMonitor = accessStaticConnMonitor();
                    connMonitor.setTrustAllConnectionManager(trustAllConnMgr);
                    final ShutdownHook hook = accessStaticShutdownHook();
                    hook.setConnectionMonitor(connMonitor);
                    hook.setTrustAllConnectionManager(trustAllConnMgr);
                    hook.registerShutdownHook();
                    _trustAllConnMgr = trustAllConnMgr;
                }
            }
        }
        return _trustAllConnMgr;
    }

    /**
     * Cookie store shared by every request that enables the in-memory persistent cookie handler.
     * Cookies live in a TreeSet ordered by CookieIdentityComparator, so two cookies with the same
     * name, domain and path count as one entry.
     */
    private static class ManagedInMemoryCookieStore implements CookieStore, Serializable {

        private final TreeSet<Cookie> _cookies = new TreeSet(new CookieIdentityComparator());

        public ManagedInMemoryCookieStore() {
            super();
        }

        /**
         * Removing first lets a new cookie replace a stored one with the same identity. An
         * already-expired cookie removes the stored one and is not added, so a server can delete a
         * cookie by sending it expired. Null is ignored.
         */
        @Override
        public synchronized void addCookie(final Cookie cookie) {
            if (cookie != null) {
                _cookies.remove(cookie);
                if (!cookie.isExpired(new Date())) {
                    _cookies.add(cookie);
                }
            }
        }

        @Override
        public synchronized List<Cookie> getCookies() {
            // Returns a copy, so callers can iterate while other threads keep adding cookies.
            return new ArrayList(_cookies);
        }

        /**
         * Removes cookies expired as of the given date and returns whether any were removed; a
         * null date removes nothing and returns false.
         */
        public synchronized boolean clearExpired(final Date asOf) {
            if (asOf == null) {
                return false;
            }
            boolean removed = false;
            final Iterator<Cookie> it = _cookies.iterator();
            while (it.hasNext()) {
                if (it.next().isExpired(asOf)) {
                    it.remove();
                    removed = true;
                }
            }
            return removed;
        }

        @Override
        public synchronized void clear() {
            _cookies.clear();
        }

        /**
         * Same effect as clear(), but reports whether the store held any cookies.
         */
        public synchronized boolean clearAll() {
            boolean hadSome = !_cookies.isEmpty();
            _cookies.clear();
            return hadSome;
        }

        /**
         * Delegates with the URI's host; a URI without a host yields false.
         */
        public boolean clearAllCookiesForHost(final URI uri) {
            return clearAllCookiesForHost(uri.getHost());
        }

        /**
         * Removes a cookie when the host equals its domain or ends with the domain prefixed by a
         * dot. Example: host api.example.com with domain example.com gives suffix .example.com,
         * which matches; host myexample.com does not, since it lacks the dot before example.com.
         */
        public synchronized boolean clearAllCookiesForHost(final String host) {
            if (host == null) {
                return false;
            }
            boolean removed = false;
            final Iterator<Cookie> it = _cookies.iterator();
            while (it.hasNext()) {
                final Cookie cookie = it.next();
                final String domain = cookie.getDomain();
                if (domain != null && (host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain))) {
                    it.remove();
                    removed = true;
                }
            }
            return removed;
        }

        @Override
        public synchronized String toString() {
            return _cookies.toString();
        }
    }

    /**
     * Created on first use, which may be through one of the public clear methods below.
     */
    private static ManagedInMemoryCookieStore accessStaticCookieStore() {
        if (_cookieStore == null) {
            synchronized (HTTPHandler.class) {
                if (_cookieStore == null) {
                    _cookieStore = new ManagedInMemoryCookieStore();
                }
            }
        }
        return _cookieStore;
    }

    public static boolean clearAllCookiesFromALLPriorRequests() {
        return accessStaticCookieStore().clearAll();
    }

    public static boolean clearExpiredCookiesFromALLPriorRequests(final Date asOf) {
        return accessStaticCookieStore().clearExpired(asOf);
    }

    public static boolean clearAllCookiesForHost(final String host) {
        return accessStaticCookieStore().clearAllCookiesForHost(host);
    }

    public static boolean clearAllCookiesForHost(final URI uri) {
        return accessStaticCookieStore().clearAllCookiesForHost(uri);
    }

    /**
     * Lets other classes wait on and read a request's outcome; the notifier object is the monitor
     * that is notified when isRequestComplete becomes true.
     */
    protected static abstract class RequestState {

        protected abstract Object getRequestCompleteSignalNotifier();

        protected abstract boolean isRequestComplete();

        protected abstract boolean isFullyCompleted();

        protected abstract HTTPResponse getHTTPResponse();
    }

    /**
     * Per-request state shared between the calling thread and the pool worker. Fields the worker
     * writes for the caller are atomics, so the caller reads them after waking without more
     * locking.
     */
    private static class InternalRequestState extends RequestState {

        private AtomicReference<HTTPResponse> _response;
        private AtomicReference<Throwable> _throwable;
        /**
         * Becomes true once the response headers have been turned into an HTTPResponse, or at the
         * end of dispatch if that never happened; it doubles as the wait/notify monitor.
         */
        private AtomicBoolean _requestComplete;
        /**
         * Becomes true only when dispatch has returned; invokeHTTPRequest aborts the Apache
         * request while this is still false.
         */
        private AtomicBoolean _fullyCompleted;
        private Stoppable _internalStopper;
        private HTTPRequest _request;
        private HttpUriRequest _apacheRequest;
        /**
         * Filled by the header-capture interceptor on the worker thread while execute runs, then
         * read by handleResponsHeader on the same thread.
         */
        private FastTable<HTTPHeader> _headersSentWithRequest;
        private boolean _isHTTPS;

        private InternalRequestState(final HTTPRequest request, final HttpUriRequest apacheRequest, final boolean isHTTPS, final Stoppable internalStopper) {
            this._request = request;
            this._apacheRequest = apacheRequest;
            this._isHTTPS = isHTTPS;
            this._internalStopper = internalStopper;
            this._response = new AtomicReference();
            this._throwable = new AtomicReference();
            this._requestComplete = new AtomicBoolean(false);
            this._fullyCompleted = new AtomicBoolean(false);
        }

        @Override
        protected final Object getRequestCompleteSignalNotifier() {
            return _requestComplete;
        }

        @Override
        protected final boolean isRequestComplete() {
            return _requestComplete.get();
        }

        @Override
        protected final boolean isFullyCompleted() {
            return _fullyCompleted.get();
        }

        private Throwable getError() {
            return _throwable.get();
        }

        @Override
        protected HTTPResponse getHTTPResponse() {
            return this._response.get();
        }

        /**
         * Worker entry point; any throwable is stored for the caller instead of thrown. The
         * finally block sets _fullyCompleted before signalling the stopper, so a caller woken by
         * that signal sees the request as done and does not abort it, and it notifies
         * request-complete waiters if dispatchHTTPRequest did not, so they are woken even on
         * failure.
         */
        private final void dispatch() {
            boolean signalledReqComplete = false;
            try {
                signalledReqComplete = dispatchHTTPRequest();
            } catch (Throwable t) {
                _throwable.set(t);
            } finally {
                _fullyCompleted.set(true);
                _internalStopper.signalDeath();
                if (!signalledReqComplete) {
                    synchronized (_requestComplete) {
                        _requestComplete.set(true);
                        _requestComplete.notifyAll();
                    }
                }
            }
        }

        private void setHeadersSentWithRequest(FastTable<HTTPHeader> headers) {
            this._headersSentWithRequest = headers;
        }

        /**
         * Copies the headers actually sent, including any added by the client's own interceptors,
         * so the response can report them; a null name becomes an empty string.
         */
        private class CaptureAllRequestHeaderInterceptor implements HttpRequestInterceptor {

            public final void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                final Header[] headers = request.getAllHeaders();
                final int num = headers.length;
                final FastTable<HTTPHeader> heads = new FastTable(num);
                for (int i = 0; i < num; i++) {
                    final String name = headers[i].getName();
                    final String value = headers[i].getValue();
                    heads.add(new HTTPHeader(name == null ? "" : name, value));
                }
                setHeadersSentWithRequest(heads);
            }
        }

        /**
         * Builds a new DefaultHttpClient per request over a shared pooled manager. HTTPS with the
         * request's trust manager disabled goes through the trust-all manager and logs a warning;
         * everything else uses the default manager.
         */
        private HttpClient constructClient() throws Exception {
            ClientConnectionManager connMgr = null;
            if (_isHTTPS && !_request.isSSLTrustManagerEnabled()) {
                connMgr = accessStaticTrustAllConnMgr();
                logger.info("**WARNING: Invoking secure HTTPS URL with Trust Management disabled for " + _request.toString());
            } else {
                connMgr = accessStaticConnMgr();
            }
            DefaultHttpClient httpClient = new DefaultHttpClient(connMgr);
            // Only opted-in requests share the static store; the rest keep the client's own store,
            // which is dropped with the client.
            if (_request.isInMemoryPersistentCookieHandlerEnabled()) {
                httpClient.setCookieStore(accessStaticCookieStore());
            }
            HttpParams params = httpClient.getParams();
            // Disables Expect: 100-continue, so a body is sent without waiting for an interim
            // reply, and turns on TCP_NODELAY.
            params.setParameter("http.protocol.expect-continue", Boolean.FALSE);
            params.setParameter("http.tcp.nodelay", Boolean.TRUE);
            final int[] socketTimeouts = getSocketTimeouts();
            params.setParameter("http.socket.timeout", new Integer(socketTimeouts[0]));
            params.setParameter("http.connection.timeout", new Integer(socketTimeouts[1]));
            // Routes through the JVM-wide default ProxySelector, so system proxy settings apply to
            // every request.
            final ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(connMgr.getSchemeRegistry(), ProxySelector.getDefault());
            httpClient.setRoutePlanner(routePlanner);
            // Asks the default Authenticator for credentials with no host, port or scheme details;
            // if it returns any, they are offered for any host and any port.
            final PasswordAuthentication auth = Authenticator.requestPasswordAuthentication(null, null, -1, null, null, null);
            if (auth != null) {
                final CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, -1), new UsernamePasswordCredentials(auth.getUserName(), new String(auth.getPassword())));
                httpClient.setCredentialsProvider(credsProvider);
            }
            // Inserted at the current interceptor count, that is last, so it sees every header the
            // earlier interceptors added.
            httpClient.addRequestInterceptor(new CaptureAllRequestHeaderInterceptor(), httpClient.getRequestInterceptorCount());

            return httpClient;
        }

        /**
         * Uses addHeader, so repeated names from the caller are sent as separate headers rather
         * than replacing each other.
         */
        private void addRequestHeaders() {
            final FastTable<HTTPHeader> headers = _request.getHeaders();
            if (headers != null) {
                final int n = headers.size();
                for (int i = 0; i < n; i++) {
                    final HTTPHeader header = headers.get(i);
                    _apacheRequest.addHeader(header.getName(), header.getValue());
                }
            }
        }

        /**
         * Entity that writes its body straight to the connection through a DirectHTTPUploader. It
         * reports itself non-repeatable and streaming, and getContent throws, so the body is only
         * reachable through writeTo.
         */
        private static class DirectUploadEntity extends AbstractHttpEntity {

            private DirectHTTPUploader _directUp;

            public DirectUploadEntity(final DirectHTTPUploader directUp) {
                this._directUp = directUp;
            }

            @Override
            public boolean isRepeatable() {
                return false;
            }

            @Override
            public boolean isStreaming() {
                return true;
            }

            @Override
            public long getContentLength() {
                return _directUp.getContentLength();
            }

            @Override
            public InputStream getContent() throws IOException {
                throw new UnsupportedOperationException();
            }

            @Override
            public void writeTo(final OutputStream outstream) throws IOException {
                _directUp.writeTo(outstream);
            }
        }

        /**
         * Writes the object with Java serialization; the content length passed in is the
         * serialized size measured beforehand while hashing.
         */
        private static class JavaSerializerUploader extends DirectHTTPUploader<Serializable> {

            private JavaSerializerUploader(final Serializable serToUpload, final int contentLength) {
                super(serToUpload, contentLength);
            }

            @Override
            public final void writeTo(final OutputStream outstream) throws IOException {
                final ObjectOutputStream oos = new ObjectOutputStream(outstream);
                oos.writeObject(getObjectToUpload());
            }
        }

        /**
         * File body copied through ObjectLibrary.pipeStreams with this request's internal stopper
         * and progress listener instead of FileEntity's own copy loop; the file stream is closed
         * even when the copy fails.
         */
        private class FileUploaderWithProgress extends FileEntity {

            private ProgressListener _listener;

            public FileUploaderWithProgress(final File file, final String contentType, final ProgressListener listener) {
                super(file, contentType);
                this._listener = listener;
            }

            public void writeTo(final OutputStream outstream) throws IOException {
                if (outstream == null) {
                    throw new IllegalArgumentException("Output stream may not be null");
                }
                final InputStream instream = new FileInputStream(this.file);
                try {
                    ObjectLibrary.pipeStreams(instream, outstream, 2048, false, this.file.length(), _internalStopper, _listener);
                    outstream.flush();
                } finally {
                    instream.close();
                }
            }
        }

        /**
         * Byte-array body copied through ObjectLibrary.pipeStreams with the internal stopper and
         * progress listener, using the array length as the expected count.
         */
        private class ByteArrayUploaderWithProgress extends ByteArrayEntity {

            private ProgressListener _listener;

            public ByteArrayUploaderWithProgress(final byte[] b, final ProgressListener listener) {
                super(b);
                this._listener = listener;
            }

            public void writeTo(final OutputStream outstream) throws IOException {
                if (outstream == null) {
                    throw new IllegalArgumentException("Output stream may not be null");
                }
                final InputStream instream = new ByteArrayInputStream(this.content);
                try {
                    ObjectLibrary.pipeStreams(instream, outstream, 2048, false, this.content.length, _internalStopper, _listener);
                    outstream.flush();
                } finally {
                    instream.close();
                }
            }
        }

        /**
         * Takes the body from the first source the request provides, in this order: direct
         * uploader, input stream, file, serializable object, byte array. The file, object and
         * byte-array branches add an md5 header over the payload and call
         * setCloseInputStreamWhenDone(false); the direct and stream branches add no hash. Called
         * only when hasUploadPayload is true.
         */
        private void handleRequestPayload() throws IOException {
            final HttpEntityEnclosingRequest uploadableApacheRequest = (HttpEntityEnclosingRequest) _apacheRequest;
            final String contentType = _request.getContentType();
            final boolean applyContentType = contentType != null && contentType.length() > 0;
            DirectHTTPUploader directUp = null;
            if ((directUp = _request.getDirectUploader()) != null) {
                final DirectUploadEntity entity = new DirectUploadEntity(directUp);
                final String directContentType = directUp.getContentType();
                if (directContentType != null && directContentType.length() > 0) {
                    entity.setContentType(directContentType);
                }
                uploadableApacheRequest.setEntity(entity);
            } else {
                InputStream stream = null;
                if ((stream = _request.getStreamToUpload()) != null) {
                    final InputStreamEntity entity = new InputStreamEntity(stream, _request.getNumBytesToUpload());
                    if (applyContentType) {
                        entity.setContentType(contentType);
                    }
                    uploadableApacheRequest.setEntity(entity);
                } else {
                    File file = null;
                    if ((file = _request.getFileToUpload()) != null) {
                        final String md5 = FileLibrary.md5File(file);
                        uploadableApacheRequest.setHeader("md5", md5);
                        // Files fall back to application/octet-stream when no content type is set;
                        // the other branches leave it unset.
                        final String fileContentType = applyContentType ? contentType : "application/octet-stream";
                        final ProgressListener listener = _request.getProgressListener();
                        final FileEntity entity = new FileUploaderWithProgress(file, fileContentType, listener);
                        uploadableApacheRequest.setEntity(entity);
                        _request.setCloseInputStreamWhenDone(false);
                    } else {
                        Serializable ser = null;
                        if ((ser = _request.getObjectToUpload()) != null) {
                            // One-element array used as an out-parameter so md5Object can hand
                            // back the serialized byte count along with the hash.
                            final long[] serializedByteSize = new long[1];
                            final String md5 = ObjectLibrary.md5Object(ser, serializedByteSize);
                            uploadableApacheRequest.setHeader("md5", md5);
                            final JavaSerializerUploader serUploader = new JavaSerializerUploader(ser, (int) serializedByteSize[0]);
                            final DirectUploadEntity entity = new DirectUploadEntity(serUploader);
                            if (applyContentType) {
                                entity.setContentType(contentType);
                            }
                            uploadableApacheRequest.setEntity(entity);
                            _request.setCloseInputStreamWhenDone(false);
                        } else {
                            final byte[] data = _request.getDataToUpload();
                            final String md5 = ObjectLibrary.md5Data(data);
                            uploadableApacheRequest.setHeader("md5", md5);
                            final ProgressListener listener = _request.getProgressListener();
                            final ByteArrayEntity entity = new ByteArrayUploaderWithProgress(data, listener);
                            if (applyContentType) {
                                entity.setContentType(contentType);
                            }
                            uploadableApacheRequest.setEntity(entity);
                            _request.setCloseInputStreamWhenDone(false);
                        }
                    }
                }
            }
        }

        /**
         * Copies every response header, turning a null name into an empty string. A header
         * matching HTTPResponse.HTTP_ERROR_KEY, ignoring case, has its value URL-decoded as UTF-8
         * into error[0]; for example a%20b becomes a b. A value that fails to decode leaves
         * error[0] as it was, and with several such headers the last decodable one wins.
         */
        private FastTable<HTTPHeader> convertHeaders(final HttpResponse apacheResponse, final String[] error) {
            final org.apache.http.Header[] headers = apacheResponse.getAllHeaders();
            final int num = headers.length;
            final FastTable<HTTPHeader> heads = new FastTable(num);
            for (int i = 0; i < num; i++) {
                String name = headers[i].getName();
                final String value = headers[i].getValue();
                if (name == null) {
                    name = "";
                } else if (name.equalsIgnoreCase(HTTPResponse.HTTP_ERROR_KEY)) {
                    try {
                        error[0] = URLDecoder.decode(value, "UTF-8");
                    } catch (Exception e) {
                    }
                }
                heads.add(new HTTPHeader(name, value));
            }
            return heads;
        }

        /**
         * Stores the HTTPResponse before checking for a server error, so both the thrown exception
         * and a caller reading the state can see the status and headers. When an error header was
         * found, its decoded text becomes the raw body, encoded with the platform default charset,
         * and a CommunicationException carrying the response is thrown.
         */
        private void handleResponsHeader(final HttpResponse apacheResponse) throws CommunicationException {
            final String[] serverError = new String[1];
            final StatusLine status = apacheResponse.getStatusLine();
            final FastTable<HTTPHeader> responseHeaders = convertHeaders(apacheResponse, serverError);
            final HTTPResponse res = new HTTPResponse(status.getStatusCode(), status.getReasonPhrase(), _headersSentWithRequest, responseHeaders);
            _response.set(res);
            if (serverError[0] != null) {
                res.setRawDataResponse(serverError[0].getBytes());
                final CommunicationException ce = new CommunicationException("HTTP request returned a Server side error for URL: " + _request.getURL(), new Exception("Server side error: " + serverError[0]));
                ce.setResponse(res);
                throw ce;
            }
        }

        /**
         * Sends the body to the request's output stream, else to a file, else into a byte array
         * set on the stored response; a response with no entity leaves everything untouched. A
         * reported length of zero or less, such as -1 for unknown, becomes Long.MAX_VALUE as the
         * expected count, and the output-stream branch always uses Long.MAX_VALUE. Only the file
         * branch, which opens its own FileOutputStream, passes true as the fourth pipe argument.
         */
        private void handleResponsePayload(final HttpResponse apacheResponse) throws IOException, CommunicationException {
            final HttpEntity entity = apacheResponse.getEntity();
            if (entity == null) {
                return;
            }
            OutputStream stream = null;
            if ((stream = _request.getStreamToWriteTo()) != null) {
                final ProgressListener listener = _request.getProgressListener();
                ObjectLibrary.pipeStreams(entity.getContent(), stream, 2048, false, Long.MAX_VALUE, _internalStopper, listener);
            } else {
                File file = null;
                if ((file = _request.getFileToWrite()) != null) {
                    long contentLength = entity.getContentLength();
                    if (contentLength <= 0) {
                        contentLength = Long.MAX_VALUE;
                    }
                    final ProgressListener listener = _request.getProgressListener();
                    stream = new FileOutputStream(file);
                    ObjectLibrary.pipeStreams(entity.getContent(), stream, 2048, true, contentLength, _internalStopper, listener);
                } else {
                    long contentLength = entity.getContentLength();
                    if (contentLength <= 0) {
                        contentLength = Long.MAX_VALUE;
                    }
                    final ProgressListener listener = _request.getProgressListener();
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
                    ObjectLibrary.pipeStreams(entity.getContent(), baos, 2048, false, contentLength, _internalStopper, listener);
                    _response.get().setRawDataResponse(baos.toByteArray());
                }
            }
        }

        /**
         * Runs on the worker: build the client, add headers and body, execute, parse headers,
         * signal request-complete, then copy the body. Cancellation and timeout are checked after
         * building the client, after preparing the body and after execute returns. Returns whether
         * request-complete was signalled, so dispatch does not signal it a second time.
         */
        private boolean dispatchHTTPRequest() throws CommunicationException, IOException {
            final boolean debug = logger.isDebugEnabled();
            String requestDetails = (debug) ? _request.toString() : null;
            boolean signalledReqComplete = false;
            try {
                if (debug) {
                    logger.debug("Constructing HTTPClient for " + requestDetails);
                }
                final HttpClient httpClient = constructClient();
                _request.checkCanceledOrTimedOut();
                addRequestHeaders();
                if (_request.hasUploadPayload()) {
                    handleRequestPayload();
                }
                _request.checkCanceledOrTimedOut();
                if (debug) {
                    logger.debug("Executing " + requestDetails);
                }
                HttpResponse apacheResponse = null;
                try {
                    apacheResponse = httpClient.execute(_apacheRequest);
                    _request.checkCanceledOrTimedOut();
                    handleResponsHeader(apacheResponse);
                    // Signalled after the headers but before the body is copied, so a waiter on
                    // the notifier can act on status and headers while the body is still
                    // streaming.
                    synchronized (_requestComplete) {
                        _requestComplete.set(true);
                        _requestComplete.notifyAll();
                        signalledReqComplete = true;
                    }
                    if (debug) {
                        logger.debug("Processing response from " + requestDetails);
                    }
                    handleResponsePayload(apacheResponse);
                } finally {
                    if (apacheResponse != null) {
                        try {
                            // Consuming the entity reads out and closes its content, which lets
                            // the pooled connection be reused even when payload handling failed.
                            EntityUtils.consume(apacheResponse.getEntity());
                        } catch (Exception e) {
                        }
                    }
                }
                if (debug) {
                    logger.debug("Response successfully processed for " + requestDetails);
                }
                return signalledReqComplete;
            } catch (Stoppable.DeathSignaledException Sde) {
                throw Sde;
            } catch (CommunicationException ce) {
                throw ce;
            } catch (Exception ex) {
                if (requestDetails == null) {
                    requestDetails = _request.toString();
                }
                final String errMsg = "Error invoking HTTP Request: " + requestDetails;
                final CommunicationException ce = new CommunicationException(errMsg, ex);
                final HTTPResponse res = _response.get();
                if (res != null) {
                    ce.setResponse(res);
                }
                throw ce;
            } finally {
                // Streams are closed here only when the request's flags ask for it; a close
                // failure is printed and does not replace the outcome.
                InputStream inStream = _request.getStreamToUpload();
                if (inStream != null && _request.closeInputStreamWhenDone()) {
                    try {
                        inStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                OutputStream outStream = _request.getStreamToWriteTo();
                if (outStream != null && _request.closeOutputStreamWhenDone()) {
                    try {
                        outStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Caller side of a request: builds the Apache request, queues an InternalRequestState and
     * sleeps on a per-request internal stopper for the time left before the request's timeout. The
     * worker signals that stopper when dispatch ends, the request's own stopper cascades to it,
     * and the shutdown hook signals it at shutdown. Outcomes are then checked in order: timeout,
     * caller stop, worker error, missing response.
     */
    protected static HTTPResponse invokeHTTPRequest(final HTTPRequest request) throws CommunicationException, Stoppable.DeathSignaledException {
        ShutdownHook shutdownHook = null;
        InternalRequestState requestState = null;
        HttpUriRequest apacheRequest = null;
        Stoppable internalStopper = null;
        Stoppable requestStopper = null;
        try {
            // Fixes the timeout deadline before any setup, so setup time counts against the
            // request's timeout.
            request.markTimeoutEnd();
            final InternalThreadPool requestThreadPool = accessStaticInternalThreadPool();
            shutdownHook = accessStaticShutdownHook();
            boolean[] isHTTPS = new boolean[1];
            // The one-element array returns whether the URL is HTTPS along with the built request.
            apacheRequest = request.buildHttpRequest(isHTTPS);
            request.checkCanceledOrTimedOut();
            requestStopper = request.getStopper();
            internalStopper = new Stoppable();
            // Cascading lets a stop on the caller's stopper also stop this request's internal
            // stopper; registering with the hook lets shutdown do the same.
            requestStopper.addCascadedSingnaler(internalStopper);
            shutdownHook.registerStopper(internalStopper);
            requestState = new InternalRequestState(request, apacheRequest, isHTTPS[0], internalStopper);
            // Publishes the state on the request, so code holding the request can wait for
            // request-complete.
            request.setState(requestState);
            requestThreadPool.addForDispatching(requestState);
            long timeRemaining = request.timeRemaingBeforeTimeout();
            // A true result is treated as the whole remaining time passing before the worker
            // finished.
            boolean timedOut = internalStopper.fluidSleep(timeRemaining);
            if (timedOut) {
                throw new CommunicationException("Timed-out (after " + TimeFormatter.parse(request.getTimeoutMillis()) + ") on reading from " + request.toString());
            }
            // A false result may come from the worker finishing or from a stop; this check singles
            // out a stop on the caller's own stopper and raises DeathSignaledException.
            if (!requestStopper.stillAlive()) {
                throw new Stoppable.DeathSignaledException();
            }
            final Throwable t = requestState.getError();
            if (t != null) {
                throw new CommunicationException("Error invoking " + request.toString(), t);
            }
            final HTTPResponse httpResponse = requestState.getHTTPResponse();
            if (httpResponse == null) {
                // With no response and no stored error, a fired shutdown hook together with a dead
                // internal stopper means shutdown cut the request short; otherwise the server
                // produced nothing usable.
                if (shutdownHook.hasFired() && !internalStopper.stillAlive()) {
                    throw new CommunicationException("Shutting down. Aborting request: " + request.toString());
                } else {
                    throw new CommunicationException("HTTPResponse from Server was null for request: " + request.toString());
                }
            }
            return httpResponse;
        } catch (Stoppable.DeathSignaledException Sde) {
            throw Sde;
        } catch (CommunicationException ce) {
            throw ce;
        } catch (Throwable t) {
            // Errors propagate unchanged; other throwables become a CommunicationException, with
            // any response already parsed attached.
            if (t instanceof Error) {
                throw (Error) t;
            }
            final String errMsg = "Error invoking HTTP Request: " + request.toString();
            final CommunicationException ce = new CommunicationException(errMsg, t);
            if (requestState != null) {
                final HTTPResponse httpResponse = requestState.getHTTPResponse();
                if (httpResponse != null) {
                    ce.setResponse(httpResponse);
                }
            }
            throw ce;
        } finally {
            // Cleanup always unregisters the stopper from the hook and detaches it from the
            // caller's stopper, so neither keeps finished requests around. If the worker has not
            // finished, as after a timeout or stop, the internal stopper is signalled and the
            // Apache request aborted to end the in-flight call.
            boolean hasInternalStopper = internalStopper != null;
            if (hasInternalStopper && shutdownHook != null) {
                shutdownHook.unregisterStopper(internalStopper);
            }
            if (requestState != null && !requestState.isFullyCompleted()) {
                if (hasInternalStopper) {
                    internalStopper.signalDeath();
                }
                if (apacheRequest != null) {
                    try {
                        apacheRequest.abort();
                    } catch (Exception abortError) {
                    }
                }
            }
            if (hasInternalStopper && requestStopper != null) {
                requestStopper.removeCascadedSignaler(internalStopper);
            }
        }
    }
}
