/*
 * Renders a table cell holding a creature template as its picture, scaled to 32 pixels square. Any
 * other value goes to the parent renderer, which draws images as images and everything else as
 * text.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.Dimension;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

/**
 * Shows a creature cell as its picture.
 */
public class ScaledIconByCreatureImageIDCellRenderer extends ScaledIconCellRenderer {
	private static final Dimension SIZE = new Dimension(32, 32);

	private final ImageProvider _images;

	public ScaledIconByCreatureImageIDCellRenderer(ImageProvider images) {
		super(SIZE);
		_images = images;
	}

	/**
	 * Static so other code can build the same icon outside a table, given the template's image ID
	 * and an image provider.
	 */
	public static ImageIcon buildIcon(CreatureTemplate template, Dimension size, ImageProvider images, ImageObserver obs) {
		return IconFactory.newImageIcon(images.getCreatureImage(template.getImageID()), size, obs);
	}

	@Override
	protected ImageIcon resolveIcon(Object value) {
		if (value instanceof CreatureTemplate)
			return buildIcon((CreatureTemplate) value, SIZE, _images, this);
		return super.resolveIcon(value);
	}
}
