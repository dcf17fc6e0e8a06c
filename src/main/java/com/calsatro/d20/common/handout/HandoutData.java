package com.calsatro.d20.common.handout;

import com.calsatro.d20.dm.handout.HandoutTemplate;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The content of a handout as sent to a player: the raw bytes (or the URL's bytes for a URL
 * handout), the type and file extension, and the roll table the handout offers. A template holds
 * no roll table, so the table is empty and there are no dice.
 */
public final class HandoutData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HandoutTemplate.DataType _type;
	private final byte[] _data;
	private final String _filenameExtension;
	private final HashMap<String, String> _table;
	private final String _dice;

	public HandoutData(HandoutTemplate template) {
		_type = template.getType();
		_data = (HandoutTemplate.DataType.URL == _type) ? template.accessURL() : template.accessRawData();
		_filenameExtension = template.getFilenameExtension();
		_table = new HashMap<String, String>();
		_dice = null;
	}

	public HandoutTemplate.DataType getType() {
		return _type;
	}

	public byte[] getData() {
		return _data;
	}

	public String getFilenameExtension() {
		return _filenameExtension;
	}

	/**
	 * Roll results keyed by a number or a "low-high" range.
	 */
	public HashMap<String, String> getTable() {
		return _table;
	}

	public String getDice() {
		return _dice;
	}
}
