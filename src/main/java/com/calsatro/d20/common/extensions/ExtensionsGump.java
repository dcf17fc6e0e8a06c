/*
 * Tabletop panel that hosts extension plugins found in the extensions directory. The first
 * activate creates the plugin list and starts RefreshLogic. RefreshLogic closes any open plugins,
 * rescans the directory and opens each plugin with its saved state, then builds one
 * header-and-content holder per plugin on the Swing thread inside the blocker view. _isRefreshing
 * is set before a refresh starts and cleared on the Swing thread when it ends, and while it is set
 * the context menu offers only a disabled reload entry. Closing plugins writes the state bytes
 * they return to a per-campaign file, which the next open reads back.
 */
package com.calsatro.d20.common.extensions;

import com.ralvavia.plugin.api.ExtensionPlugin;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.plugin.Factory;
import com.calsatro.common.plugin.HotFactoryLocator;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Hosting component for Extensions
 */
public class ExtensionsGump extends AbstractTabletopGump {

	/**
	 * Minimum size, and the size used for default placement, in pixels.
	 */
	private static final int PREF_W = 126;
	private static final int PREF_H = 75;

	private final AbstractApp<?> _app;

	/**
	 * Loaded lazily in activate()
	 */
	private List<ExtensionPlugin> _plugins;

	private BlockerView _blocker;

	public ExtensionsGump(AbstractApp<?> app) {
		_app = app;
		_plugins = null;
	}

	// ========================================================================

	@Override
	public void activate() {
		super.activate();
		
		boolean virgin = false;
		// The synchronized check lets only the first activation create the list and start loading,
		// so later calls see a non-null list and do nothing.
		synchronized (this) {
			if (null == _plugins) {
				_plugins = new ArrayList<ExtensionPlugin>();
				virgin = true;
			}
		}

		if (virgin) {
			_isRefreshing = true;
			new RefreshLogic();
		}
	}

	// ========================================================================

	public static final String PLUGIN_DIR = "extensions";

	/**
	 * Can be used to short-cut actions
	 */
	public static boolean areExtensionsPresent() {
		// A relative path, so it is resolved against the process's working directory.
		return new File(PLUGIN_DIR).isDirectory();
	}

	// ========================================================================

	private File determinePluginStateFile(ExtensionPlugin ext) {
		// Get the Campaign Directory
		File file = new File(_app.accessCampaign().getRoot(), PLUGIN_DIR);
		// Add the Statefile
		return new File(file, "state" + File.separator + ext.getClass().getSimpleName() + ".state");
	}

	/**
	 * Reads <campaign root>/extensions/state/<plugin simple class name>.state, and returns null
	 * when the file is missing or cannot be read; that null is then passed on to openExtension.
	 */
	private byte[] loadState(ExtensionPlugin ext) {
		File file = determinePluginStateFile(ext);

		if (file.isFile()) {
			try {
				return FileLibrary.getBytesFromSmallFile(file);
			} catch (Exception e) {
				LoggingManager.warn(ExtensionsGump.class, "Failed to load file: " + file.getAbsolutePath(), e);
			}
		}

		return null;
	}

	// ========================================================================

	private class RefreshLogic extends BlockerControl {

		RefreshLogic() {
			super(RefreshLogic.class, "Loading Extensions...", _blocker);

			// Constructing a RefreshLogic is what starts it, so callers set _isRefreshing first
			// and keep no reference to it.
			startThread();
		}

