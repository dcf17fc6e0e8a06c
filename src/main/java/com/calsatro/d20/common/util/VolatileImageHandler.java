package com.calsatro.d20.common.util;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.VolatileImage;
import java.util.function.Consumer;

/**
 * Renders a frame into an accelerated image and draws it. The frame is rendered anew on every
 * draw; when the image's contents are lost, or it no longer suits the screen, it is rebuilt and
 * the frame rendered again.
 */
public final class VolatileImageHandler {

	private final Component _component;
	private final int _width, _height;
	private final boolean _translucent;
	private final Consumer<Graphics2D> _renderer;
	private VolatileImage _image;

	/**
	 * @param translucent true when the frame may leave parts transparent
	 * @param renderer paints the frame, starting from an empty image
	 */
	public VolatileImageHandler(Component component, int width, int height, boolean translucent, Consumer<Graphics2D> renderer) {
		_component = component;
		_width = Math.max(1, width);
		_height = Math.max(1, height);
		_translucent = translucent;
		_renderer = renderer;
	}

	private GraphicsConfiguration peekConfiguration() {
		GraphicsConfiguration gc = _component.getGraphicsConfiguration();
		if (null == gc)
			gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		return gc;
	}

	private void createImage(GraphicsConfiguration gc) {
		if (null != _image)
			_image.flush();
		_image = gc.createCompatibleVolatileImage(_width, _height,
				_translucent ? Transparency.TRANSLUCENT : Transparency.OPAQUE);
	}

	private void render() {
		GraphicsConfiguration gc = peekConfiguration();
		if (null == _image || _image.validate(gc) == VolatileImage.IMAGE_INCOMPATIBLE)
			createImage(gc);

		Graphics2D g2 = _image.createGraphics();
		try {
			if (_translucent) {
				g2.setComposite(AlphaComposite.Clear);
				g2.fillRect(0, 0, _width, _height);
				g2.setComposite(AlphaComposite.SrcOver);
			}
			_renderer.accept(g2);
		} finally {
			g2.dispose();
		}
	}

	public synchronized void draw(Graphics2D g2, int x, int y) {
		do {
			render();
			g2.drawImage(_image, x, y, null);
		} while (_image.contentsLost());
	}

	/**
	 * The image of the last frame, rendered first when there is none yet.
	 */
	public synchronized VolatileImage getImage() {
		if (null == _image || _image.contentsLost())
			render();
		return _image;
	}
}
