package com.ralvavia.temp_extraction.plugin.feature.util.file.decoder;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * decodes the campaign's legacy item catalog, one encoded item a line,
 * for the items library
 */
public class ItemsDecoder implements FileDecoder<FeatureTrigger> {

	private static final Logger lg = Logger.getLogger(ItemsDecoder.class);

	@Override
	public File getFile(DM dm) {
		try {
			return dm.accessCampaignConcrete().getItemCatalogFile();
		} catch (Exception e) {
			lg.debug(e);
			return null;
		}
	}

	/**
	 * Blank and "#" lines are skipped; every item decoded is an enabled library entry.
	 */
	@Override
	public List<FeatureTrigger> decode(List<String> fileContent) {
		List<FeatureTrigger> items = new ArrayList<>();
		for (String line : fileContent) {
			ItemTemplate item = decodeItem(line);
			if (item != null) {
				items.add(item);
			}
		}
		return items;
	}

	@Override
	public List<String> encode(List<FeatureTrigger> objects) {
		List<String> lines = new ArrayList<>();
		for (FeatureTrigger trigger : objects) {
			if (trigger instanceof ItemTemplate) {
				lines.add(((ItemTemplate) trigger).encode());
			}
		}
		return lines;
	}

	/**
	 * Drops the lines of the selected items (matched by name) and blank lines; what is left is
	 * returned.
	 */
	@Override
	public List<String> archive(List<String> original, List<FeatureTrigger> selected) {
		List<String> archive = new ArrayList<>();
		for (String line : original) {
			if (line.trim().isEmpty()) {
				archive.add(line);
				continue;
			}
			ItemTemplate item = decodeItem(line);
			if (item != null) {
				for (FeatureTrigger select : selected) {
					if (Objects.equals(item.getName(), select.getName())) {
						archive.add(line);
						break;
					}
				}
			}
		}
		original.removeAll(archive);
		return original;
	}

	private ItemTemplate decodeItem(String line) {
		String text = line.trim();
		if (text.isEmpty() || text.startsWith("#")) {
			return null;
		}
		try {
			ItemTemplate item = ItemTemplate.decode(text);
			if (item.getName() == null || item.getName().isEmpty()) {
				return null;
			}
			item.setEnabled(true);
			return item;
		} catch (Exception e) {
			lg.warn("Malformed item " + text, e);
			return null;
		}
	}
}
