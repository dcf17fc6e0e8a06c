/*
 * Adapts the creature class game file to the decoder contract by going through the DM's creature
 * class binder rather than parsing lines. getFile stores the DM it is given, and decode and
 * archive read that stored DM, so getFile must run first on the same instance. Templates become
 * lines through each template's own encode.
 */
package com.ralvavia.temp_extraction.plugin.feature.util.file.decoder;

import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.dm.DM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * decodes CreatureClassTemplate
 * TAKE CARE - important thing is that classes are loaded from file. EXACTLY save/load. 
 * 
 * 
 */
public class CreatureClassTemplateDecoder implements FileDecoder<CreatureClassTemplate> {

	public static final String DELIMITER = "\u007c";
	private static final Logger lg = Logger.getLogger(CreatureClassTemplateDecoder.class);
	public static final String KEY = "CreatureClassTemplate";
	private DM _dm;
	

	/* (non-Javadoc)
	 * @see com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.FileDecoder#getFile(com.calsatro.d20.dm.DM)
	 */
	@Override
	public File getFile(DM dm) {
		try {
			_dm = dm; 
			return dm.accessGameFile(AbstractApp.ManualGameCategory.CLASSES);
		} catch (Exception e) {
			lg.debug(e);
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.FileDecoder#decode(java.util.List)
	 */
	@Override
	public List<CreatureClassTemplate> decode(List<String> fileContent) {
		CreatureClassBinder binder = _dm.accessBinder_CreatureClass();
		List<CreatureClassTemplate> retv = new ArrayList<>();
		try {
			// The passed lines are ignored; content comes from the binder reading the file itself,
			// and a load failure is only logged, so whatever classes the binder already holds are
			// still returned.
			binder.load(_dm.accessGameFile(AbstractApp.ManualGameCategory.CLASSES));
		} catch (Exception e) {
			lg.error("Could not load from classes.txt", e);
		}
		//for each class from binder, enable and populate list. 
		binder.getClasses().forEach((k, v) -> {
			v.setEnabled(true);
			// A template stored under several keys is added once, using equals.
			if(!retv.contains(v)) retv.add(v);
		});
		
		return retv;
	}
	
	@Override
	public List<String> encode(List<CreatureClassTemplate> objects) {
		List<String> res = new ArrayList<>();
		for (CreatureClassTemplate template : objects) {
			res.add(template.encode());
		}
		return res;
	}

	@Override
	public List<String> archive(List<String> original, List<CreatureClassTemplate> selected) {
		System.out.println("attempting to archive...");
		
		List<CreatureClassTemplate> archive = new ArrayList<>();
		//also accounting for custom classes? 
		List<CreatureClassTemplate> source = _dm.accessBinder_CreatureClass().getFullCreatureClassTemplateArrayList();
		for (CreatureClassTemplate cts : source) {
			for (CreatureClassTemplate select : selected) {
				// Names match case-insensitively, so selecting "fighter" archives "Fighter"; a
				// template matching two selected entries is added twice, which removeAll
				// tolerates.
				if (cts.getName().equalsIgnoreCase(select.getName())) archive.add(cts);
			}
			
		}
		source.removeAll(archive);
		
		//have original contents be list of the remaining templates, encoded
		
		original = new ArrayList<>();
		
		// The returned lines are rebuilt from the binder's remaining templates; the lines passed
		// in as original are never read.
		for (CreatureClassTemplate cts : source) {
			original.add(cts.encode());
		}
		return original;
	}
}
