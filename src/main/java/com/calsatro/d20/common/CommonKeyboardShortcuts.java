package com.calsatro.d20.common;

import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.gamelog.EnhancedGameLogGump;
import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.common.options.OptionsGump;
import com.calsatro.d20.common.options.dice.CoreDiceGump;
import com.calsatro.d20.common.util.WebHelpAction;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.mainmenu.MainMenu;

import java.awt.event.InputEvent;

import javax.swing.KeyStroke;

/**
 * Builds the key strokes of the hot key tables and binds the shortcuts both apps share. Key
 * strokes carry the modifier masks AbstractKeyTrigger reads (Alt, Ctrl, Shift).
 */
public final class CommonKeyboardShortcuts {

	private CommonKeyboardShortcuts() {
	}

	public static KeyStroke normal(int keyCode) {
		return KeyStroke.getKeyStroke(keyCode, 0);
	}

	public static KeyStroke onCtrl(int keyCode) {
		return KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_DOWN_MASK);
	}

	public static KeyStroke onAlt(int keyCode) {
		return KeyStroke.getKeyStroke(keyCode, InputEvent.ALT_DOWN_MASK);
	}

	public static KeyStroke onShift(int keyCode) {
		return KeyStroke.getKeyStroke(keyCode, InputEvent.SHIFT_DOWN_MASK);
	}

	/**
	 * Runs during app init, before the main menu exists, so every gump is looked up when its key
	 * is pressed.
	 */
	public static void apply(final AbstractApp<?> app) {
		ToggleGumpTrigger[] triggers = {
				new GumpClassTrigger(CommonHotKeys.Gump.CORE_DICE, CoreDiceGump.class),
				new GumpClassTrigger(CommonHotKeys.Gump.GAME_LOG, EnhancedGameLogGump.class),
				new ToolTrigger(CommonHotKeys.Gump.GAME_TOOLS, MainMenu.TOOL_NAME_GAME),
				new GumpClassTrigger(CommonHotKeys.Gump.OPTIONS, OptionsGump.class),
				new GumpClassTrigger(CommonHotKeys.Gump.ROSTER, RosterGump.class),
		};
		for (ToggleGumpTrigger trigger : triggers) {
			trigger.bind(app);
		}

		app.registerKeyTrigger(new AbstractKeyTrigger(CommonHotKeys.WEB_HELP) {
			@Override
			protected void trigger() {
				WebHelpAction.launchWebHelp(app.accessFrame());
			}
		});
	}

	/**
	 * A hot key that shows its gump, or closes it when it is already topmost.
	 */
	public abstract static class ToggleGumpTrigger {
		private final KeyStroke _hotKey;

		protected ToggleGumpTrigger(KeyStroke hotKey) {
			_hotKey = hotKey;
		}

		/**
		 * The gump to toggle, or null when the app has none now.
		 */
		protected abstract TabletopGump resolveGump(AbstractApp<?> app);

		public final AbstractKeyTrigger bind(final AbstractApp<?> app) {
			return app.registerKeyTrigger(new AbstractKeyTrigger(_hotKey) {
				@Override
				protected void trigger() {
					// A null gump makes the tabletop tell the user the window is not relevant now.
					app.accessTabletop().toggleGump(resolveGump(app));
				}
			});
		}
	}

	public static class GumpInstanceTrigger extends ToggleGumpTrigger {
		private final TabletopGump _gump;

		public GumpInstanceTrigger(KeyStroke hotKey, TabletopGump gump) {
			super(hotKey);
			_gump = gump;
		}

		@Override
		protected TabletopGump resolveGump(AbstractApp<?> app) {
			return _gump;
		}
	}

	public static class GumpClassTrigger extends ToggleGumpTrigger {
		private final Class<? extends TabletopGump> _gumpClass;

		public GumpClassTrigger(KeyStroke hotKey, Class<? extends TabletopGump> gumpClass) {
			super(hotKey);
			_gumpClass = gumpClass;
		}

		@Override
		protected TabletopGump resolveGump(AbstractApp<?> app) {
			return app.accessTabletop().retrieveGump(_gumpClass);
		}
	}

	/**
	 * Toggles the tools gump of that name (see MainMenu.TOOL_NAME_GAME / TOOL_NAME_DRAW).
	 */
	public static class ToolTrigger extends ToggleGumpTrigger {
		private final String _toolName;

		public ToolTrigger(KeyStroke hotKey, String toolName) {
			super(hotKey);
			_toolName = toolName;
		}

		@Override
		protected TabletopGump resolveGump(AbstractApp<?> app) {
			return app.accessMenu().accessTools(_toolName);
		}
	}
}
