/*
 * Shows a template's image id as a labeled merge row. updateContentMore also puts the matching
 * creature portrait on the label as an icon.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20ImageEffects;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The creature's portrait, shown as a 32 by 32 icon beside its image id.
 */
final class MergeableImageID extends MergeableLabeledValue<Short> {
	@Override
	protected String peekLabelText() {
		return "Image";
	}

	@Override
	protected void updateContentMore(JLabel label, Short data) {
		// The id is unboxed and looked up through the app's image provider.
		Image img = peekApp().accessImageProvider().getCreatureImage(data.shortValue());
		// When no image comes back, any old icon is cleared. Otherwise the image is rescaled, with
		// the label passed along to rescale.
		label.setIcon(null == img ? null : new ImageIcon(D20ImageEffects.rescale(img, 32, 32, label)));
	}

	@Override
	Short peekData(CreatureTemplate template) {
		return template.getImageID();
	}

	@Override
	void pokeData(CreatureTemplate template, Short data) {
		template.setImageID(data.shortValue());
	}
}
