package com.calsatro.d20.dm;

import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.item.ItemCatalogModel;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts the items an older campaign kept as stored objects (stored/item, ids in refs.meta, each
 * item in <id>.obj) into the campaign's item catalog, which the items library merges from. Items
 * whose name the catalog already holds are skipped; refs.meta is then renamed so the conversion
 * runs once.
 */
final class UpgradeLegacyItemsLogic {

	private static final String LEGACY_CATEGORY = "item";

	private UpgradeLegacyItemsLogic() {
	}

	static void process(CampaignBootstrap_DM campaign) throws Exception {
		File dir = new File(campaign.getStored(), LEGACY_CATEGORY);
		File fileRefs = new File(dir, "refs.meta");
		if (!fileRefs.isFile()) {
			LoggingManager.info(UpgradeLegacyItemsLogic.class, "No legacy stored items");
			return;
		}

		Map<Short, ?> refs = (Map<Short, ?>) XML.fromXML(fileRefs);
		if (null == refs || refs.isEmpty())
			return;

		LoggingManager.info(UpgradeLegacyItemsLogic.class, "Upgrading legacy items...");

		File fileCatalog = campaign.getItemCatalogFile();
		ItemCatalogModel catalog = ItemCatalogModel.load(fileCatalog);

		Set<String> known = new HashSet<String>();
		for (ItemTemplate item : catalog.accessItems())
			known.add(item.getName());

		List<ItemTemplate> upgraded = new ArrayList<ItemTemplate>();
		for (Short id : refs.keySet()) {
			File fileItem = new File(dir, id.toString() + ".obj");
			if (!fileItem.isFile()) {
				LoggingManager.warn(UpgradeLegacyItemsLogic.class, "Missing legacy item: " + fileItem);
				continue;
			}
			try {
				ItemTemplate item = (ItemTemplate) XML.fromXML(fileItem);
				if (known.add(item.getName()))
					upgraded.add(item);
			} catch (Exception e) {
				LoggingManager.warn(UpgradeLegacyItemsLogic.class, "Failed to read legacy item: " + fileItem, e);
			}
		}

		if (!upgraded.isEmpty()) {
			catalog.addItems(upgraded);
			ItemCatalogModel.save(catalog, fileCatalog);
		}
		LoggingManager.info(UpgradeLegacyItemsLogic.class, "Upgraded " + upgraded.size() + " legacy items");

		if (!fileRefs.renameTo(new File(dir, "refs.meta.upgraded")))
			LoggingManager.warn(UpgradeLegacyItemsLogic.class, "Failed to retire " + fileRefs);
	}
}
