package com.calsatro.lf.icon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * A busy spinner: a ring of spokes whose brightest spoke moves on one step per frame. With a
 * frame interval above 0 the icon moves on by itself and repaints the component it was last
 * painted on; with 0 the owner calls nextFrame().
 */
public class RepaintingIcon_Spinner implements Icon {

	private static final int SPOKES = 12;

	private final int _width;

	private final int _height;

	private Color _color = Color.BLACK;

	private int _frame = 0;

	private Timer _timer;

	private Component _lastPainted;

	public RepaintingIcon_Spinner(int width, int height) {
		_width = width;
		_height = height;
	}

	public void setColor(Color color) {
		_color = color;
	}

	/**
	 * Milliseconds between frames; 0 or less stops the icon's own timer.
	 */
	public void setFrameInterval(int millis) {
		if (null != _timer) {
			_timer.stop();
			_timer = null;
		}
		if (millis > 0) {
			_timer = new Timer(millis, e -> {
				nextFrame();
				Component c = _lastPainted;
				if (null != c)
					c.repaint();
			});
			_timer.start();
		}
	}

	public void nextFrame() {
		_frame = (_frame + 1) % SPOKES;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		_lastPainted = c;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int size = Math.min(_width, _height);
			double cx = x + _width / 2.0;
			double cy = y + _height / 2.0;
			double outer = size / 2.0 - 1;
			double inner = outer / 2.0;
			g2.setStroke(new BasicStroke(Math.max(1f, size / 12f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (int i = 0; i < SPOKES; i++) {
				int age = (_frame - i + SPOKES) % SPOKES;
				int alpha = Math.max(30, 255 - age * (225 / SPOKES));
				Color color = null == _color ? Color.BLACK : _color;
				g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha * color.getAlpha() / 255));
				double angle = 2 * Math.PI * i / SPOKES;
				double sin = Math.sin(angle), cos = Math.cos(angle);
				g2.drawLine((int) Math.round(cx + inner * sin), (int) Math.round(cy - inner * cos), (int) Math.round(cx + outer * sin), (int) Math.round(cy - outer * cos));
			}
		} finally {
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth() {
		return _width;
	}

	@Override
	public int getIconHeight() {
		return _height;
	}
}
