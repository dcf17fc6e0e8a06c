package com.calsatro.d20.common.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;

import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.io.Serializable;

public class PublicItemInPlay
		extends GenericMapObject
		implements Serializable {
	private ItemTemplate _item;

	public PublicItemInPlay(ItemTemplate item) {
		this._item = item;
	}

	/**
	 * The UIN is set before mimic. The item template is shared with the source, not copied.
	 */
	public PublicItemInPlay(PublicItemInPlay item) {
		this.setUIN(item.getUIN());
		this.mimic(item);


		_item = item.accessItem();
	}

	/**
	 * A public item is one already screened for the players, so it is shown (DM.MASK_NONE). The
	 * DM's items keep their own mask.
	 */
	public int getVisibilityMask() {
		return DM.MASK_NONE;
	}

	/**
	 * Shown regardless of fog of war (mask DM.MASK_NONE).
	 */
	public boolean isVisible() {
		return DM.MASK_NONE == getVisibilityMask();
	}

	/**
	 * Whether to draw the item by its mask alone: hidden for DM.MASK_ALL, shown for
	 * DM.MASK_NONE; a fog-of-war mask needs the DM's fog check, so it is not drawn from here.
	 */
	public boolean determineIfItemIsVisible() {
		int mask = getVisibilityMask();
		return mask != DM.MASK_ALL && mask == DM.MASK_NONE;
	}

	@Override
	public String getName() {
		// A null template gives a placeholder name instead of throwing.
		return (null == this._item) ? "Busted Item" : _item.accessName();
	}

	@Override
	public void paint(AbstractApp<?> app, Graphics2D g2, final ImageProvider imgProvider, ImageObserver observer, final Rectangle itemBounds, final int pixelsPerCell, final boolean visible, final boolean showRotatedPic, final boolean showRotatedArrow, final boolean showDamage, final CreatureStatusBinder binder, final boolean showBorder, final D20PreferenceModel_Units units) {
		Image img = peekPrimaryImage(imgProvider);
		int w = pixelsPerCell;
		int h = pixelsPerCell;
		// Centres a one-cell square in the bounds. Width 100 with 40 pixels per cell gives x+30;
		// an odd difference rounds down.
		int destX1 = itemBounds.x + (itemBounds.width - w) / 2;
		int destY1 = itemBounds.y + (itemBounds.height - h) / 2;
		int destX2 = destX1 + w;
		int destY2 = destY1 + h;
		Composite comp = g2.getComposite();
		// Items that are not visible are drawn at 55% opacity. The composite is restored
		// afterwards so later painting is not translucent.
		if (!visible)
			GenericMapView.goTranslucent(g2, 0.55F);
		g2.drawImage(img, destX1, destY1, destX2, destY2, 0, 0,
				img.getWidth(observer),
				img.getHeight(observer), observer);
		if (!visible)
			g2.setComposite(comp);
	}


	@Override
	public Rectangle getFootprint() {
		// Items always occupy exactly one cell.
		return new Rectangle(getLocation(), new Dimension(1, 1));
	}

	public ItemTemplate accessItem() {
		return _item;
	}

	@Deprecated
	public String getEncodedItem() {
		if (_item == null)
			return null;
		return _item.encode();
	}

	@Deprecated
	public void setEncodedItem(String encoded) {
		_item = ItemTemplate.decode(encoded);
	}


	@Override
	public Image peekPrimaryImage(ImageProvider imgProvider) {
		// Requires a non-null item template; unlike getName there is no fallback here.
		return imgProvider.getItemImage(_item.accessImageID());
	}
}
