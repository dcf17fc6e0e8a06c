/*
 * Table model listing scaled images with six columns: visibility, name, sticky, width, height and
 * lock. Each column index in C matches a header position in C.ALL. The visibility and lock columns
 * rely on hooks the base class calls. The sticky column is a per-row button kept in a cache. Name,
 * width and height are editable, and width or height edits rewrite the image footprint and redraw
 * the map view.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.table.ButtonizedTableValue;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;

final class ScaledImageTableModel extends VizAndLockTableModel<AutoScalingImage> {
	interface C {
		/**
		 * Headers are empty for the visibility, sticky and lock columns, which show buttons rather
		 * than text.
		 */
		String[] ALL = {"", "Name", "", "W", "H", ""};
		int VIZ = 0;
		int NAME = 1;
		int STICKY = 2;
		int W = 3;
		int H = 4;
		int LOCK = 5;
	}

	private final DM _dm;

	/**
	 * Cache of sticky buttons keyed by row, so the same button object is returned until that row's
	 * sticky state is toggled.
	 */
	private final Map<AutoScalingImage, ButtonizedTableValue> _buttonsSticky;

	ScaledImageTableModel(DM dm) {
		_dm = dm;

		_buttonsSticky = new HashMap<>();
	}

	@Override
	public String[] declareColumns() {
		return C.ALL;
	}

	@Override
	public Object resolveValue(final AutoScalingImage row, int column) {
		switch (column) {
			case C.VIZ: {
				return resolveViz(row);
			}
			case C.NAME: {
				return row.getName();
			}
			case C.STICKY: {
				return resolveSticky(row);
			}
			case C.W: {
				return row.getFootprint().width;
			}
			case C.H: {
				return row.getFootprint().height;
			}
			case C.LOCK: {
				return resolveLock(row);
			}
			default: {
				// Any column index outside 0 to 5 shows "?".
				return "?";
			}
		}
	}

	private ButtonizedTableValue resolveSticky(AutoScalingImage row) {
		ButtonizedTableValue button = _buttonsSticky.get(row);
		if (null != button)
			return button;

		class ToggleAction extends AbstractAction {
			ToggleAction(String tooltip) {
				putValue(SHORT_DESCRIPTION, tooltip);
			}
			@Override
			public void actionPerformed(ActionEvent ae) {
				row.setSticky(!row.isSticky());
				// Dropping the cached button makes the next resolveSticky build a new one for the
				// new state, e.g. a sticky row clicked becomes non-sticky and is redrawn with the
				// "unsticky" icon and tooltip.
				_buttonsSticky.remove(row);
			}
		}

		button = row.isSticky() ? new ButtonizedTableValue(LAF.Button.png("sticky", new ToggleAction("This Tile is sticky."))) : new ButtonizedTableValue(LAF.Button.png("unsticky", new ToggleAction("This Tile is not sticky.")));

		_buttonsSticky.put(row, button);

		return button;
	}

	@Override
	protected boolean isItemVisible(AutoScalingImage item) {
		return item.determineIfItemIsVisible();
	}

	@Override
	protected void toggleVisibility(AutoScalingImage item) {
		item.toggleVisibility();
		GenericMapView mapView = _dm.accessMapView();
		// The buffer is marked dirty before refresh so the redraw reflects the changed visibility.
		mapView.makeBufferDirty();
		mapView.refresh();
	}

	@Override
	protected String formatToggleTooltip(boolean visible) {
		return visible ? "Visible" : "Not visible";
	}

	@Override
	protected boolean isItemLocked(AutoScalingImage item) {
		return item.isLocked();
	}

	@Override
	protected void toggleLocked(AutoScalingImage item) {
		item.setLocked(!item.isLocked());
	}

	@Override
	protected boolean acceptsFilter(AutoScalingImage dataObject, String filter) {
		// Every row passes the filter, whatever the text.
		return true;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only name, W and H accept edits; the visibility, sticky and lock cells are buttons.
		return ((C.NAME == columnIndex || C.W == columnIndex || C.H == columnIndex));
	}

	@Override
	public void setValueAt(Object val, int rowIndex, int columnIndex) {
		AutoScalingImage row = accessRow(rowIndex);
		// The literal 1 is the same column as C.NAME.
		if (1 == columnIndex)
			row.setName(val.toString());
		else {
			// parse an integer and apply...or not
			try {
				// For example, entering "12" in the W column sets the footprint width to 12. Text
				// like "abc" throws here, is caught below and logged, and the footprint is left
				// unchanged.
				int num = Integer.parseInt(val.toString());
				Rectangle footprint = row.getFootprint();
				switch (columnIndex) {
					case C.W:
						footprint.width = num;
						break;
					case C.H:
						footprint.height = num;
						break;
					default:
						break;
				}
				// The edited rectangle is passed back through setFootprint, and then the map view
				// is dirtied and refreshed so the new size is drawn.
				row.setFootprint(footprint);
				GenericMapView mapView = _dm.accessMapView();
				mapView.makeBufferDirty();
				mapView.refresh();
			}
			catch (Exception e) {
				LoggingManager.severe(ScaledImageTableModel.class, "Failed to parse column: " + columnIndex + " for value: " + val, e);
			}
		}
	}
}
