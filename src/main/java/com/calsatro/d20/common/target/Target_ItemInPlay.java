/*
 * Targets an item in play. Name and footprint come straight from the wrapped item, the image is
 * fetched from the ImageProvider by the item's image ID, and it always reports itself visible.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Image;
import java.awt.Rectangle;

public class Target_ItemInPlay extends Target_Abstract {
	
	private PublicItemInPlay _item;

	public Target_ItemInPlay(PublicItemInPlay item) {
		_item = item;
	}

	public PublicItemInPlay getItem() {
		return _item;
	}

	public String declareName() {
		return _item.getName();
	}

	public Image declareImage(ImageProvider in) {
		return in.getItemImage(_item.accessItem().accessImageID());
	}

	@Override
	public Rectangle accessFootprint()
	{
		return _item.getFootprint();
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}
}
