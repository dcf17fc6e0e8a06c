/*
 * Turns a file key shaped type/name.ext into the type label and name shown in an import list row,
 * and holds that row's selection flag and colour. formatType tries four static label lookups in
 * turn and returns the first match. Both format methods log their own failures and return "?!?"
 * instead of throwing.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import org.apache.log4j.Level;

public final class ImportableContent {

	/**
	 * Returns the text before the first '/'. For example, "CTR/Goblin.png" gives "CTR", and a key
	 * with no '/' gives null.
	 */
	public static String resolveType(String fileKey) {
		int index = fileKey.indexOf('/');
		if (index == -1)
			return null;

		String type = fileKey.substring(0, index);
		return type;
	}

	public static String formatRES(String type) {
		if (type == null)
			return null;

		if ("CTR".equals(type))
			return "Creature Image";

		if ("FLR".equals(type))
			return "Map Tile Image";

		if ("SCRIPT".equals(type))
			return "game system core file";

		if ("ITEM".equals(type))
			return "Item Image";

		return null;
	}

	public static String formatLibrary(String type) {
		if ("creature".equals(type))
			return "Creature";

		if ("handout".equals(type))
			return "Handout";

		if ("maps".equals(type))
			return "Map";

		if ("feature".equals(type))
			return "Feature/Spell";

		if ("pool".equals(type))
			return "Template";

		if ("script".equals(type))
			return "Script";

		if ("trigger".equals(type))
			return "Trait/Item";

		return null;
	}

	public static String formatRules(String type) {
		if ("ManuallySpecified".equals(type))
			return "Game Rule Set";

		return null;
	}

	public static String formatFile(String type) {
		if ("rules".equalsIgnoreCase(type))
			return "Hot JAR addon";

		if ("SCRIPT".equalsIgnoreCase(type))
			return "game system script file";

		return null;
	}

	/**
	 * New rows start selected until they are cleared or toggled.
	 */
	private boolean _selected = true;

	private String rowColor;


	public String getRowColor() {
		return rowColor;
	}

	public void setRowColor(String rowColor) {
		this.rowColor = rowColor;
	}

	public boolean isSelected() {
		return _selected;
	}

	public void setSelected(boolean selected) {
		_selected = selected;
	}

	public void toggleSelected() {
		_selected = _selected ? false : true;
	}

	private final String _fileKey;

	public ImportableContent(String fileKey) {
		_fileKey = fileKey;
	}

	public String getFileKey() {
		return _fileKey;
	}

	public String formatType() {
		try {
			String type = resolveType(_fileKey);
			if (null != type) {
				String res;
				// The order of lookups decides overlaps. formatRES matches exactly and goes first,
				// while formatFile ignores case, so "SCRIPT" gives "game system core file" and
				// "script" gives "game system script file" before formatLibrary is tried.
				res = formatRES(type);
				if (null != res)
					return res;

				res = formatFile(type);
				if (null != res)
					return res;

				res = formatLibrary(type);
				if (null != res)
					return res;

				res = formatRules(type);
				if (null != res)
					return res;
			}else{
				// With no '/', the whole key goes into the error message in place of a null type.
				type = _fileKey;
			}

			throw new Exception("Unrecognized type: "+ type);
		}catch (Exception e) {
			// The stack trace is logged only when debug logging is on. Otherwise a single warning
			// carries just the message.
			if( LoggingManager.isLoggingEnabled(ImportableContent.class, Level.DEBUG_INT) ){
				LoggingManager.debug(ImportableContent.class, "Failed to formatType", e);
			}else{
				LoggingManager.warn(ImportableContent.class, "Failed to formatType: "+ e.getMessage());
			}
			
			return "?!?";
		}
	}

	public String formatName() {
		try {
			// For example, "CTR/Goblin.png" gives "Goblin.png", then "Goblin", then the decoded
			// text. A key with no '/' keeps its whole text, and one with no '.' makes substring
			// throw, so "?!?" is returned.
			String type = _fileKey.substring(_fileKey.indexOf('/') + 1);
			type = type.substring(0, type.lastIndexOf('.'));
			type = FileLibrary.decodeIllegalCharacters(type);

			return type;
		}catch (Exception e) {
			if( LoggingManager.isLoggingEnabled(ImportableContent.class, Level.DEBUG_INT) ){
				LoggingManager.debug(ImportableContent.class, "Failed to formatName", e);
			}else{
				LoggingManager.warn(ImportableContent.class, "Failed to formatName: "+ e.getMessage());
			}
			
			return "?!?";
		}
	}
}
