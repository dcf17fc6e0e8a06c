package com.calsatro.common.launcher;

import com.calsatro.common.threading.StoppableRunnable;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
 * By default, the LogHandler will look for the following file names: - log4j.properties - res/conf/log4j.properties
 * 
 * The handler monitors for the log file to change, and the modification date changes. When the file changes, the logger automatically refreshes.
 * 
 * The log conf file can be configured at runtime. In order to do this, the Java process should be configured with a system property: -Dcom.calsatro.logFile=<FILENAME> where <FILENAME>
 * is the absolute path to the log file to use. If the specified file doesn't exist in order, the above two default file names will then be attempted.
 * 
 * If it should be desired to pull a Properties file from a JAR instead of using the file-system,
 * the system property "com.calsatro.logResource=" may be defined.
 * 
 * If a log file cannot be obtained, the LogHandler will log messages with default parameters, and
 * it will check for the presence of a usable log configuration file every 15 seconds.
 */
public class LogHandler extends StoppableRunnable {
    public static final String LOG_FILE_OVERRIDE = "com.calsatro.logFile";
    public static final String LOG_RESOURCE_OVERRIDE = "com.calsatro.logResource";
    public static final String[] DEFAULT_LOG_LOCATIONS = { "log4j.properties", "res/conf/log4j.properties" };

    private static final Log logger = LogFactory.getLog(LogHandler.class);

    /**
     * Holds only a non-file resource. File URLs are converted to _confFile so their timestamp can
     * be polled.
     */
    private URL _confURL;
    private File _confFile;
    /**
     * -1 forces the next pass to apply a newly resolved file, even one whose lastModified reads 0
     * (missing, or dated at the epoch).
     */
    private long _lastMod = -1L;

    public LogHandler(final String appName) {
        super(appName + ".LogHandler", true);
    }

    /**
     * Waits up to 2000 ms; failures are ignored.
     */
    public void shutdown() {
        try {
            super.shutDownAndJoin(2000L);
        } catch (Exception ex) {
            // don't care. as soon as this is called, the JVM should be exiting.
        }
    }

    /**
     * Fallback configuration: WARN and above to the console.
     */
    private Properties buildDefaultProperties() {
        Properties props = new Properties();
        props.setProperty("log4j.rootLogger", "WARN, stdout");
        props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.stdout.layout.ConversionPattern", "[%d{dd MMM yyyy HH:mm:ss,SSS}] %-6p %-25c{1} | %m%n");
        return props;
    }

    /**
     * Lookup order: the logFile property, the default names relative to the working directory, the
     * logResource classpath resource, then the default names at the classpath root. Once either
     * field is set, nothing is looked up again until run clears them after an exception.
     */
    private void initConfigSource() {
        if ((_confFile != null) || (_confURL != null))
            return; // already
        // resolved

        // check for file-specified first
        if (_confFile == null) {
            String propConfiguredLocation = System.getProperty(LOG_FILE_OVERRIDE);
            if (propConfiguredLocation != null) {
                File logConfFile = new File(propConfiguredLocation.trim());
                if (logConfFile.isFile()) {
                    _confFile = new File(logConfFile.getAbsolutePath());
                    _lastMod = -1L;
                    return;
                }
            }

            for (int i = 0; i < DEFAULT_LOG_LOCATIONS.length; i++) {
                File logConfFile = new File(DEFAULT_LOG_LOCATIONS[i]);
                if (logConfFile.isFile()) {
                    _confFile = new File(logConfFile.getAbsolutePath());
                    _lastMod = -1L;
                    return;
                }
            }
        }

        // If no file was provided, then check for a classpath
        // resource instead

        if (_confURL == null) {
            String resourceToLookup = System.getProperty(LOG_RESOURCE_OVERRIDE);
            if (resourceToLookup != null) {
                try {
                    // Without a leading '/', Class.getResource resolves relative to GenericApp's
                    // package.
                    _confURL = GenericApp.class.getResource(resourceToLookup.trim());
                    if (_confURL != null) {
                        if ("file".equalsIgnoreCase(_confURL.getProtocol())) {
                            _confFile = new File(new File(_confURL.toURI()).getAbsolutePath());
                            _lastMod = -1L;
                            _confURL = null;
                        } // else, the URL may be used for streaming
                        return;
                    }
                } catch (Exception ex) {
                }
            }

            for (int i = 0; i < DEFAULT_LOG_LOCATIONS.length; i++) {
                try {
                    // The leading '/' makes each default name an absolute classpath path.
                    _confURL = GenericApp.class.getResource('/' + DEFAULT_LOG_LOCATIONS[i]);
                    if (_confURL == null)
                        continue;
                    if ("file".equalsIgnoreCase(_confURL.getProtocol())) {
                        _confFile = new File(new File(_confURL.toURI()).getAbsolutePath());
                        _lastMod = -1L;
                        _confURL = null;
                    } // else, the URL may be used for streaming
                    return;
                } catch (Exception ex) {
                }
            }

        }
    }

    /**
     * Stays true until run first applies a configuration. waitUntilInitialized has no timeout, so
     * it returns only after that.
     */
    private volatile boolean _initGate = true;

    public final void waitUntilInitialized() {
        while (_initGate)
            try {
                Thread.sleep(100L);// want fairly responsive behavior here
            } catch (Exception ex) {
            }
    }

    public final boolean initialized() {
        return !_initGate;
    }

    /**
     * Polls every 15 s. A file is reapplied whenever its lastModified changes. A non-file resource
     * or the defaults are applied only while _initGate is still true, i.e. once.
     */
    public final void run() {
        while (stillAlive()) {
            try {
                initConfigSource();

                boolean refresh = true;
                if (_confFile != null) {
                    long maybeNewLastMod = _confFile.lastModified();
                    if (maybeNewLastMod == _lastMod)
                        refresh = false;
                    else
                        _lastMod = maybeNewLastMod;
                }

                if (refresh) {
                    if (_confFile != null) {
                        String confFilename = _confFile.getAbsolutePath();
                        PropertyConfigurator.configure(confFilename);
                        _initGate = false;
                        logger.debug("Updated logging configuration from File: " + confFilename);
                    } else {
                        if (_initGate) {
                            if (_confURL != null) {
                                PropertyConfigurator.configure(_confURL);
                                _initGate = false;
                                logger.debug("Updated logging configuration from Resource: " + _confURL.toString());
                            } else {
                                if (_initGate) {
                                    PropertyConfigurator.configure(buildDefaultProperties());
                                    _initGate = false;
                                    logger.debug("Defined default logging configuration.");
                                }
                            }
                        }
                    }
                }

                // A pass that throws skips this pause, so the next attempt runs at once. After the
                // fields are cleared, a file found again is reapplied, but a resource or the
                // defaults are not.
                fluidSleep(15000L);
            } catch (Exception ex) {
                // if an exception takes place, then there's either a bug or
                // maybe a concurrent exception was caught
                // or maybe a weird condition exists. In that case, current
                // attained objects are not good and
                // the log conf file needs to be reinitialized.
                // Since it may not be deleted, the current observed object
                // MUST be purged
                _confFile = null;
                _confURL = null;
                // Now that those objects have been purged, log the error
                // using the best means possible: default
                ex.printStackTrace();
            }
        }
    }
}
