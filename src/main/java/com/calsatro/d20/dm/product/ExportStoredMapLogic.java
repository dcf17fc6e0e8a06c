/*
 * Exports the blueprint's maps, each packed into its own ball with the images it uses.
 * defineExportables gathers floor image ids (FLR), creature portrait ids (CTR) and item image ids
 * (ITEM) into one ResExportables. The base exports these images into the ball beside the map's XML
 * under maps/.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.ExportSelectedTask;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.res.server.CategoryExportEntities;
import com.calsatro.res.server.ResExportables;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;
import java.util.List;

/**
 * Exports the Product's Maps into the archive folder "maps".
 */
final class ExportStoredMapLogic extends ExportStoredRefLogic<DMMapModel, StoredMapReference> {
	@Override
	protected String peekType() {
		return "Map";
	}

	@Override
	protected String peekCategory() {
		return "maps";
	}

	@Override
	protected String peekExtension() {
		return "d20_map";
	}

	@Override
	protected List<Short> peekIDs(ProductBlueprintModel blueprint) {
		return blueprint.getMaps();
	}

	@Override
	protected List<StoredMapReference> allReferences(DM dm) throws UserVisibleException {
		return dm.accessStoredMaps();
	}

	@Override
	protected String deriveName(DMMapModel item) {
		return item.getName();
	}

	@Override
	protected boolean isBalled() {
		return true;
	}

	/**
	 * The map's floor images (ids past the reserved colours and patterns) and image layers, its
	 * creatures' portraits, and the images of their items and of the items on the map.
	 */
	@Override
	protected ResExportables defineExportables(DMMapModel map) {
		ResExportables exportables = new ResExportables();
		CategoryExportEntities floor = new CategoryExportEntities("FLR");
		CategoryExportEntities creatures = new CategoryExportEntities("CTR");
		List<CreatureTemplate> templates = new ArrayList<CreatureTemplate>();

		// Both floor grids are scanned and a null grid is skipped. Only ids above 256 are kept:
		// 257 is added, 256 and below are not.
		for (short[][] layer : new short[][][] { map.peekFloor(), map.peekFloor0() })
			if (null != layer)
				for (short[] row : layer)
					for (short id : row)
						if (id > 256)
							floor.addID(id);

		// Auto-scaling image ids are added to FLR without the 256 filter.
		for (Short id : map.accessBundle_AutoScalingImage().accessImageIDs())
			floor.addID(id.shortValue());

		for (AbstractCreatureInPlay mob : map.getCreatures()) {
			CreatureTemplate template = mob.getTemplate();
			// Every creature's image id is added here, with no range check on it.
			creatures.addID(template.getImageID());
			templates.add(template);
		}

		exportables.put(floor.getCategory(), floor);
		exportables.put(creatures.getCategory(), creatures);

		// The templates collected above are passed so their items' images join the same
		// exportables.
		ExportSelectedTask.populateCreatureItems(templates, exportables);
		CategoryExportEntities items = exportables.get("ITEM");
		// If the call above created no ITEM entry, one is made here so the map's own items can
		// still be added.
		if (null == items) {
			items = new CategoryExportEntities("ITEM");
			exportables.put(items.getCategory(), items);
		}
		// Items lying on the map add their image ids to the same ITEM set as the creatures' items.
		for (ItemInPlay item : map.getItems())
			items.addID(item.accessItem().accessImageID());
		return exportables;
	}
}
