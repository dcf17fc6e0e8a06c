/*
 * Swing component that shows one image scaled to best fit its bounds, loading images from URLs on
 * a background BlockerControl thread while an animated blocker overlays the area. assignImage must
 * run on the event thread; it bumps an assignment counter and clears the current image, and the
 * background load hands its result back to the event thread, where it is applied only if no newer
 * assignment happened meanwhile. Images that fail to load are replaced by a question-mark
 * placeholder that buildMIA builds once per color and caches.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class BalancedImageArea extends JComponent {
	private Image _img;

	private final BlockerView _blocker;

	public BalancedImageArea() {
		// The blocker wraps a clear panel and fills the whole component through the BorderLayout
		// center.
		_blocker = MarketLAF.Area.blocker(PanelFactory.newClearPanel());
		_blocker.setAnimated(true);
		setLayout(new BorderLayout());
		add(_blocker);
	}

	public BalancedImageArea(Image img) {
		this();
		_img = img;
	}

	public BalancedImageArea(String url) {
		this();
		assignImage(url);
	}

	/**
	 * Identifies the newest assignImage call; a load whose id no longer matches when it finishes
	 * is discarded, and both the write and the check happen on the event thread.
	 */
	private volatile int _latestAssignId = 0;

	public void assignImage(final String url) {
		SwingSafe.throwIfNotEventThread();
		// Incrementing before clearing invalidates any load still in flight: assigning A then B
		// leaves A's load holding id 1 while the counter is 2, so A's result is dropped.
		_latestAssignId++;
		_img = null;
		repaint();

		// A null url leaves the area empty, so paintComponent draws only the outline.
		if (null != url) {
			class LoadImageLogic extends BlockerControl {
				private final int _assignId;

				LoadImageLogic(int assignId) {
					super(LoadImageLogic.class.getName(), "Loading...", _blocker, false);
					_assignId = assignId;
					this.setBlockDelay(750);
					startThread();
				}

				@Override
				protected void work() {
					// Runs on the background thread; resolveImage always returns an icon, falling
					// back to the placeholder.
					final ImageIcon icon = resolveImage(url);

					D20LF.swingSafe(new SafeRunnable("assignImage") {
						@Override
						protected void safeRun() {
							if (_assignId == _latestAssignId) {
								// A zero or negative size means the image did not load, so the
								// placeholder is shown instead.
								if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0)
									_img = icon.getImage();
								else {
									LoggingManager.warn(BalancedImageArea.class, "No icon returned for: " + url);
									_img = buildMIA(BalancedImageArea.this).getImage();
								}
								repaint();
							} else
								LoggingManager.debug(LoadImageLogic.class, "Discarding obsolete load");
						}
					}, true);
				}
			}
			;
			// The constructor starts the thread itself, so creating the object is all that is
			// needed.
			new LoadImageLogic(_latestAssignId);

		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (null != _img) {
			D20ImageEffects.drawBestFit((Graphics2D) g, _img, new Rectangle(getSize()), this);
		} else {
			// With no image, a translucent black outline marks the bounds; subtracting 1 from
			// width and height keeps the right and bottom edges inside the component.
			g.setColor(new Color(0, 0, 0, 100));
			Dimension size = getSize();
			g.drawRect(0, 0, size.width - 1, size.height - 1);
		}
	}

	private ImageIcon resolveImage(String url) {
		// Null, empty or malformed urls fall through to the placeholder.
		if (null != url && !url.isEmpty())
			try {
				return new ImageIcon(new URL(url));
			} catch (Exception e) {
				LoggingManager.warn(BalancedImageArea.class, "Failed to build image", e);
			}
		return buildMIA(this);
	}

	/**
	 * Placeholder cache keyed by color and shared by all instances; access is synchronized on the
	 * map because resolveImage calls buildMIA from background load threads.
	 */
	private static Map<Color, ImageIcon> MIA = new HashMap<Color, ImageIcon>();

	public static ImageIcon buildMIA(ImageObserver observer, Color color) {
		synchronized (MIA) {
			ImageIcon icon = MIA.get(color);
			if (null != icon)
				return icon;

			int fontSize = 150;

			BufferedImage bImg = JAdvImageFactory.newLabelImage("?", D20LF.F.common(fontSize), color);
			int h = bImg.getHeight();
			BufferedImage argbImg = JAdvImageFactory.newImageARGB(bImg.getWidth(), h);
			Graphics g = argbImg.getGraphics();
			// Drawing at a negative y of 10% of the height shifts the glyph upward; for a label
			// 200 pixels high it is drawn at y -20, and its top is clipped by the same-size ARGB
			// image.
			g.drawImage(bImg, 0, (-(int) (h * 0.1)), observer);
			g.dispose();
			ImageIcon img = new ImageIcon(argbImg);
			MIA.put(color, img);
			return img;
		}
	}

	static ImageIcon buildMIA(ImageObserver observer) {
		return buildMIA(observer, Color.BLACK);
	}
}
