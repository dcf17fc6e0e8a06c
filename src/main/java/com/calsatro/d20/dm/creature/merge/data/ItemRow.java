package com.calsatro.d20.dm.creature.merge.data;

/**
 * One spell an item can cast, at its level.
 */
final class ItemRow {
	final Byte _level;
	final String _spellName;

	ItemRow(Byte level, String spellName) {
		_level = level;
		_spellName = spellName;
	}
}
