package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.gamelog.GameLogEntry;

/**
 * Told when a creature speaks in character (says, does, whispers...).
 */
public interface CreatureDialogListener {
	void recognizeDialog_Speech(GameLogEntry entry);
}
