/*
 * Provides the map-editor console for placing and managing auto-scaling floor images on the
 * current map. The top half holds a chooser of "FLR" resources, whose pick sets _selectedID, plus
 * an autoscale checkbox and DPI combo that the MapInstrument_ImageScaler reads through peekDPI.
 * The bottom half lists the map's AutoScalingImage bundle in reverse order with Sink, Raise, Fill,
 * Show and Delete buttons acting on _selectedASI. Selection flows both ways: the instrument calls
 * selectFromMapToTable, and TableToMapSelector pushes table picks back and reassigns the
 * instrument unless _cascade is set during a map change.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.lf.res.EntitySelectionListener;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapDependent;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Draw;
import com.calsatro.d20.dm.console.MapPropertiesWRP;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.MapInstrument_ImageScaler;
import com.calsatro.d20.dm.options.RecognizesResourceRefresh;
import com.calsatro.d20.laf.ComponentProvider;
import com.calsatro.lf.table.DefaultTableButtonMouseAdapter;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public class Console_ImageScaler
		extends Console_Abstract_Draw
		implements RecognizesResourceRefresh, MapDependent {
	/**
	 * Holds each action button so setEnabledMass can toggle them together; they are enabled only
	 * while a table row or map image is selected.
	 */
	private final DM _dm;
	private final ArrayList<JComponent> _componentsToDisable;
	private CategoryEntityChooserView _view;
	private AutoScalingImage _selectedASI;
	/**
	 * Resource ID picked in the chooser, or -1 when nothing is picked; it is separate from
	 * _selectedASI, which is an image already placed on the map.
	 */
	private short _selectedID = -1;
	private final MapInstrument_ImageScaler _instrument;
	private ScaledImageTableModel _model;
	private MultiSortTable _table;
	private JComponent _areaTable;
	private JCheckBox _checkScale;
	private JComboBox _comboDPI;

	/**
	 * The instrument is built with a reference back to this console and handed to the app, so the
	 * console must exist before the instrument can query it.
	 */
	public Console_ImageScaler(DM app) {
		_dm = app;
		_instrument = new MapInstrument_ImageScaler(app, this);
		app.pokeScaleInstrument(_instrument);
		_selectedASI = null;
		_componentsToDisable = new ArrayList();
	}

	public String getName() {
		return _instrument.getName();
	}

	/**
	 * The chooser is built first so _view can seed _selectedID; if the listing failed, _view stays
	 * null and no ID is set. selectFromMapToTable must run after buildTable, because it reads
	 * _model and _table.
	 */
	protected JComponent buildContent_Initial() {
		JComponent areaTop = LAF.Area.clear();
		areaTop.add(buildChooser(), BorderLayout.CENTER);
		areaTop.add(buildAutoscale(), BorderLayout.SOUTH);
		if (null != _view)
			setIDToScale(_view.getSelectedID());
		JSplitPane slider = LAF.Area.split(true, areaTop, buildTable());
		slider.setDividerLocation(150);
		selectFromMapToTable(null);
		return MapPropertiesWRP.attachEditButton(_dm, new ComponentProvider.MVC(this), slider);
	}

	/**
	 * Returns null when autoscale is off; otherwise it returns the typed or chosen DPI
	 * integer-divided by the map view's grid scale. For example, a DPI of 100 over a grid scale of
	 * 50 gives 2, and a DPI of 10 over 50 truncates to 0.
	 */
	public Integer peekDPI() {
		if (!_checkScale.isSelected())
			return null;
		try {
			return new Integer(_comboDPI.getSelectedItem().toString()).intValue()
					/ Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
		} catch (NumberFormatException nfe) {
			// The combo is editable, so typed text may not parse. The combo then resets to index
			// 9, the entry "50", and this call returns that DPI divided by the grid scale.
			_comboDPI.setSelectedIndex(9);
			return new Integer(_comboDPI.getSelectedItem().toString()).intValue()
					/ Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
		}
	}

	/**
	 * The combo lists 5 to 300 in steps of 5, which is 60 entries, so index 1 is the default "10"
	 * and index 9 is "50".
	 */
	private JComponent buildAutoscale() {
		_checkScale = LAF.Check.common("Autoscale");
		_checkScale.setSelected(true);
		List<Object> dpiList = new ArrayList<>();
		for (int i = 5; i <= 300; i += 5)
			dpiList.add("" + i);
		Object[] DPIs = dpiList.toArray(new Object[dpiList.size()]);
		_comboDPI = D20LF.Spcl.combo(DPIs);
		_comboDPI.setSelectedIndex(1);
		_comboDPI.setEditable(true);
		PanelFactory.fixWidth(_comboDPI, 50);
		JComponent area = LAF.Area.clear(new FlowLayout(FlowLayout.LEFT, 4, 2));
		area.add(_checkScale);
		area.add(_comboDPI);
		area.add(LAF.Label.common("Image DPI"));
		return area;
	}

	private JComponent buildTable() {
		_model = new ScaledImageTableModel(_dm);
		_table = LAF.Table.common();
		_table.setRowHeight(24);
		_table.setModel(_model);
		TableColumnModel tcm = _table.getColumnModel();
		int i = ScaledImageTableModel.C.ALL.length;
		// Walks the columns from last to first. Columns 0, 2 and 5 are capped at 20 pixels, column
		// 1 is left uncapped to take the spare width, and every other column is capped at 32.
		while (i-- > 0)
			if (i == 0 || i == 2 || i == 5)
				tcm.getColumn(i).setMaxWidth(20);
			else if (i != 1)
				tcm.getColumn(i).setMaxWidth(32);
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.addKeyListener(new TableKeyRouter());
		refreshTable();
		_table.getSelectionModel().addListSelectionListener(new TableToMapSelector());
		new DefaultTableButtonMouseAdapter(_table);
		_areaTable = LAF.Area.clear();
		_areaTable.add(LAF.Area.sPane(_table), BorderLayout.CENTER);
		_areaTable.add(buildConsole(), BorderLayout.SOUTH);
		return _areaTable;
	}

	private class TableKeyRouter extends KeyAdapter {
		public void keyPressed(KeyEvent ke) {
		}
	}

	/**
	 * Empties the model before reloading, so refreshTable rebuilds from the map rather than from
	 * the old rows.
	 */
	public void rebootTable() {
		_model.assignList(Collections.emptyList());
		refreshTable();
	}

	/**
	 * The bundle is copied and reversed, so table row 0 is the last image in the bundle. Selected
	 * rows are read before the model changes and restored afterwards, keeping only indices still
	 * in range. For example, with row 4 selected and the map now holding 3 images, no row is
	 * reselected.
	 */
	public void refreshTable() {
		DMMapModel map = _dm.accessMaps().accessCurrentMap();
		List tiles;
		if (null != map) {
			tiles = new ArrayList(map.accessBundle_AutoScalingImage().accessBundle());
			Collections.reverse(tiles);
		} else {
			tiles = new ArrayList();
		}
		int[] selected = _table.getSelectedModelRows();
		_model.assignList(tiles);
		int numTiles = tiles.size();
		ArrayList<Integer> survivors = new ArrayList(selected.length);
		for (int i : selected)
			if (i < numTiles)
				survivors.add(Integer.valueOf(i));
		int numSurvivors = survivors.size();
		selected = new int[numSurvivors];
		for (int i = 0; i < numSurvivors; i++)
			selected[i] = survivors.get(i).intValue();
		_table.setSelectedModelRows(selected);
	}

	/**
	 * Throws IOException when the resource listing cannot be read; both callers catch it and log.
	 */
	private Collection buildEntities() throws IOException {
		return _dm.accessRES().getListing("FLR");
	}

	private JComponent buildChooser() {
		try {
			Collection entities = buildEntities();
			_view = new CategoryEntityChooserView(_dm, "FLR", entities);
			_view.addEntitySelectionListener(new EntitySelectionListener() {
				public void entitySelected(short id) {
					selectFromMapToTable(null);
					setIDToScale(id);
				}
			});
			return _view;
		} catch (IOException ioe) {
			LoggingManager.warn(Console_ImageScaler.class, "Failed to get entity listing", ioe);
			return D20LF.L.labelCommon("N/A - see log");
		}
	}

	private class ShowAction extends AbstractAction {
		private ShowAction() {
			super("Show");
			putValue(SHORT_DESCRIPTION, "Clears any cells painted on top of the Tile Image");
		}

		/**
		 * Zeroes every floor cell inside the selected image's footprint, with inclusive bounds.
		 * The floor array is indexed [y][x]. For example, a 2x2 footprint at (3,4) clears x 3 to 4
		 * on rows 4 to 5.
		 */
		public void actionPerformed(ActionEvent ae) {
			AutoScalingImage selectedASI = _selectedASI;
			Rectangle footprint = selectedASI.getFootprint();
			int x1 = footprint.x;
			int x2 = footprint.x + footprint.width - 1;
			int y1 = footprint.y;
			int y2 = footprint.y + footprint.height - 1;
			GenericMapView mapView = _dm.accessMapView();
			short[][] floor = mapView.accessMap().peekFloor();
			for (int y = y1; y <= y2; y++)
				for (int x = x1; x <= x2; x++) {
					floor[y][x] = 0;
				}
			mapView.makeBufferDirty();
			mapView.repaint();
		}
	}

	/**
	 * apply returns how far the selected table row must move to follow the image. Because the
	 * table shows the bundle reversed, a sink moves the row down by +1 and a raise moves it up by
	 * -1, and a refused move returns 0.
	 */
	private abstract class MoverAction
			extends AbstractAction {
		private MoverAction(String name, String tooltip) {
			super(name);
			putValue(SHORT_DESCRIPTION, tooltip);
		}

		protected abstract int apply(AutoScalingImageBundle paramAutoScalingImageBundle);

		public final void actionPerformed(ActionEvent ae) {
			GenericMapView mapView = _dm.accessMapView();
			int delta = apply(mapView.accessMap().accessBundle_AutoScalingImage());
			// The row is read before rebootTable rebuilds the model, then offset by the delta so
			// the same image stays selected.
			int selected = _table.getSelectedModelRow();
			rebootTable();
			_table.setSelectedModelRow(selected + delta);
			mapView.makeBufferDirty();
			mapView.repaint();
		}
	}

	private class SinkAction extends MoverAction {
		private SinkAction() {
			super("- Sink", "Cause selected Tile Image to move down");
		}

		protected int apply(AutoScalingImageBundle bundle) {
			return bundle.sink(_selectedASI) ? 1 : 0;
		}
	}

	private class RaiseAction extends MoverAction {
		private RaiseAction() {
			super("+ Raise", "Cause selected Tile Image to move up");
		}

		protected int apply(AutoScalingImageBundle bundle) {
			return bundle.raise(_selectedASI) ? -1 : 0;
		}
	}

	private JComponent buildConsole() {
		JButton buttonUncover = LAF.Button.common(new ShowAction());
		JButton buttonSink = LAF.Button.common(new SinkAction());
		JButton buttonRaise = LAF.Button.common(new RaiseAction());
		JButton buttonFill = LAF.Button.common(new FillMapAction());
		_componentsToDisable.add(buttonRaise);
		_componentsToDisable.add(buttonFill);
		_componentsToDisable.add(buttonUncover);
		_componentsToDisable.add(buttonSink);
		JPanel areaFloatCenter = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		areaFloatCenter.add(buttonSink);
		areaFloatCenter.add(buttonRaise);
		areaFloatCenter.add(buttonFill);
		areaFloatCenter.add(buttonUncover);
		areaFloatCenter.add(Box.createHorizontalStrut(4));
		JButton buttonDelete = LAF.Button.common(new DeleteTileAction());
		_componentsToDisable.add(buttonDelete);
		JPanel areaFloatEast = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		areaFloatEast.add(buttonDelete);
		JPanel area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		area.add(areaFloatCenter, BorderLayout.CENTER);
		area.add(areaFloatEast, BorderLayout.EAST);
		setEnabledMass(false);
		return area;
	}

	private void setEnabledMass(boolean enabled) {
		for (JComponent comp : _componentsToDisable)
			comp.setEnabled(enabled);
	}

	private class DeleteTileAction
			extends AbstractAction {
		private DeleteTileAction() {
			super("Delete");
		}

		/**
		 * When the confirmTileDelete preference is false, the dialog is skipped and the image is
		 * deleted at once.
		 */
		public void actionPerformed(ActionEvent ae) {
			if (_selectedASI != null) {
				boolean noConfirm = !_dm.accessPreferences()
						.accessBoolean("confirmTileDelete");
				if ((noConfirm) || (D20LF.Dlg.showConfirmation(_areaTable,
						"Delete Tile: " + _selectedASI.getName() + "?")))
					deleteASI(_selectedASI);
			}
		}
	}

	private class FillMapAction
			extends AbstractAction {
		private FillMapAction() {
			super("Fill");
			putValue(SHORT_DESCRIPTION, "Fill the open Map with the selected Tile");
		}

		/**
		 * Stretches the selected image to cover the whole map from origin (0,0) and locks it, then
		 * refreshes the table so the row shows the new footprint.
		 */
		public void actionPerformed(ActionEvent ae) {
			Dimension mapSize = _dm.accessMapView().accessMap().getSize();
			_selectedASI.setFootprint(new Rectangle(0, 0, mapSize.width, mapSize.height));
			_selectedASI.setLocked(true);
			GenericMapView mapView = _dm.accessMapView();
			mapView.makeBufferDirty();
			mapView.repaint();
			refreshTable();
		}
	}

	public AutoScalingImage accessSelectedASI() {
		return _selectedASI;
	}

	/**
	 * Searches the table from the end for the same instance, compared by identity. Setting the row
	 * fires TableToMapSelector, which sets _selectedASI again from the model. Passing null
	 * disables the buttons but does not clear an existing table selection.
	 */
	public void selectFromMapToTable(AutoScalingImage asi) {
		_dm.accessMapConsoleView().assignInstrument(_instrument);
		_selectedASI = asi;
		configureConsoleForSelected(asi);
		List list = _model.accessFilteredList();
		int i = list.size();
		while (i-- > 0) {
			AutoScalingImage tile = (AutoScalingImage) list.get(i);
			if (asi == tile) {
				_table.setSelectedModelRow(i);
				break;
			}
		}
	}

	private void configureConsoleForSelected(AutoScalingImage asi) {
		if (asi == null) {
			setEnabledMass(false);
		} else {
			setEnabledMass(true);
		}
	}

	private class TableToMapSelector implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent lse) {
			// Intermediate events during a drag are ignored, so selection is applied once per
			// completed change.
			if (!lse.getValueIsAdjusting()) {
				int row = _table.getSelectedModelRow();
				if (row >= 0) {
					_selectedASI = _model.accessRow(row);
					configureConsoleForSelected(_selectedASI);
					// While recognizeMapChanged is refreshing, reselection must not pull the
					// instrument back to this console.
					if (!_cascade)
						_dm.accessMapConsoleView().assignInstrument(_instrument);
				} else {
					_selectedASI = null;
					setEnabledMass(false);
				}
				_dm.accessMapView().repaint_Instrument();
			}
		}
	}

	public boolean hasSelection() {
		return -1 != _selectedID;
	}

	/**
	 * Picks the first free name "Layer n" counting up from 1. For example, if "Layer 1" and "Layer
	 * 2" exist, the new image is "Layer 3". The new image starts with a 2x2 footprint at the given
	 * point.
	 */
	public AutoScalingImage buildNewASIFromSelectedImage(Point location) {
		if (!hasSelection())
			throw new UnsupportedOperationException("No selection");
		String base = "Layer ";
		int count = 1;
		String name = "Layer " + count;
		Set<String> occupied = new HashSet<>();
		for (AutoScalingImage asi : _model.accessFilteredList())
			occupied.add(asi.getName());
		while (occupied.contains(name))
			name = base + ++count;
		return new AutoScalingImage(_selectedID, new Rectangle(location.x, location.y, 2, 2), name, false, false);
	}

	public Image peekSelectedTile() {
		if (!hasSelection())
			throw new UnsupportedOperationException("No selection");
		return _dm.accessImageProvider().getFloorImage(_selectedID);
	}

	private void setIDToScale(short id) {
		_selectedID = id;
	}

	public void activate() {
		_dm.accessMapConsoleView().assignInstrument(_instrument);
	}

	/**
	 * Both deactivate and reactToInstrumentCancel reset _selectedID, so hasSelection is false
	 * until the chooser is used again.
	 */
	public void deactivate() {
		_dm.accessMapConsoleView().dismissCurrentInstrument(_instrument);
		_selectedID = -1;
	}

	public void reactToInstrumentCancel() {
		_table.clearSelection();
		_selectedID = -1;
	}

	/**
	 * selectFromMapToTable(null) clears _selectedASI, but the table row is still read afterwards
	 * and clamped. For example, if row 2 of 3 is deleted, 2 is no longer below the new size of 2,
	 * so row 1 is selected.
	 */
	public void deleteASI(AutoScalingImage asi) {
		GenericMapView mapView = _dm.accessMapView();
		mapView.accessMap().accessBundle_AutoScalingImage().deleteASI(asi);
		selectFromMapToTable(null);
		int selected = _table.getSelectedModelRow();
		refreshTable();
		if (selected >= _model.accessFilteredList().size())
			selected--;
		if (selected >= 0)
			_table.setSelectedModelRow(selected);
		mapView.makeBufferDirty();
		mapView.repaint();
	}

	public void recognizeResourceRefresh() {
		if (null == _view)
			return;
		try {
			_view.assignEntities(buildEntities());
		} catch (IOException ioe) {
			LoggingManager.warn(Console_TilePainter.class, "Unable to buildEntities", ioe);
		}
	}

	public void reap() {
	}

	/**
	 * Set only for the span of recognizeMapChanged; the finally block resets it even if the
	 * refresh throws.
	 */
	private boolean _cascade = false;

	/**
	 * Does nothing until buildTable has created the model.
	 */
	public void recognizeMapChanged(GenericMapView mapView) {
		if (null != _model) {
			_cascade = true;
			try {
				refreshTable();
			}finally {
			_cascade = false;
			}
		}
	}
}
