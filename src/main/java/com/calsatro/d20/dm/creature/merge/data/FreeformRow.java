package com.calsatro.d20.dm.creature.merge.data;

/**
 * One known freeform spell at its level.
 */
final class FreeformRow {
	final Byte _level;
	final String _spellName;

	FreeformRow(Byte level, String spellName) {
		_level = level;
		_spellName = spellName;
	}
}
