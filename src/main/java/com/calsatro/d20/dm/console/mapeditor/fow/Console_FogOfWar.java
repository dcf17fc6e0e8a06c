/*
 * Builds the Fog of War console: a mode area and a filterable table of the current map's
 * fog-of-war polygons, with the table's selection kept in step with the selection of the
 * fog-of-war map instrument in both directions. The constructor creates the instrument, hooks its
 * selection and the game model, and registers hot keys, but the table is only built by
 * buildContent_Initial, and refreshTable does nothing until then. Refreshes are queued on the
 * Swing event thread and rebuild the filtered polygon list from the current map. Two flags,
 * _selectCascade and _externalCascade, stop selection changes from echoing between the table and
 * the instrument.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GameModelListener;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapDependent;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.console.Console_Abstract_Game;
import com.calsatro.d20.dm.console.creature.FilterWriter;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.map.instrument.fow.EasyMode;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.calsatro.d20.dm.map.instrument.fow.ModeBase;
import com.calsatro.d20.dm.map.instrument.fow.PolySelection;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.table.DefaultTableButtonMouseAdapter;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Console_FogOfWar extends Console_Abstract_Game implements MapDependent {
	private final DM _dm;

	final MapInstrument_FogOfWar _instrument;
	private FogOfWarTableModel _model;
	private MultiSortTable _table;
	private JComponent _areaTable;
	private final D20FilterMVC _mvcFilter;
	private final FilterWriter _filterWriter;
	private JCheckBox _checkSnap, _checkKnotSnap, _checkVisible, _checkNegative;
	private ModeArea _areaModes;

	public Console_FogOfWar(DM dm) {
		_dm = dm;

		// The instrument gets this console as a back-reference and is handed to the DM before its
		// selection listener is attached.
		_instrument = new MapInstrument_FogOfWar(dm, this);
		dm.pokeFowInstrument(_instrument);
		_instrument.accessSelection().addChangeListener(new InstrumentListener());

		Class<?> clazz = Console_FogOfWar.class;
		_mvcFilter = FilterWriter.buildFilter(dm, clazz);
		_filterWriter = new FilterWriter(dm, clazz, _mvcFilter, "FoW");

		// Population, actives and initiative-mode changes in the game model each trigger a table
		// refresh.
		_dm.accessGameNative().addGameModelListener(new GumpUpdaterWhenModelChanges());

		registerKeyTriggers();
	}

	public MapInstrument_FogOfWar getInstrument() {
		return _instrument;
	}

	/**
	 * Mirrors the instrument's polygon selection into the table; _selectCascade is raised in a
	 * try/finally so the table selection events this causes are dropped by TableToMapSelector, and
	 * the flag is cleared even if selecting throws.
	 */
	private class InstrumentListener implements PolySelection.Listener {
		public void updated(List<Polygon> selected) {
			if (_selectCascade)
				LoggingManager.debug(Console_FogOfWar.class, "Ignoring update from Instrument due to cascade.");
			else {
				LoggingManager.debug(Console_FogOfWar.class, "Responding to update from Instrument.");
				_selectCascade = true;

				try {
					// A HashSet gives fast contains checks while scanning the filtered list.
					int[] rows = resolveSelected(new HashSet<>(selected));
					LoggingManager.debug(Console_FogOfWar.class, "Selecting " + rows.length + " in table.");

					if (rows.length > 0) {
						// Rows are sorted ascending before being applied as model-row selection.
						Arrays.sort(rows);
						_table.setSelectedModelRows(rows);
						_table.scrollSelectionToVisible();
					} else
						_table.clearSelection();
				} finally {
					_selectCascade = false;
				}
			}
		}

		/**
		 * Maps selected polygons to their indices in the filtered list; the array is sized to the
		 * smaller of the selection and the list, so with 3 selected among 10 listed it holds 3
		 * indices, and the scan stops once it is full.
		 */
		private int[] resolveSelected(Set<Polygon> selected) {
			List<Polygon> list = _model.accessFilteredList();
			int size = list.size(),
					maximumAllowedSize = Math.min(selected.size(), size);
			int[] rows = new int[maximumAllowedSize];

			int i = 0;
			for (int j = 0; j < size; j++) {
				if (i >= maximumAllowedSize) {
					LoggingManager.debug(Console_FogOfWar.class, "Preventing overflow, i: " + i);
					break;
				}

				Polygon region = list.get(j);
				if (selected.contains(region))
					rows[i++] = j;
			}

			return rows;
		}
	}

	/**
	 * The two mask toggles set the Show Outlines box to the inverse of the returned show flag; the
	 * null check covers hot keys pressed before buildTable has created the box.
	 */
	private void registerKeyTriggers() {
		_dm.registerKeyTrigger(new AbstractKeyTrigger(JudgeHotKeys.Map.TOGGLE_FOW) {
			protected void trigger() {
				boolean show = _dm.accessMapViewNative().toggleShowMask();
				if (null != _checkVisible)
					_checkVisible.setSelected(!show);
			}
		});
		_dm.registerKeyTrigger(new AbstractKeyTrigger(JudgeHotKeys.Map.TOGGLE_PC_FOW) {
			protected void trigger() {
				boolean show = _dm.accessMapViewNative().togglePCMask();
				if (null != _checkVisible)
					_checkVisible.setSelected(!show);
			}
		});

		_dm.registerKeyTrigger(new AbstractKeyTrigger(JudgeHotKeys.Map.TOGGLE_VISIBILITY_MODE) {
			protected void trigger() {
				// Switches the instrument to its visibility mode.
				_instrument.setMode(_instrument.getVisibilityMode());
			}
		});

		_dm.registerKeyTrigger(new AbstractKeyTrigger(JudgeHotKeys.Map.TOGGLE_NEGATIVE_SPACE) {
			protected void trigger() {
			}
		});
	}

	@Override
	public String getName() {
		return "Fog of War";
	}

	private JComponent _area;

	/**
	 * _slider must exist before establishContent runs, since the table layout reads and reuses it;
	 * its empty top area is replaced by the mode view, and the divider is set at 152 only after
	 * content is in place.
	 */
	protected JComponent buildContent_Initial() {
		_area = PanelFactory.newClearPanel();
		_areaModes = new ModeArea(this);
		_areaModes.buildView();

		_slider = LAF.Area.split(true, LAF.Area.clear(), buildTable());

		_areaModes.addChangeListener(event -> establishContent());

		establishContent();

		_slider.setDividerLocation(152);

		return _area;
	}

	/**
	 * Chooses one of three layouts: the easy-mode wrapper when the easyFOW preference is on,
	 * otherwise the mode view above the table in the split pane when the mode area asks for the
	 * polygon table, otherwise the mode view alone.
	 */
	public void establishContent() {
		_area.removeAll();

		if (_dm.accessPreferences().accessBoolean("easyFOW")) {
			JComponent area = LAF.Area.clear();
			area.setBorder(D20LF.Brdr.padded(4));
			area.add(EasyMode.wrap(_areaModes.peekMapControlArea()));
			// Turns easy mode off, saves preferences, and rebuilds this panel so the advanced
			// layout appears at once.
			class LeaveEasyAction extends AbstractAction {
				LeaveEasyAction() {
					super("Enable Advanced Fog of War");
				}

				@Override
				public void actionPerformed(ActionEvent ae) {
					_dm.accessPreferences().assignBoolean("easyFOW", false);
					_dm.savePreferences();
					establishContent();
				}
			}
			area.add(LAF.Button.alternate(new LeaveEasyAction()), BorderLayout.SOUTH);

			_area.add(area);

		} else if (_areaModes.peekShowPolygonTable()) {
			// The divider location is saved and restored around setTopComponent so switching
			// layouts keeps the user's split position.
			int dividerLocation = _slider.getDividerLocation();
			_slider.setTopComponent(_areaModes.getView());
			_area.add(_slider);
			_slider.setDividerLocation(dividerLocation);
		} else {
			_area.add(_areaModes.getView());
		}

		// validate and repaint are needed after removeAll and add for Swing to lay out and show
		// the new children.
		_area.validate();
		_area.repaint();
	}

	/**
	 * Delete in the table removes the instrument's selected polygons, which match the table
	 * selection through the two-way sync.
	 */
	private class Typer extends KeyPressedAdapter {
		public void pressedDelete() {
			_instrument.deleteSelectedPolygons();
		}
	}

	private JComponent buildTable() {
		_model = new FogOfWarTableModel(_dm);

		_table = LAF.Table.common();
		_table.setRowHeight(24);
		_table.setModel(_model);

		TableColumnModel columnModel = _table.getColumnModel();

		// Walks column indices from last to first and caps widths by index: 40 for column 0, 20
		// for the narrow columns, 145 for columns 3 and 4.
		int i = FogOfWarTableModel.C.ALL.length;
		while (i-- > 0) {
			if (i == 0)
				columnModel.getColumn(i).setMaxWidth(40);

			if (i == 1 || i == 10 || i == 9 || i == 11 || i == 5)
				columnModel.getColumn(i).setMaxWidth(20);

			if (i == 3 || i == 4)
				columnModel.getColumn(i).setMaxWidth(145);
		}

		// Column 8 edits through a combo of valid polygon types and column 6 through valid share
		// types, both capped at 50.
		TableColumn column = columnModel.getColumn(8);
		column.setMaxWidth(50);
		column.setCellEditor(new DefaultCellEditor(D20LF.Spcl.combo(Polygon.Types.peekValid())));

		TableColumn shareType = columnModel.getColumn(6);
		shareType.setMaxWidth(50);
		shareType.setCellEditor(new DefaultCellEditor(D20LF.Spcl.combo(Polygon.ShareTypes.peekValid())));

		_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_table.addKeyListener(new Typer());

		// _checkNegative must exist before refreshMapDependentWidgets runs at the end of this
		// method and again in each queued refresh.
		_checkNegative = LAF.Check.common(new ToggleNegativeAction());

		// refreshTable is queued with invokeLater, so rows are filled after this method returns
		// and the selection listener below is already attached.
		refreshTable();
		_table.getSelectionModel().addListSelectionListener(new TableToMapSelector());

		// The adapter is built on _table with a one-click maximum and is not stored.
		new DefaultTableButtonMouseAdapter(_table) {
			protected int defineMaxClicks() {
				return 1;
			}
		};

		_checkSnap = LAF.Check.common(new ToggleSnapAction());
		_checkSnap.setSelected(_instrument.peekGridSnapping());
		_checkKnotSnap = LAF.Check.common(new ToggleKnotSnapAction());
		_checkKnotSnap.setSelected(_instrument.peekKnotSnapping());
		_checkVisible = LAF.Check.common(new ToggleVisibleAction());
		DMMapView mapView = _dm.accessMapViewNative();
		// Show Outlines is checked when the mask is not shown.
		_checkVisible.setSelected(!mapView.isMaskShown());

		// Four check boxes in a 3x2 grid, so the last row stays empty.
		JComponent areaS1 = LAF.Area.clear(new GridLayout(3, 2, 2, 2));
		areaS1.add(_checkSnap);
		areaS1.add(_checkVisible);
		areaS1.add(_checkKnotSnap);
		areaS1.add(_checkNegative);
		refreshMapDependentWidgets();

		_areaTable = LAF.Area.clear();
		_areaTable.add(_mvcFilter.buildView(), BorderLayout.NORTH);
		_areaTable.add(LAF.Area.sPane(_table), BorderLayout.CENTER);
		_areaTable.add(areaS1, BorderLayout.SOUTH);

		_mvcFilter.addChangeListener(new FilterWatcher());

		return _areaTable;
	}

	/**
	 * With no map the negative-space box is unchecked and disabled.
	 */
	private void refreshMapDependentWidgets() {
		DMMapView mapView = _dm.accessMapViewNative();
		DMMapModel map = mapView.accessMap();
		boolean hasMap = mapView.hasMap();

		_checkNegative.setSelected(hasMap ? map.isHideNegativeSpace() : false);
		_checkNegative.setEnabled(hasMap);
	}

	private class ToggleSnapAction extends AbstractAction {
		private ToggleSnapAction() {
			super("Snap to Grid");
			putValue(SHORT_DESCRIPTION, "Snap to a nearby Grid (P)");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Making the fog-of-war instrument current before toggling means the snap change
			// applies to the active tool.
			assignInstrument();
			_instrument.pokeGridSnapping(!_instrument.peekGridSnapping());
		}
	}

	private class ToggleKnotSnapAction extends AbstractAction {
		private ToggleKnotSnapAction() {
			super("Snap to Knot");
			putValue(SHORT_DESCRIPTION, "Snap to a nearby Knot (O)");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			assignInstrument();
			_instrument.pokeKnotSnapping(!_instrument.peekKnotSnapping());
		}
	}

	private class ToggleVisibleAction extends AbstractAction {
		private ToggleVisibleAction() {
			super("Show Outlines");
			putValue(SHORT_DESCRIPTION, "(GM Only) Show the region outlines without a fill color during normal play. " + LAF.getAccText(JudgeHotKeys.Map.TOGGLE_FOW));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			_dm.accessMapViewNative().toggleShowMask();
		}
	}

	private class ToggleNegativeAction extends AbstractAction {
		ToggleNegativeAction() {
			super("Hide Negative Space");
			putValue(SHORT_DESCRIPTION, new HTMLTooltip().append("Conceal from the Players any part of the Map not covered by FoW Regions.")
					.br()
					.append("This is useful to auto-hide the negative space on the Map.")
					.br()
					.append("Introduce at least one Region to activate.")
					.conclude());
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			DMMapView mapView = _dm.accessMapViewNative();
			if (mapView.hasMap()) {
				boolean hideNegative = _checkNegative.isSelected();

				if (hideNegative) {
					String msg = "Warning: in some cases calculating the negative space can be expensive. If you notice unusual delays when pushing updates to the Players" +
							" try turning off this option to see if that helps.\n\n" +
							"An easy way to test is to run a local Player and connect over 127.0.0.1 to see if there is a delay. If there is, try drawing out the negative space" +
							" with actual Regions, making use of the Snap to Nearby Knot feature in Draw FoW.";

					D20LF.Dlg.showInfo((Component) ae.getSource(), msg);
				}

				DMMapModel map = mapView.accessMap();
				map.setHideNegativeSpace(hideNegative);
				// Only the floor mask buffer is marked dirty before repainting.
				mapView.makeBufferDirty_FloorMaskOnly();
				mapView.repaint();
			}
		}
	}

	/**
	 * Updates only the check box; the instrument's snapping is not changed here.
	 */
	public void pokeSnapping(final boolean snap) {
		_checkSnap.setSelected(snap);
	}

	/**
	 * Pushes table selection to the instrument, ignoring adjusting events and events raised while
	 * the instrument is driving the table; an empty selection is not pushed, but the instrument
	 * layer is still repainted.
	 */
	private class TableToMapSelector implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent lse) {
			if (!lse.getValueIsAdjusting()) {
				if (_selectCascade)
					return;

				LoggingManager.debug(Console_FogOfWar.class, "Responding to selection in table");
				int[] rows = _table.getSelectedModelRows();
				if (rows.length > 0) {
					LinkedList<Polygon> newSelection = new LinkedList<>();
					for (int i = 0; i < rows.length; i++)
						newSelection.add(_model.accessRow(rows[i]));

					// _selectCascade is raised so the instrument's resulting callback does not
					// reselect the table.
					_selectCascade = true;
					_instrument.pokeSelectedPolygons(newSelection);
					_selectCascade = false;
					// When the change comes from refreshTable, the instrument is not activated and
					// focus is not taken.
					if (!_externalCascade) {
						assignInstrument();
						_table.requestFocus();
					}
				}
				GenericMapView mapView = _dm.accessMapView();
				mapView.repaint_Instrument();
			}
		}
	}

	/**
	 * _externalCascade marks table changes made by refreshTable; _selectCascade marks selection
	 * updates in progress from either side.
	 */
	private boolean _externalCascade = false;
	private boolean _selectCascade = false;

	@Override
	public void refresh() {
		refreshTable();
	}

	/**
	 * Returns the given list itself when no filter is set; otherwise keeps rows whose name or
	 * group contains the filter ignoring case, so "door" becomes "DOOR" and keeps a polygon named
	 * "Secret Door".
	 */
	private List<Polygon> filterRows(List<Polygon> rows) {
		if (!_mvcFilter.hasFilter())
			return rows;

		String filter = _mvcFilter.getFilter();
		filter = filter.toUpperCase();
		List<Polygon> filtered = new LinkedList<>();
		for (Polygon row : rows)
			if (isFilterSurvivor(filter, row))
				filtered.add(row);
		return filtered;
	}

	private static boolean isFilterSurvivor(String filter, Polygon row) {
		return row.getName().toUpperCase().contains(filter) ||
				row.getGroup().toUpperCase().contains(filter);
	}

	private DMMapModel _lastMap = null;
	private JSplitPane _slider;

	/**
	 * Runs later on the Swing thread; when the current map differs from the last one, including to
	 * or from null, the instrument selection is cleared and the list replaced outright, otherwise
	 * the list is replaced and the table's order and selection are retained.
	 */
	public void refreshTable() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (null == _table)
					return;

				DMMapModel map = _dm.accessMaps().accessCurrentMap();
				List<Polygon> polygons;
				// The map's polygons are copied into a new ArrayList, and the model list is
				// compared to it by reference.
				if (null != map)
					polygons = new ArrayList<>(filterRows(map.getFOWPolygons()));
				else
					polygons = Collections.emptyList();

				// Raised for the model update so selection events fired by it do not activate the
				// instrument or steal focus.
				_externalCascade = true;

				try {
					if (_lastMap != map) {
						_lastMap = map;
						_instrument.clearSelection();

						_model.assignList(polygons);
					} else if (_model.accessList() != polygons) {
						_model.assignList(polygons);
						new LAF.Table.OrderAndSelectionRetainer(_table, _model).conclude(polygons);
					} else
						new LAF.Table.OrderAndSelectionRetainer(_table, _model).conclude(polygons);

				} finally {
					_externalCascade = false;
				}

				_filterWriter.restart();

				// Map-dependent widgets and the mode area are refreshed after the table so they
				// see the new map.
				refreshMapDependentWidgets();

				_areaModes.refresh();
			}
		});
	}

	void assignInstrument() {
		_instrument.assignSelf();
	}

	/**
	 * Installs or dismisses the instrument on the map console, then marks the map buffer dirty and
	 * repaints so the overlay redraws.
	 */
	@Override
	public void activate() {
		_dm.accessMapConsoleView().assignInstrument(_instrument);
		repaintMapView();
	}

	@Override
	public void deactivate() {
		_dm.accessMapConsoleView().dismissCurrentInstrument(_instrument);
		repaintMapView();
	}

	private void repaintMapView() {
		GenericMapView mapView = _dm.accessMapView();
		mapView.makeBufferDirty();
		mapView.repaint();
	}

	public void reactToInstrumentCancel() {
		_table.clearSelection();
	}

	public void reap() {
	}

	/**
	 * Returns true without asking when the confirmPolygonDelete preference is off; otherwise one
	 * polygon named Cellar asks "Delete Polygon: Cellar?" and three ask "Delete 3 Polygons?".
	 */
	public boolean confirmDelete(Component anchor, List<Polygon> selected) {
		if (!_dm.accessPreferences().accessBoolean("confirmPolygonDelete"))
			return true;

		int size = selected.size();
		String msg = size == 1 ?
				"Delete Polygon: " + selected.get(0).getName() :
				"Delete " + size + " Polygons";

		return D20LF.Dlg.showConfirmation(anchor, msg + '?');
	}

	/**
	 * The null checks cover map changes that arrive before buildContent_Initial has created the
	 * table model and mode area.
	 */
	public void recognizeMapChanged(GenericMapView mapView) {
		if (null != _model)
			refreshTable();

		if (null != _areaModes)
			_areaModes.recognizeMapChanged(mapView);
	}

	/**
	 * Logs any exception from a filter-triggered refresh instead of passing it back to the filter.
	 */
	private class FilterWatcher implements ChangeListener {
		public void stateChanged(ChangeEvent ce) {
			try {
				refreshTable();
			} catch (Exception e) {
				LoggingManager.severe(FilterWatcher.class, "Failed to refreshTable", e);
			}
		}
	}

	/**
	 * Ignored until the mode area exists.
	 */
	public void setMode(ModeBase mode) {
		if (_areaModes != null)
			_areaModes.setMode(mode);
	}

	/**
	 * Fires the mode area's change listeners, which include the establishContent rebuild
	 * registered in buildContent_Initial; it has no null check, so it must follow that build.
	 */
	public void updateModArea() {
		_areaModes.notifyChangeListeners();
	}

	private class GumpUpdaterWhenModelChanges implements GameModelListener {
		@Override
		public void populationChanged(AbstractGameModel model) {
			refreshTable();
		}

		@Override
		public void activesChanged(AbstractGameModel model) {
			refreshTable();
		}

		@Override
		public void initModeChanged(AbstractGameModel model) {
			refreshTable();
		}
	}

	/**
	 * Returns null until buildTable has run.
	 */
	public JToggleButton peekKnotSnapToggle() {
		return _checkKnotSnap;
	}
}
