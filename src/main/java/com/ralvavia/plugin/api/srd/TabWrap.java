package com.ralvavia.plugin.api.srd;

import com.evrenix.jfx.thread.BlockerRegion;

import javafx.scene.Node;
import javafx.scene.control.Tab;

/**
 * A tab whose content sits in a blocker region, so work for the tab can cover it while it runs.
 */
public abstract class TabWrap {

	private final Tab _tab;
	private final BlockerRegion _blocker;

	protected TabWrap(final String name) {
		_blocker = new BlockerRegion();
		_tab = new Tab(name);
		_tab.setContent(_blocker);
	}

	public final Tab peekTab() {
		return _tab;
	}

	public final BlockerRegion peekBlocker() {
		return _blocker;
	}

	/** Replaces what the tab shows; safe from any thread. */
	protected final void pokeContent(final Node content) {
		_blocker.pokeContent(content);
	}
}
