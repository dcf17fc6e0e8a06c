/*
 * Converts a campaign's legacy handouts, stored in refs.meta as a map of short ids to
 * HandoutReference objects that point at outside files or URLs, into one HandoutTemplate XML file
 * per id. It then rewrites refs.meta as a map of StoredHandoutReference objects. process(campaign)
 * loads the legacy map, converts each entry, and saves the new map last. If the directory or
 * refs.meta is missing, the map is empty, or its first value is not a HandoutReference, nothing
 * changes.
 */
package com.calsatro.d20.dm;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.console.handout.Console_HandoutLibrary;
import com.calsatro.d20.dm.handout.HandoutReference;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class UpgradeLegacyHandoutsLogic {

	private UpgradeLegacyHandoutsLogic() {
	}

	private static File getRefsFile(File dir) {
		File ref = new File(dir, "refs.meta");
		return ref;
	}

	private static Map<Short, HandoutReference> loadLegacyMap(File dir) throws Exception {
		// Check if a legacy File exists
		File fileRefs = getRefsFile(dir);
		if (!fileRefs.isFile())
			return null;

		// Load whatever is there at their fileRefs
		Map<Short, HandoutReference> map = (Map<Short, HandoutReference>) XML.fromXML(fileRefs);

		// An empty map is treated as nothing to upgrade, and it also guarantees that the
		// first-value check below has an element to read.
		if (map.isEmpty())
			return null;

		// Check if the Legacy Handouts are in use
		if (!(map.values().iterator().next() instanceof HandoutReference))
			return null;

		return map;
	}

	static void process(CampaignBootstrap_DM campaign) throws Exception {
		File dir = new File(campaign.getStored(), "handout");
		if (!dir.isDirectory()) {
			LoggingManager.info(UpgradeLegacyHandoutsLogic.class, "stored/handouts does not exist");
			return;
		}

		Map<Short, HandoutReference> legacyMap = loadLegacyMap(dir);

		if (null == legacyMap)
			return;

		LoggingManager.info(UpgradeLegacyHandoutsLogic.class, "Upgrading legacy handouts...");
		Map<Short, StoredHandoutReference> map = new HashMap<Short, StoredHandoutReference>();
		for (Map.Entry<Short, HandoutReference> entry : legacyMap.entrySet()) {
			// An exception in any entry leaves refs.meta unchanged, though .obj files written for
			// earlier entries remain.
			process(map, entry.getKey(), entry.getValue(), dir);
		}
		// Save refs again
		XML.toXML(map, getRefsFile(dir), true);
	}

	private static void process(Map<Short, StoredHandoutReference> map, Short id, HandoutReference legacyRef, File dir) throws Exception {
		// The template file is named after the id, so id 7 becomes 7.obj in the handout directory.
		File file = new File(dir, id.toString() + ".obj");

		HandoutTemplate template = new HandoutTemplate();
		template.setName(legacyRef.getName());
		template.setModule(legacyRef.getModule());

		StoredHandoutReference ref = new StoredHandoutReference(template);
		ref.setID(legacyRef.getID());
		ref.setBornOnDate(legacyRef.getBornOnDate());
		ref.setCategory(legacyRef.getCategory());

		String type = legacyRef.getFileType();
		String location = legacyRef.getLocation();

		// Only the type "url" keeps the location as a link; every other type reads the location as
		// a file path.
		if ("url".equals(type)) {
			template.setType(HandoutTemplate.DataType.URL);
			template.assignURL(location);
		} else {
			String extension = getExtension(location);
			template.setFilenameExtension(extension);
			template.setType(Console_HandoutLibrary.getHandoutType(extension));
			byte[] data = loadLegacyData(location);
			// A missing or unreadable source still yields a stored template, just without raw
			// data.
			if (null != data)
				template.assignRawData(data);
		}

		map.put(id, ref);

		XML.toXML(template, file, true);
	}

	private static byte[] loadLegacyData(String filename) {
		File file = new File(filename);
		if (!file.isFile()) {
			LoggingManager.warn(UpgradeLegacyHandoutsLogic.class, "The legacy handout source file could not be found: " + filename);
			return null;
		}

		try {
			return FileLibrary.getBytesFromSmallFile(file);
		} catch (IOException ioe) {
			LoggingManager.warn(UpgradeLegacyHandoutsLogic.class, "Failed to read legacy file", ioe);
			return null;
		}
	}

	private static String getExtension(String filename) {
		String ext = "";
		int i = filename.lastIndexOf('.');
		// Requiring i > 0 and i before the last character gives "png" for "Map.PNG" but "" for
		// ".hidden" or "file.".
		if (i > 0 && i < filename.length() - 1) {
			ext = filename.substring(i + 1).toLowerCase();
		}

		return ext;
	}
}
