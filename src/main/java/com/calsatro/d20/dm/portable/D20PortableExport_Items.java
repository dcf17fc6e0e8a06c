package com.calsatro.d20.dm.portable;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.res.server.CategoryExportEntities;

/**
 * The item images to export along with creatures: the image of every item they carry.
 */
public class D20PortableExport_Items extends CategoryExportEntities {

	public D20PortableExport_Items() {
		super(ImageProvider.Categories.ITEM);
	}

	/**
	 * Items without an image (id 0) add nothing; an image shared by several items is kept once.
	 */
	public void addCreatureItems(CreatureTemplate template) {
		for (ItemTemplate item : template.getItems().accessItems()) {
			short id = item.accessImageID();
			if (0 != id)
				addID(id);
		}
	}
}
