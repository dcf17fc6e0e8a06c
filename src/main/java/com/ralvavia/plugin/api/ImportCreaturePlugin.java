package com.ralvavia.plugin.api;

import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.util.List;

/**
 * Reads creatures from files of one format.
 */
public interface ImportCreaturePlugin {

	String getPluginName();

	/** The files this plug-in reads, as offered in the file chooser. */
	FileFilterForExtension getPluginFileFilter();

	List<CreatureTemplate> importCreatures(CreatureImportServices services, ImportMessageLog log) throws ImportCreatureException;
}
