package com.calsatro.d20.common.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Floor tiles scaled to the current cell size, by tile id. Each id holds one size; caching it at
 * another size replaces it. The least recently used id goes when the cache is full.
 */
public final class ZoomedImageCache {

	private final LinkedHashMap<Short, BufferedImage> _images;

	public ZoomedImageCache(final int capacity) {
		_images = new LinkedHashMap<Short, BufferedImage>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Short, BufferedImage> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized boolean isCached(final short id, final int width, final int height) {
		BufferedImage img = _images.get(id);
		return null != img && img.getWidth() == width && img.getHeight() == height;
	}

	public synchronized Image fetch(final short id) {
		return _images.get(id);
	}

	/**
	 * Scales the source to the given size and keeps the result. A missing source, or one that is
	 * not loaded yet, is returned as is and not kept.
	 */
	public synchronized Image cache(final short id, final Image source, final int width, final int height, final ImageObserver observer) {
		if (null == source || width <= 0 || height <= 0)
			return source;
		if (source.getWidth(observer) <= 0 || source.getHeight(observer) <= 0)
			return source;

		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = scaled.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.drawImage(source, 0, 0, width, height, observer);
		g2.dispose();

		_images.put(id, scaled);
		return scaled;
	}

	public synchronized void flush() {
		_images.clear();
	}
}
