/*
 * Builds the wall and door drawing console around one MapInstrument_Draw, whose pen mode the three
 * toggles switch. The list model mirrors the current map's walls, and refresh reloads it on
 * activation, on a map change and after any deletion. The list selection is pushed into the
 * instrument and the map instrument layer is repainted. Deactivation hands the instrument back to
 * the map console view and clears the selection.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapDependent;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.MapInstrument_Draw;
import com.calsatro.d20.laf.ComponentProvider;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

/**
 * Draw tool for walls and doors: choose what the pen draws (wall, door or eraser), see the walls
 * of the current map, and delete the selected ones. Selected walls are highlighted on the map.
 */
public class Console_Draw extends Console_Abstract_Draw implements MapDependent {
	private final DM _dm;
	private final MapInstrument_Draw _instrument;

	/**
	 * The model and list stay null until buildContent_Initial runs, which is why refresh,
	 * deactivate and reap check for null.
	 */
	private DefaultListModel<GenericMapWall> _model;
	private JList<GenericMapWall> _list;
	private JToggleButton _toggleWall;

	public Console_Draw(DM dm) {
		_dm = dm;
		_instrument = new MapInstrument_Draw(dm, this);
		// Starts in wall mode to match the Wall toggle, which is preselected when the content is
		// built.
		_instrument.assignToWall();
	}

	@Override
	public String getName() {
		return _instrument.getName();
	}

	@Override
	protected JComponent buildContent_Initial() {
		// The group makes the three pens exclusive, so only one toggle shows as selected.
		ButtonGroup group = new ButtonGroup();
		_toggleWall = LAF.ToggleButton.common(new PenAction("Wall", "Draw walls between grid corners"));
		JToggleButton toggleDoor = LAF.ToggleButton.common(new PenAction("Door", "Draw doors between grid corners"));
		JToggleButton toggleEraser = LAF.ToggleButton.common(new PenAction("Eraser", "Erase the wall or door between two grid corners"));
		group.add(_toggleWall);
		group.add(toggleDoor);
		group.add(toggleEraser);
		_toggleWall.setSelected(true);

		JComponent areaPens = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 0));
		areaPens.add(_toggleWall);
		areaPens.add(toggleDoor);
		areaPens.add(toggleEraser);

		_model = new DefaultListModel<GenericMapWall>();
		_list = D20LF.Spcl.list();
		_list.setModel(_model);
		_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Only the final event of a selection change is handled, so dragging across rows updates
		// the instrument once.
		_list.addListSelectionListener(lse -> {
			if (!lse.getValueIsAdjusting())
				recognizeSelection();
		});

		JComponent areaConsole = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
		areaConsole.add(LAF.Button.common(new DeleteSelectedAction()));
		areaConsole.add(LAF.Button.common(new DeleteAllAction()));

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(areaPens, BorderLayout.NORTH);
		area.add(LAF.Area.sPane(_list), BorderLayout.CENTER);
		area.add(areaConsole, BorderLayout.SOUTH);

		// Fills the list now that the model exists. Earlier refresh calls returned at once.
		refresh();

		return MapPropertiesWRP.attachEditButton(_dm, new ComponentProvider.MVC(this), area);
	}

	/**
	 * Returns null when the view has no map. Otherwise the view's map is cast to the DM model.
	 */
	private DMMapModel peekMap() {
		GenericMapView mapView = _dm.accessMapView();
		return mapView.hasMap() ? (DMMapModel) mapView.accessMap() : null;
	}

	/**
	 * Reloads the wall list from the current map.
	 */
	@Override
	public void refresh() {
		if (null == _model)
			return;

		_model.clear();
		DMMapModel map = peekMap();
		if (null != map)
			for (GenericMapWall wall : map.getWalls())
				_model.addElement(wall);

		// Clearing the model drops the list selection, so this resets the instrument's selected
		// walls.
		recognizeSelection();
	}

	private void recognizeSelection() {
		List<GenericMapWall> selected = _list.getSelectedValuesList();
		// An empty selection is passed as null rather than as an empty array.
		_instrument.assignSelectedWalls(selected.isEmpty() ? null : selected.toArray(new GenericMapWall[selected.size()]));
		_dm.accessMapView().repaint_Instrument();
	}

	private void removeWalls(List<GenericMapWall> walls) {
		DMMapModel map = peekMap();
		// With no map or an empty list nothing is removed, and the list is not refreshed.
		if (null == map || walls.isEmpty())
			return;

		// Removes from the map's own wall list. The wall layer is then marked dirty so that the
		// repaint redraws it without those walls.
		map.getWalls().removeAll(walls);
		_dm.accessMapView().makeBufferDirty_WallsOnly();
		_dm.accessMapView().repaint();
		refresh();
	}

	private class PenAction extends AbstractAction {
		private PenAction(String name, String tooltip) {
			super(name);
			putValue(SHORT_DESCRIPTION, tooltip);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// The action's name picks the mode. Any name other than Wall or Door means the eraser.
			String name = (String) getValue(NAME);
			if ("Wall".equals(name))
				_instrument.assignToWall();
			else if ("Door".equals(name))
				_instrument.assignToDoor();
			else
				_instrument.assignToEraser();
			// Installing the instrument after the mode change makes the chosen pen active even if
			// another instrument was in use.
			demandInstrument();
		}
	}

	private class DeleteSelectedAction extends AbstractAction {
		private DeleteSelectedAction() {
			super("Delete");
			putValue(SHORT_DESCRIPTION, "Delete the selected walls and doors");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			List<GenericMapWall> selected = _list.getSelectedValuesList();
			if (selected.isEmpty())
				D20LF.Dlg.showError(getView(), "Select one or more walls and try again");
			else
				removeWalls(new ArrayList<GenericMapWall>(selected));
		}
	}

	private class DeleteAllAction extends AbstractAction {
		private DeleteAllAction() {
			super("Clear");
			putValue(SHORT_DESCRIPTION, "Delete ALL walls and doors from this Map");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			DMMapModel map = peekMap();
			// Nothing happens with no map or no walls. Otherwise the user must confirm first.
			if (null != map && !map.getWalls().isEmpty()
					&& D20LF.Dlg.showConfirmation(getView(), "Delete ALL walls and doors from this Map?"))
				removeWalls(new ArrayList<GenericMapWall>(map.getWalls()));
		}
	}

	private void demandInstrument() {
		_dm.accessMapConsoleView().assignInstrument(_instrument);
	}

	@Override
	public void activate() {
		demandInstrument();
		refresh();
	}

	@Override
	public void deactivate() {
		// Hands the instrument back, and clearing the selection also clears the walls highlighted
		// through recognizeSelection.
		_dm.accessMapConsoleView().dismissCurrentInstrument(_instrument);
		if (null != _list)
			_list.clearSelection();
	}

	@Override
	public void recognizeMapChanged(GenericMapView mapView) {
		refresh();
	}

	@Override
	public void reap() {
		// Drops the instrument's selected walls and empties the list, if it was ever built.
		_instrument.assignSelectedWalls(null);
		if (null != _model)
			_model.clear();
	}
}
