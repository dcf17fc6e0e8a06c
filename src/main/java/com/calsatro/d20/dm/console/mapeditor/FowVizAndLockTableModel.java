package com.calsatro.d20.dm.console.mapeditor;

/**
 * Visibility/lock table of fog-of-war regions. Regions also change on the map (modes, toggles,
 * automatic reveal), so every refresh of the table drops the cached buttons and rebuilds them from
 * the regions' current state.
 */
public abstract class FowVizAndLockTableModel<T> extends VizAndLockTableModel<T> {

	@Override
	public void fireTableDataChanged() {
		clearButtonCaches();
		super.fireTableDataChanged();
	}
}
