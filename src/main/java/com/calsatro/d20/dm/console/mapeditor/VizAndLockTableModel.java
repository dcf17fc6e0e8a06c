/*
 * Subclasses report each item's visible and locked state and carry out the toggles, and resolveViz
 * and resolveLock turn that state into cached button cells. A click calls the subclass toggle,
 * evicts that item's cached button and fires a row update, so the repaint calls resolve again and
 * builds a button from the new state.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.LAF;
import com.calsatro.lf.table.AbstractTableModelBackedByFilteredList;
import com.calsatro.lf.table.ButtonizedTableValue;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;

/**
 * Filtered table of map things that can be shown/hidden and locked, with a button cell for each.
 * The buttons are cached per row; a toggle drops the row's button so the next paint shows the new
 * state, and assigning a new list drops them all.
 */
public abstract class VizAndLockTableModel<T> extends AbstractTableModelBackedByFilteredList<T> {
	/**
	 * Keyed by the item itself, so equals and hashCode of T decide which rows share a cached
	 * button.
	 */
	private final Map<T, ButtonizedTableValue> _buttonsViz = new HashMap<T, ButtonizedTableValue>();
	private final Map<T, ButtonizedTableValue> _buttonsLock = new HashMap<T, ButtonizedTableValue>();

	protected abstract boolean isItemVisible(T item);

	protected abstract void toggleVisibility(T item);

	protected abstract String formatToggleTooltip(boolean visible);

	protected abstract boolean isItemLocked(T item);

	protected abstract void toggleLocked(T item);

	protected final ButtonizedTableValue resolveViz(final T row) {
		ButtonizedTableValue button = _buttonsViz.get(row);
		if (null != button)
			return button;

		// State is read once here; the icon and tooltip keep it until the entry is evicted.
		boolean visible = isItemVisible(row);
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Toggle, evict, then notify: notifying before the eviction would let the repaint
				// reuse the stale button.
				toggleVisibility(row);
				_buttonsViz.remove(row);
				recognizeRowChanged(row);
			}
		};
		action.putValue(AbstractAction.SHORT_DESCRIPTION, formatToggleTooltip(visible));

		button = new ButtonizedTableValue(LAF.Button.png(visible ? "vizShown" : "vizHidden", action));
		_buttonsViz.put(row, button);
		return button;
	}

	protected final ButtonizedTableValue resolveLock(final T row) {
		ButtonizedTableValue button = _buttonsLock.get(row);
		if (null != button)
			return button;

		boolean locked = isItemLocked(row);
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				toggleLocked(row);
				_buttonsLock.remove(row);
				recognizeRowChanged(row);
			}
		};
		action.putValue(AbstractAction.SHORT_DESCRIPTION, locked ? "Locked in place" : "Free to move");

		button = LAF.Button.lock(locked, action);
		_buttonsLock.put(row, button);
		return button;
	}

	private void recognizeRowChanged(T row) {
		// An item filtered out of view gives -1 and no event is fired, though its cached button is
		// already gone.
		int index = accessFilteredList().indexOf(row);
		if (index >= 0)
			fireTableRowsUpdated(index, index);
	}

	protected void clearButtonCaches() {
		_buttonsViz.clear();
		_buttonsLock.clear();
	}

	@Override
	public void assignList(List<T> listData) {
		// Cleared first so no button made for an item of the old list is reused.
		clearButtonCaches();
		super.assignList(listData);
	}
}
