/*
 * Adapts the app to Mac OS X. It registers a single app-level listener through the com.apple.eawt
 * Application, and supplies two quit adapters: one asks an app to exit, the other disposes a
 * frame. It also makes Command act like Control for clipboard keys. Every public entry point
 * except isMac first checks isMac, so on other systems they do nothing and redirectClipboardKeys
 * returns false.
 */
package com.calsatro.d20.common.mac;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;
import com.calsatro.d20.common.AbstractApp;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class MacHandler {
	private static final Logger lg = Logger.getLogger(MacHandler.class);

	private MacHandler() {
	}

	/**
	 * Matches the os.name system property by prefix, so any value beginning with Mac OS X counts
	 * as a Mac.
	 */
	public static boolean isMac() {
		final String osName = System.getProperty("os.name");
		return osName.startsWith("Mac OS X");
	}

	/**
	 * Remembers the listener last passed to initialize, so that a later call can remove it before
	 * adding its replacement.
	 */
	private static ApplicationListener _listener = null;

	public static void initialize(final ApplicationListener listener) {
		if (!isMac()) {
			lg.debug("OS is not Mac OS X");
			return;
		}

		lg.debug("OS is Mac OS X, establishing application listener: "
				+ listener);
		final Application macApp = Application.getApplication();
		// Removes the previous listener first, so calling initialize twice does not leave both
		// listeners receiving quit and other application events.
		if (null != _listener)
			macApp.removeApplicationListener(_listener);

		_listener = listener;

		macApp.addApplicationListener(listener);

		lg.debug("Initializing JxBrowser for OSX during MacHandler.Initialize");

	}

	public static class MainAppAdapter extends ApplicationAdapter {
		private final AbstractApp<?> _app;

		public MainAppAdapter(final AbstractApp<?> app) {
			_app = app;
		}

		@Override
		public void handleQuit(final ApplicationEvent e) {
			lg.info("Quit!");
			_app.attemptExit();
		}
	}

	public static class LiveAppAdapter extends ApplicationAdapter {
		private final JFrame _frame;

		public LiveAppAdapter(final JFrame frame) {
			_frame = frame;
		}

		@Override
		public void handleQuit(final ApplicationEvent e) {
			lg.info("Quit!");
			_frame.dispose();
		}
	}

	/**
	 * Posts Control+targetCode through a Robot only when keyCode equals targetCode, and returns
	 * true once the four key events are posted. A Robot failure is logged and yields false.
	 * Example: keyCode VK_C with target VK_C sends Control down, C down, C up, Control up.
	 */
	private static boolean redirect(final int keyCode, final int targetCode) {
		if (keyCode == targetCode) {
			lg.debug("Redirecting: " + keyCode);
			Robot robot;
			try {
				robot = new Robot();
				robot.keyPress(KeyEvent.VK_CONTROL);
				robot.keyPress(targetCode);
				robot.keyRelease(targetCode);
				robot.keyRelease(KeyEvent.VK_CONTROL);
				return true;
			} catch (final Exception e) {
				lg.warn("Failed to use Robot", e);
			}
		}
		return false;
	}

	/** of course, we want control c, x, v, a */
	public static boolean redirectClipboardKeys(final KeyEvent ke) {
		if (!isMac())
			return false;

		if (ke.isMetaDown()) {
			// Only key presses are redirected; releases and typed events with Command held return
			// false, so each Command+C, X, V or A yields one synthesized Control combination.
			if (ke.getID() != KeyEvent.KEY_PRESSED)
				return false;

			if (redirect(ke.getKeyCode(), KeyEvent.VK_C))
				return true;
			if (redirect(ke.getKeyCode(), KeyEvent.VK_X))
				return true;
			if (redirect(ke.getKeyCode(), KeyEvent.VK_V))
				return true;
			if (redirect(ke.getKeyCode(), KeyEvent.VK_A))
				return true;
		}

		return false;
	}

	/**
	 * Binds Command+C, V and X in the text-field focus input map that UIManager holds to the copy,
	 * paste and cut actions; Command+A is not bound here.
	 */
	public static void mapMacKeyboardShortcuts() {
		if (!isMac())
			return;

		final InputMap im = (InputMap) UIManager.get("TextField.focusInputMap");

		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.META_MASK),
				"copy-to-clipboard");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.META_MASK),
				"paste-from-clipboard");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.META_MASK),
				"cut-to-clipboard");
	}
}
