/*
 * A frame that wraps a given component, restores its window settings from an XML file when it is
 * built and writes them back from the window-closing event. The constructor loads the config, or a
 * default one if the file is absent or cannot be read, and applies it with the full-screen ratio.
 * A save gleans the frame's current state into a new config and serialises it to the same file. A
 * saved flag lets ensureConfigSaved skip writing again once a save has succeeded. The
 * destroyOnClose overloads queue cleanup runnables for docking objects on one shared list.
 */
package com.calsatro.d20.common;

import bibliothek.gui.DockController;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.dock.common.CControl;

import com.calsatro.d20.common.util.XML;
import com.lorbenix.jadvanced.window.UserExitListener;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

final class AbstractAppFrame extends JFrame {

	private static final Logger lg = Logger.getLogger(AbstractAppFrame.class);

	AbstractAppFrame(String title, JComponent content, File fileProperties, UserExitListener listenerUserExit, float fullScreenRatio) {

		super(title);

		this._fileProperties = fileProperties;

		_configSaved = false;
		// With DO_NOTHING_ON_CLOSE the close button alone neither hides nor disposes the frame;
		// the listener below only saves the configuration.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				saveConfig();
			}
		});

		Container contentPane = getContentPane();
		contentPane.add(content);

		// loadConfig never returns null, because a missing file or any failure yields a fresh
		// default config, so apply always gets an object.
		AbstractAppFrameConfig config = loadConfig();
		config.apply(this, fullScreenRatio);
	}

	/**
	 * Every Throwable is caught and logged, so a failed save leaves _configSaved false and a later
	 * ensureConfigSaved call tries again.
	 */
	private void saveConfig() {
		try {
			lg.info("Saving configuration");
			AbstractAppFrameConfig config = new AbstractAppFrameConfig();
			config.glean(this);
			XML.toXML(config, _fileProperties);
			_configSaved = true;
		} catch (Throwable t) {
			lg.error("Failed to save config", t);
		}
	}

	/**
	 * Writes only when no save has succeeded yet, so after a successful windowClosing save, later
	 * state changes are not written by this call.
	 */
	void ensureConfigSaved() {
		if (!_configSaved)
			saveConfig();
	}

	private AbstractAppFrameConfig loadConfig() {
		AbstractAppFrameConfig config = null;
		try {
			if (!_fileProperties.isFile()) {
				lg.info("No configuration file found.");
				config = new AbstractAppFrameConfig();
			} else {
				lg.info("Loading configuration file.");
				// If the file holds some other type, the cast throws ClassCastException; the catch
				// below then falls back to defaults.
				config = (AbstractAppFrameConfig) XML.fromXML(_fileProperties);
			}
		} catch (Throwable t) {
			lg.error("Failed to load config");
			config = new AbstractAppFrameConfig();
		}
		return config;
	}

	private void disableCoreWarning() {
		DockController.disableCoreWarning();
	}

	private final File _fileProperties;

	/**
	 * Becomes true only after XML.toXML returns without throwing.
	 */
	private boolean _configSaved;

	// Cleanup tasks registered for docking resources
	private List<Runnable> runOnClose = new ArrayList<>();

	/**
	 * Runnables are appended in registration order, and the same one added twice is stored twice.
	 */
	public void runOnClose(Runnable run) {
		this.runOnClose.add(run);
	}

	public void destroyOnClose(final CControl control) {
		runOnClose(new Runnable() {
			@Override
			public void run() {
				control.destroy();
			}
		});
	}

	public void destroyOnClose(final DockController controller) {
		runOnClose(new Runnable() {
			@Override
			public void run() {
				controller.kill();
			}
		});
	}

	public void destroyOnClose(final DockFrontend frontend) {
		runOnClose(new Runnable() {
			@Override
			public void run() {
				frontend.kill();
			}
		});
	}
}
