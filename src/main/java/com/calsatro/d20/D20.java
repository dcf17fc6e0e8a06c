package com.calsatro.d20;

import com.calsatro.common.util.ErrCaptureStream;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.live.LivePreferences;
import com.calsatro.d20.common.psa.PublicServiceAnnouncementLauncher;
import com.calsatro.d20.common.updates.CheckVersion;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.apache.log4j.PropertyConfigurator;

/**
 * The program's start: sets up logging, then shows the licence window, from which the game
 * master's and the players' apps are launched.
 */
public final class D20 {

	public static final String VERSION = "3.8.0";

	public static final boolean VERSION_IS_BETA = false;

	/** Encrypted library entries may be exported only when this is set. */
	public static final boolean ALLOW_EXPORT = false;

	/** Logging configuration read at start, when present; else the defaults below. */
	public static final String LOG_CONFIG = "res/conf/log4j.properties";

	public static final String LOG_FILE = "D20PRO.log";

	private D20() {
	}

	public static void main(String[] args) {
		// JavaFX (the browser views) needs GTK 3; AWT must not load GTK 2 before it.
		System.setProperty("jdk.gtk.version", "3");
		initLog4J();
		try {
			ErrCaptureStream.registerErrorCaptureLogging();
		} catch (Exception e) {
			LoggingManager.warn(D20.class, "Error capture logging not started", e);
		}
		LoggingManager.info(D20.class, "Starting version " + VERSION + (isOfflineMode() ? " (offline)" : ""));
		SwingUtilities.invokeLater(() -> {
			LiveFrameWRP wrp = new LiveFrameWRP();
			// Both are switched by the licence window's preferences; neither may hold up the window.
			LivePreferences prefs = wrp.prefRead();
			if (prefs.isShowPSA())
				PublicServiceAnnouncementLauncher.launch(wrp);
			if (prefs.isShowUpdateNotification())
				new Thread(() -> CheckVersion.checkForUpdate(wrp, prefs), "CheckVersion").start();
			// The launch anchors the apps on the licence window's frame.
			wrp.showFrame();
		});
	}

	public static void initLog4J() {
		File conf = new File(LOG_CONFIG);
		if (conf.isFile()) {
			PropertyConfigurator.configure(conf.getAbsolutePath());
			return;
		}
		Properties props = new Properties();
		props.setProperty("log4j.rootLogger", "INFO, stdout, file");
		props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
		props.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d{HH:mm:ss} %-5p %c{1} - %m%n");
		props.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
		props.setProperty("log4j.appender.file.File", LOG_FILE);
		props.setProperty("log4j.appender.file.Append", "false");
		props.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.file.layout.ConversionPattern", "%d %-5p [%t] %c - %m%n");
		PropertyConfigurator.configure(props);
	}

	/** Ends the error capture that main started, handing System.err back. */
	public static void doShutdownStream() {
		ErrCaptureStream.shutdownErrorCaptureLogging();
	}

	public static void doExit(int code) {
		LoggingManager.info(D20.class, "Exit with code " + code);
		System.exit(code);
	}

	/** Calls that block on the network must not run on the Swing thread. */
	public static void throwIfGUIThread() {
		if (SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("Must not be called on the GUI thread");
	}

	/** Set with -DOfflineMode=true: no public-IP lookup, no announcements. */
	public static boolean isOfflineMode() {
		return Boolean.getBoolean("OfflineMode");
	}

	/** Per-user files (hints, news memory, custom dice ...) relative to the working folder. */
	public static File getUserDir() {
		File dir = new File("user");
		dir.mkdirs();
		return dir;
	}

	/** The key that unlocks a licence holder's downloaded content. */
	public static File getDLCKeyFile(String username) {
		File dir = new File(getUserDir(), "dlc");
		dir.mkdirs();
		return new File(dir, username + ".key");
	}

	/** A start failure that has been shown to the user already. */
	public static class SilentInitException extends InitializationException {
		private static final long serialVersionUID = 1L;

		public SilentInitException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
