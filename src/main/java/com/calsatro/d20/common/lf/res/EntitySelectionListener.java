package com.calsatro.d20.common.lf.res;

/**
 * Told when an entity (image) is picked in a CategoryEntityChooserView.
 */
public interface EntitySelectionListener {
	void entitySelected(short id);
}
