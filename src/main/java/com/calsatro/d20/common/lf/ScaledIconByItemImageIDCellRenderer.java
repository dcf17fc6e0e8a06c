/*
 * Renders a table cell holding an item template as its picture, scaled to a square of the size
 * given at construction. Any other value is handled by the parent renderer.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.Dimension;

import javax.swing.ImageIcon;

/**
 * Shows an item cell as its picture, size pixels square.
 */
public class ScaledIconByItemImageIDCellRenderer extends ScaledIconCellRenderer {
	private final ImageProvider _images;
	private final Dimension _size;

	public ScaledIconByItemImageIDCellRenderer(ImageProvider images, int size) {
		super(new Dimension(size, size));
		_images = images;
		// Kept here because the parent keeps its own size private; both hold the same value.
		_size = new Dimension(size, size);
	}

	@Override
	protected ImageIcon resolveIcon(Object value) {
		if (value instanceof ItemTemplate)
			return IconFactory.newImageIcon(_images.getItemImage(((ItemTemplate) value).accessImageID()), _size, this);
		return super.resolveIcon(value);
	}
}
