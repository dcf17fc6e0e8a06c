/*
 * Binds the Judge's hot keys on a DM: five gump or tool toggles plus three key triggers for saving
 * the game and maps, recentring the player maps, and saving the current map.
 */
package com.calsatro.d20.dm;

import com.calsatro.d20.common.CommonKeyboardShortcuts;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.dm.command.DMSaveGameAndMapsCommand;
import com.calsatro.d20.dm.dlc.DownloadedContentGump;
import com.calsatro.d20.dm.game.ActiveEffectsGump;

final class JudgeKeyboardShortcuts {

	private JudgeKeyboardShortcuts() {
	}

	/**
	 * dm is final because the anonymous triggers below capture it and use it when a key fires,
	 * long after apply returns.
	 */
	static void apply(final DM dm) {
		// The library toggles take the existing instances from dm's menu, so the menu must be
		// available before this runs. The others name a gump class or a tool.
		CommonKeyboardShortcuts.ToggleGumpTrigger[] triggers = {
				new CommonKeyboardShortcuts.GumpInstanceTrigger(JudgeHotKeys.Gump.LIBRARY, dm.accessMenu().accessLibrary()),
				new CommonKeyboardShortcuts.GumpInstanceTrigger(JudgeHotKeys.Gump.LIBRARY_RULES, dm.accessMenu().accessRulesLibrary()),
				new CommonKeyboardShortcuts.GumpClassTrigger(JudgeHotKeys.Gump.DOWNLOADS, DownloadedContentGump.class),
				new CommonKeyboardShortcuts.ToolTrigger(JudgeHotKeys.Gump.DRAW_TOOLS, "Draw Tools"),
				new CommonKeyboardShortcuts.GumpClassTrigger(JudgeHotKeys.Gump.ACTIVE_EFFECTS, ActiveEffectsGump.class),
		};
		// Each toggle registers itself with dm; the array lets all five be bound the same way.
		for (CommonKeyboardShortcuts.ToggleGumpTrigger trigger : triggers) {
			trigger.bind(dm);
		}

		dm.registerKeyTrigger(new AbstractKeyTrigger(JudgeHotKeys.QUICK_SAVE) {
			@Override
			protected void trigger() {
				// A fresh command is built on each key press and run with a null argument.
				new DMSaveGameAndMapsCommand(dm).execute(null);
			}
		});
		dm.registerKeyTrigger(new AbstractKeyTrigger(JudgeHotKeys.CENTER_MAPS) {
			@Override
			protected void trigger() {
				dm.synchronizePlayerMapFocus();
			}
		});
		dm.registerKeyTrigger(new AbstractKeyTrigger(JudgeHotKeys.QUICK_SAVE_MAP) {
			@Override
			protected void trigger() {
				dm.accessMaps().saveCurrentMap();
			}
		});
	}
}
