/*
 * Table model listing fog-of-war polygons in the DM map editor, one row per Polygon, with a column
 * per property. Text cells are read and written straight on the polygon, while shadow, label and
 * center-on-region cells are buttons cached per polygon in three maps. The label, shadow,
 * visibility and lock toggles flip a polygon flag and schedule a map redraw, and the center button
 * passes the polygon to the map view's demandFoWPolygon. The label and shadow buttons also drop
 * their cache entry so the next resolve builds a button with the new icon and tooltip.
 * clearButtonCaches empties these maps along with the superclass caches.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.FowVizAndLockTableModel;
import com.calsatro.lf.table.ButtonizedTableValue;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

final class FogOfWarTableModel extends FowVizAndLockTableModel<Polygon> {
	/**
	 * ALL holds eleven headers whose positions must match the index constants below, since
	 * resolveValue, isCellEditable and setValueAt switch on those indices; for example index 3 is
	 * headed "Size" and shows getHeightSize, and index 5 is headed "Label" and shows the
	 * public/private flag.
	 */
	interface C {
		String[] ALL = {"", "Name", "Elevation", "Size", "", "Label", "Group", "Type", "", "", ""};
		int VIZ = 0;

		int NAME = 1;
		int ELEVATION = 2;
		int HEIGHT = 3;
		int SHOWLABEL = 4;
		int PUBLIC = 5;
		int GROUP = 6;
		int TYPE = 7;
		int SHADOW = 8;
		int LOCK = 9;
		int DEMAND = 10;
	}

	private final Map<Polygon, ButtonizedTableValue> _buttonsShadow;
	private final Map<Polygon, ButtonizedTableValue> _buttonShowLabel;
	private final Map<Polygon, ButtonizedTableValue> _buttonsDemand;
	private final DM _dm;

	FogOfWarTableModel(DM dm) {
		_dm = dm;

		_buttonsShadow = new HashMap<Polygon, ButtonizedTableValue>();
		_buttonShowLabel = new HashMap<Polygon, ButtonizedTableValue>();
		_buttonsDemand = new HashMap<Polygon, ButtonizedTableValue>();
	}

	@Override
	public String[] declareColumns() {
		return C.ALL;
	}

	@Override
	public Object resolveValue(final Polygon row, int column) {
		switch (column) {
		case C.VIZ:
			return resolveViz(row);
		case C.NAME:
			return row.getName();
		case C.DEMAND:
			return resolveDemand(row);
		case C.ELEVATION:
			return row.getHeightElevation();
		case C.HEIGHT:
			return row.getHeightSize();
		case C.PUBLIC:
			return row.isPublicLabel() ? "Public": "Private";
		case C.SHOWLABEL:
			return resolveShowLabel(row);
		case C.SHADOW:
			return resolveShadow(row);
		case C.GROUP:
			return row.getGroup();
		case C.TYPE:
			return row.getType();
		case C.LOCK:
			return resolveLock(row);
		default:
			// Any column index outside 0 to 10 shows "?".
			return "?";
		}
	}

	/**
	 * The center-on-region button does not change with the polygon's state, so it stays cached
	 * once built until the button caches are cleared.
	 */
	private ButtonizedTableValue resolveDemand(final Polygon row) {
		ButtonizedTableValue button = _buttonsDemand.get(row);
		if (null != button) {
			return button;
		}

		class ToggleAction extends AbstractAction {
			ToggleAction() {
				String ttip = "Center map to this region.";
				putValue(AbstractAction.SHORT_DESCRIPTION, ttip);
			}

			@Override
			public void actionPerformed(ActionEvent ae) {
				toggleDemand(row);
			}
		}

		button = new ButtonizedTableValue(
				LAF.Button.png("viewHandout", new ToggleAction()));

		_buttonsDemand.put(row, button);

		return button;
	}

	private void toggleDemand(final Polygon item) {
		_dm.accessMapView().demandFoWPolygon(item);
	}

	private ButtonizedTableValue resolveShowLabel(final Polygon row) {
		ButtonizedTableValue button = _buttonShowLabel.get(row);
		if (null != button) {
			return button;
		}

		class ToggleAction extends AbstractAction {
			ToggleAction(boolean show) {
				String ttip = "This " + row.getType();

				ttip += (show ? " shows the label and elevation"
						: " does NOT shows the label and elevation");

				putValue(AbstractAction.SHORT_DESCRIPTION, ttip);
			}

			public void actionPerformed(ActionEvent ae) {
				toggleShowLabel(row);

				// Removing the entry makes the next resolveShowLabel build a button matching the
				// flipped flag, for example vizShown becomes vizHidden.
				_buttonShowLabel.remove(row);
			}
		}

		button = row.isShowLabel() ? new ButtonizedTableValue(LAF.Button.png("vizShown",
				new ToggleAction(true))) : new ButtonizedTableValue(LAF.Button.png(
				"vizHidden", new ToggleAction(false)));

		_buttonShowLabel.put(row, button);

		return button;
	}

	private ButtonizedTableValue resolveShadow(final Polygon row) {
		ButtonizedTableValue button = _buttonsShadow.get(row);
		if (null != button) {
			return button;
		}

		class ToggleAction extends AbstractAction {
			ToggleAction(boolean shadow) {
				String ttip = "This " + row.getType();

				ttip += (shadow ? " interacts with Shadowcasting"
						: " does NOT interact with Shadowcasting");

				putValue(AbstractAction.SHORT_DESCRIPTION, ttip);
			}

			public void actionPerformed(ActionEvent ae) {
				toggleShadow(row);

				// As with the label button, the next resolve rebuilds with vizInteractive or
				// vizPassive to match the new flag.
				_buttonsShadow.remove(row);
			}
		}

		button = row.isShadow() ? new ButtonizedTableValue(LAF.Button.png("vizInteractive",
				new ToggleAction(true))) : new ButtonizedTableValue(LAF.Button.png(
				"vizPassive", new ToggleAction(false)));

		_buttonsShadow.put(row, button);

		return button;
	}

	private void toggleShowLabel(final Polygon item) {
		item.setShowLabel(!item.isShowLabel());

		refreshMap();
	}

	private void toggleShadow(final Polygon item) {
		item.setShadow(!item.isShadow());

		refreshMap();
	}

	@Override
	protected boolean acceptsFilter(Polygon dataObject, String filter) {
		// Every polygon passes every filter string.
		return true;
	}

	@Override
	protected boolean isItemVisible(Polygon item) {
		return item.isVisible();
	}

	@Override
	protected void toggleVisibility(Polygon item) {
		item.setVisible(!item.isVisible());
		refreshMap();
	}

	private void refreshMap() {
		Runnable tsk = new Runnable() {
			public void run() {
				GenericMapView mapView = _dm.accessMapView();
				mapView.makeBufferDirty();
				mapView.refresh();
			}
		};

		// invokeLater runs the redraw on the event dispatch thread after the current event, so a
		// button action's cache removal happens before the map refreshes.
		SwingUtilities.invokeLater(tsk);
	}

	@Override
	protected boolean isItemLocked(Polygon item) {
		return item.isTranslationLock();
	}

	@Override
	protected void toggleLocked(Polygon item) {
		item.setTranslationLock(!item.isTranslationLock());
		refreshMap();
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only text and value cells are editable; the VIZ, SHOWLABEL, SHADOW, LOCK and DEMAND
		// button columns are not.
		return (columnIndex == C.NAME || columnIndex == C.GROUP
				|| columnIndex == C.TYPE || columnIndex == C.PUBLIC
				|| columnIndex == C.ELEVATION || columnIndex == C.HEIGHT);
	}

	@Override
	public void setValueAt(Object val, int rowIndex, int columnIndex) {
		Polygon row = accessRow(rowIndex);

		// Only type, elevation and size edits redraw the map; name, group and public/private edits
		// change the polygon alone.
		if (C.NAME == columnIndex) {
			row.setName(val.toString());
		} else if (C.GROUP == columnIndex) {
			row.setGroup(val.toString());
		} else if (C.TYPE == columnIndex) {
			// The value must be a Polygon.Types or the cast throws ClassCastException.
			row.setType((Polygon.Types) val);
			refreshMap();
		} else if (C.ELEVATION == columnIndex) {
			// Text that is not a number makes Double.parseDouble throw NumberFormatException,
			// leaving the polygon unchanged.
			row.setHeightElevation(Double.parseDouble(val.toString()));
			refreshMap();
		} else if (C.HEIGHT == columnIndex) {
			row.setHeightSize(Double.parseDouble(val.toString()));
			refreshMap();
		} else if (C.PUBLIC == columnIndex) {
			// Only "private", in any case, sets the label private; any other text, for example
			// "Public" or "yes", makes it public.
			if (val.toString().equalsIgnoreCase("private")) {
				row.setPublicLabel(false);
			} else {
				row.setPublicLabel(true);
			}
		}
	}

	@Override
	protected String formatToggleTooltip(boolean visible) {
		return visible ? "Active" : "Inactive";
	}

	@Override
	protected void clearButtonCaches() {
		// The superclass caches are cleared first, then the three local button maps, so the next
		// resolve rebuilds the shadow, label and demand buttons.
		super.clearButtonCaches();

		_buttonsShadow.clear();
		_buttonShowLabel.clear();
		_buttonsDemand.clear();
	}
}
