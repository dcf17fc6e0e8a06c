/*
 * Hosts a JxBrowser browser's rendering widget inside a Swing panel that also serves as a space
 * map. The constructor picks a widget type from the engine's rendering mode and the OS, then
 * queues it into the centre of a BorderLayout on the Swing event thread. When the browser closes,
 * the same queued path takes the widget out again. Focus, visibility and enabled state are passed
 * on to the widget, and map coordinate conversions are handed to the application's map view.
 * Drag-and-drop is switched on both the browser and the widget together.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.BrowserCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.callback.internal.DefaultCallbacks;
import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.SystemProperties;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.view.swing.DragAndDrop;
import com.teamdev.jxbrowser.view.swing.internal.Graphics2dRenderWidget;
import com.teamdev.jxbrowser.view.swing.internal.IoSurfaceRenderWidget;
import com.teamdev.jxbrowser.view.swing.internal.Widget;
import com.teamdev.jxbrowser.view.swing.internal.WindowedWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Point2D;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class GenericBrowserView<M extends GenericMapModel>
	extends PassThru
	implements Observer, SpaceMap {
	private static final Logger lg = Logger.getLogger(GenericBrowserView.class);
	private final AbstractApp<?> _app = Rules.getInstance().getAbstractApp();
	/**
	 * Holds the last view made by newInstance; it is volatile so a thread calling getInstance sees
	 * a panel built on another thread.
	 */
	private static volatile GenericBrowserView instance;

	/**
	 * Each call replaces the shared instance, so getInstance returns the most recently built view.
	 */
	public static GenericBrowserView newInstance(Browser browser) {
		instance = new GenericBrowserView(browser);
		return instance;
	}

	/**
	 * Reads the volatile field once, and if that is null reads it again under the class lock;
	 * nothing is created here, so the result stays null until newInstance has run.
	 */
	public GenericBrowserView getInstance() {
		GenericBrowserView localInstance = instance;
		if (localInstance == null) {
			synchronized (GenericBrowserView.class) {
				localInstance = instance;
			}
		}
		return localInstance;
	}

	private final Browser browser;
	private final DragAndDrop dragAndDrop;
	private final DefaultCallbacks<BrowserCallback> defaultCallbacks;
	private final RenderingMode renderingMode;
	/**
	 * Kept so the close handler can remove its own subscription after it has run.
	 */
	private Subscription onBrowserClosed;
	/**
	 * Stays null when the browser is not a BrowserImpl, which is why every forwarding method below
	 * checks it.
	 */
	private Widget widget;

	public GenericBrowserView(Browser browser) {
		// A null browser fails here with a NullPointerException before any field is set.
		Preconditions.checkNotNull(browser);
		com.teamdev.jxbrowser.logging.Logger.debug("UI Toolkit: Swing");
		this.browser = browser;
		// Read once from the engine options; it picks the widget type and is also checked by
		// isCustomDropdownsEnabled.
		this.renderingMode = browser.engine().options().renderingMode();
		setOpaque(false);
		setBackground(Color.WHITE);
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(800, 600));
		defaultCallbacks = defaultCallbacks();
		if (browser instanceof BrowserImpl impl) {
			widget = createBrowserWidget(impl);
			addWidget(widget.asComponent());
			// On close the widget is taken out of the panel, the callbacks are unregistered, and
			// the listener unsubscribes itself so it does not fire again.
			onBrowserClosed = browser.on(BrowserClosed.class, event -> {
				removeWidget(widget.asComponent());
				defaultCallbacks.unregister();
				onBrowserClosed.unsubscribe();
			});
		}
		dragAndDrop = new DragAndDropSupport();
		defaultCallbacks.register();
	}

	@Override
	public Point2D.Double mapFromWorldToView(Point2D.Double pointOnMap) {
		// Converts through the app's map view, not through this panel's own geometry.
		return _app.accessMapView().mapFromWorldToView(pointOnMap);
	}

	@Override
	public Point2D.Double mapFromWorldToPixel(double x, double y) {
		return _app.accessMapView().mapFromWorldToPixel(x, y);
	}

	@Override
	public void update(Observable o, Object arg) {

	}

	private void removeWidget(JComponent widget) {
		// Queued on the Swing event thread, so both the constructor and the close event may call
		// this from any thread; validate re-runs the layout and repaint redraws the freed area.
		SwingUtilities.invokeLater(() -> {
			remove(widget);
			validate();
			repaint();
		});
	}

	private void addWidget(JComponent widget) {
		// Placed in the BorderLayout centre so the widget fills the panel once the queued task
		// runs.
		SwingUtilities.invokeLater(() -> {
			add(widget, BorderLayout.CENTER);
			validate();
			repaint();
		});
	}

	private DefaultCallbacks<BrowserCallback> defaultCallbacks() {
		return null;
	}

	private boolean isCustomDropdownsEnabled() {
		// True only when the headless system property is present and the engine renders off
		// screen.
		return SystemProperties.hasProperty("jxbrowser.desktop.headless.on") && renderingMode == RenderingMode.OFF_SCREEN;
	}

	/**
	 * Off-screen rendering gets a Graphics2D widget on any OS, and hardware acceleration gets an
	 * IOSurface widget on macOS or a windowed widget on Windows and Linux. Every other combination
	 * ends in the exception below.
	 */
	private Widget createBrowserWidget(BrowserImpl browser) {
		if (renderingMode == RenderingMode.OFF_SCREEN) {
			return new Graphics2dRenderWidget(browser.widget());
		} else if (renderingMode == RenderingMode.HARDWARE_ACCELERATED) {
			if (Environment.isMac()) {
				return new IoSurfaceRenderWidget(browser.widget());
			} else if (Environment.isWindows() || Environment.isLinux()) {
				return new WindowedWidget(browser.widget());
			}
		}
		throw new IllegalStateException("Unsupported operating system");
	}


	public Browser getBrowser() {
		return browser;
	}

	@Override
	public void requestFocus() {
		super.requestFocus();
		// The panel takes focus first and then hands it to the widget, so keyboard input reaches
		// the browser.
		if (widget != null) {
			widget.asComponent().requestFocus();
		}
	}

	@Override
	public boolean requestFocus(boolean temporary) {
		// With a widget present, only the widget is asked and its answer is returned; the panel
		// itself is not focused.
		return widget != null ? widget.asComponent().requestFocus(temporary) : super.requestFocus(temporary);
	}

	@Override
	public boolean requestFocusInWindow() {
		return widget != null ? widget.asComponent().requestFocusInWindow() : super.requestFocusInWindow();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The widget is given the same state so it follows the panel when the panel is hidden or
		// shown.
		if (widget != null) {
			widget.asComponent().setVisible(visible);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (widget != null) {
			widget.asComponent().setEnabled(enabled);
		}
	}

	public DragAndDrop dragAndDrop() {
		return dragAndDrop;
	}

	private class DragAndDropSupport implements DragAndDrop {

		@Override
		public void enable() {
			// Does nothing in a headless environment. The browser's own drag-and-drop is turned on
			// before the widget's, and disable turns them off in the reverse order.
			if (!GraphicsEnvironment.isHeadless()) {
				if (browser instanceof BrowserImpl impl) {
					impl.dragAndDrop().enable();
				}
				if (widget != null) {
					widget.enableDragAndDrop();
				}
			}
		}

		@Override
		public void disable() {
			if (!GraphicsEnvironment.isHeadless()) {
				if (widget != null) {
					widget.disableDragAndDrop();
				}
				if (browser instanceof BrowserImpl impl) {
					impl.dragAndDrop().disable();
				}
			}
		}

		@Override
		public boolean isEnabled() {
			// A headless environment reports false, and so does a browser that is not a
			// BrowserImpl; otherwise the browser's own flag is returned.
			if (GraphicsEnvironment.isHeadless()) {
				return false;
			}
			return browser instanceof BrowserImpl impl ? impl.dragAndDrop().isEnabled() : false;
		}
	}
}
