/*
 * Extends the public item view with DM-side state: a visibility mask, starting at fog of war, and
 * an unknown flag. Visibility comes from the mask, and the DM's fog-of-war check runs only when
 * the mask is neither all nor none. Copies and public views are built from this object.
 */
package com.calsatro.d20.dm.game;

import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.MapAccess;
import com.calsatro.common.ObjectLibrary;

public final class ItemInPlay extends PublicItemInPlay
	{
	public ItemInPlay(ItemTemplate item)
		{
		super(item);
		}
	
	public ItemInPlay makeCopy()
		{
		// The template goes through the library's serialization clone before wrapping, and then
		// both flags are copied so the copy keeps this item's visibility state.
		ItemInPlay item = new ItemInPlay( (ItemTemplate)ObjectLibrary.deepCloneUsingSerialization(accessItem()) );
		item._visibilityMask = _visibilityMask;
		item._isUnknown = _isUnknown;
		return item;
		}
	
	private int _visibilityMask = DM.MASK_FOW;
    private boolean _isUnknown = false;

    public int getVisibilityMask()
		{
		return _visibilityMask;
		}

	public void setVisibilityMask(int mask)
		{
		_visibilityMask = mask;
		}
	
	public void setUnknown(boolean unknown)
        {
        _isUnknown = unknown;
        }
	
	public boolean isUnknown()
		{
		return _isUnknown;
		}
	
	public boolean isVisible()
		{
		// This check ignores fog; only a mask of exactly MASK_NONE counts as visible.
		return DM.MASK_NONE == _visibilityMask;
		}

	public boolean determineIfItemIsVisible(DM dm)
		{
		return determineIfItemIsVisible(dm, dm.buildDefaultMapAccess());
		}
	
	public boolean determineIfItemIsVisible(DM dm, MapAccess mapAccess)
		{
		int mask = _visibilityMask;
		// The mask must match exactly: MASK_ALL hides, MASK_NONE shows, and any other value falls
		// through to the fog-of-war test.
		boolean isVisible = mask==DM.MASK_ALL?false:
			mask==DM.MASK_NONE?true:
			!dm.isHiddenByFogOfWar(this, mapAccess);
		return isVisible;
		}
	
	public PublicItemInPlay makePublic()
		{
		PublicItemInPlay item = new PublicItemInPlay(this);
		return item;
		}
	
	@Deprecated
	public ItemInPlay()
		{
		this(null);
		}
	}
