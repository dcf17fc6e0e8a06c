package com.calsatro.d20.common.live.content;

import javax.swing.JPanel;

/**
 * One tab of the admin manager. The manager activates a tab each time it is selected and
 * deactivates it when another tab is selected.
 */
public abstract class AbstractManageArea extends JPanel {
	private static final long serialVersionUID = 1L;

	public void activate() {
		activateInitial();
	}

	/**
	 * Work to do each time the tab comes to the front, e.g. moving the focus or starting a timer.
	 */
	protected void activateInitial() {
	}

	public void deactivate() {
	}
}