		protected void work() {
			try {
				MinPause paws = MinPause.quick();

				// Closes the open plugins, saves their state and empties the list before it is
				// refilled.
				disposeExtensions();

				HotFactoryLocator<ExtensionPlugin> locator = new HotFactoryLocator<ExtensionPlugin>(PLUGIN_DIR);

				// Plugins are gathered only when the scan returns true; otherwise the emptied list
				// stays empty and nothing is opened.
				if (locator.scanForJarChanges()) {
					for (Factory<ExtensionPlugin> fac : locator.getFactories()) {
						_plugins.addAll(fac.getPlugins());
					}
				}

				for (ExtensionPlugin ext : _plugins) {
					// Each plugin gets its own services object and the bytes it saved at its last
					// close, or null.
					ext.openExtension(new ExtensionServicesImpl(_app, ExtensionsGump.this, ext), loadState(ext));
				}

				paws.conclude();

				// Swing components are built on the event thread, and only after every plugin has
				// been opened.
				SwingSafe.runLater(new SafeRunnable("Extensions Bootstrap") {
					protected void safeRun() {
						JComponent area = Box.createVerticalBox();
						{
							boolean isFirst = true;
							for (ExtensionPlugin ext : _plugins) {
								area.add(new ExtensionHolder(ext));
								if (!isFirst) {
									area.add(Box.createHorizontalStrut(4));
								}
								isFirst = false;
							}
						}

						// Kept in a field so that pack can revalidate and repaint it later.
						_content = LAF.Area.Hugging.top(area);

						_blocker.setContent(LAF.Area.sPane(_content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
					}
				});
			} catch (Exception e) {
				LoggingManager.severe(RefreshLogic.class, "Failed to bootstrap", e);
				// On failure, the blocker shows a message in place of the list.
				_blocker.setContent(LAF.Label.common("Unexpected error please see log"));
			}
			finally {
				// Cleared on the event thread, where buildContextMenu reads the flag, and cleared
				// even after a failure.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						_isRefreshing = false;
					}
				});
			}
		}
	}

	// ========================================================================

	void pack(ExtensionPlugin ext) {

		_content.validate();
		_content.repaint();

	}

	// ========================================================================

	public void disposeExtensions() {
		// Does nothing before the first activation has created the list.
		if (null != _plugins) {
			try {
				for (ExtensionPlugin ext : _plugins) {
					byte[] data = null;
					try {
						// A plugin that throws while closing is logged and saves no state, and the
						// loop moves on to the next plugin.
						data = ext.closeExtension();
					} catch (Exception e) {
						LoggingManager.severe(ExtensionsGump.class, "Failed to dispose", e);
					}

					// Save the Extension's state to disk
					if (null != data) {
						// The same per-plugin file that loadState reads, with parent directories
						// created as needed.
						File file = determinePluginStateFile(ext);
						try {
							FileLibrary.ensurePathExists(file);
							FileLibrary.writeDataToFile(data, file);
						} catch (Exception e) {
							LoggingManager.warn(ExtensionsGump.class, "Failed to save Extension state to file: " + file.getAbsolutePath(), e);
						}
					}
				}
			} catch (Exception e) {
				// An exception from one plugin's closeExtension is logged above and the loop goes on.
				// Any other unexpected exception ends the loop.
				LoggingManager.severe(ExtensionsGump.class, "Failed to dispose", e);
			}

			// Cleared even when a close fails, so the next refresh starts from an empty list.
			_plugins.clear();
		}
	}

	// ========================================================================

	private JPanel _content;

	private class ExtensionHolder extends JComponent {
		/**
		 * The header shows the plugin name in a styled area, and the body holds the plugin's own
		 * content.
		 */
		ExtensionHolder(ExtensionPlugin ext) {
			JLabel labelHeader = LAF.Label.left(ext.getPluginName());
			labelHeader.setName("ExtensionFG");

			JComponent areaHeader = LAF.Area.synth("ExtensionBG");
			{
				areaHeader.add(labelHeader);
			}

			JComponent areaExtension;
			try {
				areaExtension = ext.buildExtensionContent();
			} catch (Exception e) {
				// If the plugin cannot build its content, its collapsed exception message is shown
				// instead in a scroll pane 50 pixels high, so one failing plugin does not break
				// the list.
				JScrollPane sPane = LAF.Area.sPane(D20LF.T.info(ObjectLibrary.buildCollapsedExceptionMessage(e), 12));
				sPane.setPreferredSize(new Dimension(10, 50));
				areaExtension = sPane;
			}

			// A 2-pixel strip in the header's background colour closes off each holder.
			JPanel bottomLine = LAF.Area.color(areaHeader.getBackground());
			PanelFactory.fixHeight(bottomLine, 2);

			setLayout(new BorderLayout());
			add(areaHeader, BorderLayout.NORTH);
			add(areaExtension, BorderLayout.CENTER);
			add(bottomLine, BorderLayout.SOUTH);
		}
	}

	// ========================================================================

	public String accessTitle() {
		return "Extensions";
	}

	public Dimension defineMinimumSize() {
		return new Dimension(PREF_W, PREF_H);
	}

	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.HELP_ICON;
	}
	
	private boolean _isRefreshing = false;

	@SuppressWarnings("serial")
	public ArrayList<JMenuItem> buildContextMenu() {
		ArrayList<JMenuItem> menu = new ArrayList<JMenuItem>();

		// Plugin entries are left out during a refresh and before the first load.
		if (!_isRefreshing && (null != _plugins)) {
			int count = 0;
			for (ExtensionPlugin plugin : _plugins) {
				List<JMenuItem> extMenuItems = plugin.buildExtensionContextMenu();
				// Plugins that return null add no submenu, and null items inside a returned list
				// become separators.
				if (null != extMenuItems) {
					JMenu menuExt = D20LF.Mn.menu(plugin.getPluginName());
					for (JMenuItem item : extMenuItems) {
						if (null != item) {
							menuExt.add(item);
						} else {
							menuExt.addSeparator();
						}
					}
					menu.add(menuExt);
					count++;
				}
			}

			// A null entry follows the submenus only when at least one plugin contributed one.
			if (count > 0) {
				menu.add(null);
			}
		}

		class ReloadAction extends AbstractAction {

			ReloadAction() {
				// While a refresh runs, the entry is disabled and labelled as reloading, so a
				// second refresh cannot be started from this menu.
				if (_isRefreshing) {
					putValue(NAME, "Reloading...");
					putValue(SHORT_DESCRIPTION, "Please wait for the current loading to complete.");
					setEnabled(false);
				} else {
					putValue(NAME, "Reload");
					putValue(SHORT_DESCRIPTION, "Reloads all Extensions from disk.");
				}
			}

			public void actionPerformed(ActionEvent ae) {
				// Set before the refresh starts, so menus built in the meantime show the disabled
				// entry.
				_isRefreshing = true;
				new RefreshLogic();
			}
		}

		// Always allow user to re-attempt
		menu.add(D20LF.Mn.menuItem(new ReloadAction()));

		return menu;
	}

	public boolean isPermanent() {
		return true;
	}

	public JComponent declarePrimaryFocus() {
		return null;
	}

	protected JComponent buildGumpContent() {
		// The blocker starts out holding an empty area, and RefreshLogic later replaces its
		// content with the list or an error message.
		_blocker = D20LF.Spcl.blocker(LAF.Area.clear());
		_blocker.setAnimated(true);
		return _blocker;
	}

	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
		// Centred at preferred size; for example, an 800x600 tabletop gives x = 400 - 63 = 337 and
		// y = 300 - 37 = 263, using integer division.
		Dimension size = tabletop.getSize();

		// Position in the Center
		return new TabletopGumpModel(new Rectangle(size.width / 2 - PREF_W / 2, size.height / 2 - PREF_H / 2, PREF_W, PREF_H));
	}
}
