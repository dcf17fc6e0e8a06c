package com.calsatro.d20.dm.console;

import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Preview of a map being made from an image: the image at full size on the canvas color, with the
 * grid drawn every pixelsPerCell pixels. A partial square at the right or bottom edge counts as a
 * whole one, so the map always covers the whole image; the uncovered part shows the canvas color.
 */
final class MapDryDockView extends JComponent {
	private Image _img;
	private int _imgW, _imgH;
	private int _pixelsPerCell;
	private Color _colorGrid, _colorCanvas, _colorMask;

	MapDryDockView() {
		_pixelsPerCell = 50;
		_colorGrid = Color.WHITE;
		_colorCanvas = Color.BLACK;
		_colorMask = Color.BLACK;
		setOpaque(true);
	}

	void assignImage(Image img) {
		_img = img;
		_imgW = Math.max(1, img.getWidth(this));
		_imgH = Math.max(1, img.getHeight(this));
		updateSize();
	}

	int getPixelsPerCell() {
		return _pixelsPerCell;
	}

	void setPixelsPerCell(int pixelsPerCell) {
		_pixelsPerCell = Math.max(1, pixelsPerCell);
		updateSize();
	}

	Color getGridColor() {
		return _colorGrid;
	}

	void setGridColor(Color color) {
		_colorGrid = color;
	}

	Color getCanvasColor() {
		return _colorCanvas;
	}

	void setCanvasColor(Color color) {
		_colorCanvas = color;
		setBackground(color);
	}

	Color getMaskColor() {
		return _colorMask;
	}

	void setMaskColor(Color color) {
		_colorMask = color;
	}

	/**
	 * The map size in squares: the image size divided by pixels per square, rounded up. A 1000x700
	 * image at 70 gives 15x10.
	 */
	Dimension suggestMapSize() {
		return new Dimension(ceilDiv(_imgW, _pixelsPerCell), ceilDiv(_imgH, _pixelsPerCell));
	}

	private static int ceilDiv(int value, int divisor) {
		return (value + divisor - 1) / divisor;
	}

	private void updateSize() {
		Dimension squares = suggestMapSize();
		setPreferredSize(new Dimension(squares.width * _pixelsPerCell, squares.height * _pixelsPerCell));
		revalidate();
		repaint();
	}

	/**
	 * The floor image of the map: whole squares, the image at the top left, canvas color
	 * elsewhere. It has no alpha, so it can be written as JPG.
	 */
	BufferedImage resolveImage() {
		Dimension squares = suggestMapSize();
		BufferedImage bImg = new BufferedImage(squares.width * _pixelsPerCell, squares.height * _pixelsPerCell, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bImg.createGraphics();
		try {
			g2.setColor(_colorCanvas);
			g2.fillRect(0, 0, bImg.getWidth(), bImg.getHeight());
			g2.drawImage(_img, 0, 0, this);
		} finally {
			g2.dispose();
		}
		return bImg;
	}

	/**
	 * Lays the floor image with the given id over the whole map.
	 */
	void attachToMap(DMMapModel map, short id) {
		Dimension mapSize = map.getSize();
		AutoScalingImage asi = new AutoScalingImage(id, new Rectangle(0, 0, mapSize.width, mapSize.height), "Map Floor", true, false);
		map.accessBundle_AutoScalingImage().addASI(asi);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Dimension size = getSize();
		g2.setColor(_colorCanvas);
		g2.fillRect(0, 0, size.width, size.height);

		if (null == _img)
			return;

		g2.drawImage(_img, 0, 0, this);

		Dimension squares = suggestMapSize();
		int w = squares.width * _pixelsPerCell;
		int h = squares.height * _pixelsPerCell;
		g2.setColor(_colorGrid);
		g2.setStroke(new BasicStroke(1));
		for (int x = 0; x <= squares.width; x++)
			g2.drawLine(x * _pixelsPerCell, 0, x * _pixelsPerCell, h);
		for (int y = 0; y <= squares.height; y++)
			g2.drawLine(0, y * _pixelsPerCell, w, y * _pixelsPerCell);
	}
}
