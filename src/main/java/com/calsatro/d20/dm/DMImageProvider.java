/*
 * Supplies images on the DM side by delegating to a RESServer, and offers static passes that clear
 * image ids whose data the server cannot fetch. resetMissingImageIDs visits a creature and its
 * carried items, or a map's items, floor cells and auto-scaling images. On any fetch exception it
 * sets that id to EMPTY, so later lookups use the empty image.
 */
package com.calsatro.d20.dm;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESServer;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.io.IOException;

import javax.swing.ImageIcon;

public class DMImageProvider extends ImageProvider {
	private final RESServer _res;

	public DMImageProvider(RESServer res) {
		_res = res;
	}

	@Override
	public Image getEntityAsImage(String category, short id)
			throws UnknownEntityException, IOException {
		return _res.getEntityAsImage(category, id);
	}

	@Override
	public byte[] getRawEntityData(String category, short id)
			throws UnknownEntityException, IOException {
		return _res.getRawEntityData(category, id);
	}

	@Override
	public ImageIcon getImageIcon(String category, short id)
			throws UnknownEntityException, IOException {
		// Decodes the raw bytes first; when that yields no usable width, it falls back to the
		// Image decoded by the server.
		ImageIcon icon = new javax.swing.ImageIcon(getRawEntityData(category, id));
		if(icon == null || icon.getIconWidth() <= 0)
			icon = new javax.swing.ImageIcon(getEntityAsImage(category, id));
		return icon;
	}

	public static void resetMissingImageIDs(RESServer res, AbstractCreatureInPlay mini) {
		try {
			short id = mini.getImageID();
			// Creature ids below NUM_RESERVED_IMAGES (128) are never fetched and so never reset;
			// only a fetch failure triggers the reset.
			if (id >= NUM_RESERVED_IMAGES)
				res.fetchEntityData(Categories.CREATURE, id);
		} catch (Exception e) {
			LoggingManager.warn(DM.class, "Resetting missing imageID for " + mini);
			mini.getTemplate().setImageID(EMPTY);
		}
		
		// Carried items are checked whether or not the creature's own id was reset.
		for(ItemTemplate item : mini.getTemplate().getItems().accessItems())
			resetMissingImageIDs(res, item);
	}
	
	public static void resetMissingImageIDs(RESServer res, DMMapModel map) {
		// Each item goes through the ItemTemplate overload, which uses the same 128 threshold.
		for( ItemInPlay item : map.getItems() )
			resetMissingImageIDs(res, item.accessItem());
		
		short[][] floor = map.peekFloor();
		for (int y = 0; y < floor.length; y++)
			for (int x = 0; x < floor[y].length; x++)
				try {
					// Only floor ids from 256 upward are fetched. A failed cell is set to EMPTY in the
					// array that peekFloor returned.
					if (floor[y][x] >= 256)
						res.fetchEntityData(Categories.FLOOR, floor[y][x]);
				} catch (Exception e) {
					LoggingManager.warn(DM.class, "Resetting missing imageID for " + y + "," + x);
					floor[y][x] = EMPTY;

				}		

		for(AutoScalingImage asi : map.accessBundle_AutoScalingImage().accessBundle())
			try {
				short id = asi.getID();
				// Same 256 threshold as the floor cells; ids below it are never fetched or reset.
				if (id >= 256)
					res.fetchEntityData(Categories.FLOOR, id);
			} catch (Exception e) {
				LoggingManager.warn(DM.class, "Resetting missing imageID for " + asi);
				asi.setID(EMPTY);
			}	
	}
	
	public static void resetMissingImageIDs(RESServer res, ItemTemplate item) {
		try {
			short id = item.accessImageID();
			if (id >= NUM_RESERVED_IMAGES)
				res.fetchEntityData(Categories.ITEM, id);
		} catch (Exception e) {
			LoggingManager.warn(DM.class, "Resetting missing imageID for " + item);
			item.assignImageID(EMPTY);
		}
	}
}
