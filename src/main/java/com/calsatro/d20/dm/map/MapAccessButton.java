/*
 * Swing panel that stands for one open map in a row of map tabs: a left edit button, the map name
 * and a small close button. Clicking selects its map through the owning DMManyMapView, records it
 * as current in OpenMapMemory and refreshes the tabletop layers. setSelected, normally called by
 * the owner, changes colors and swaps the left button between its open and active forms.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.common.map.MobFilter;
import com.calsatro.d20.dm.game.GameModel;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MapAccessButton extends JPanel
{
	private final DMMapModel _map;
	private final DMManyMapView _manyMaps;
	private final JLabel _labelName;
	private final GenericMapViewState _state;
	private boolean _isSelected;
	private final JComponent _areaLeftButton;
	/**
	 * Fields must be set in this order: updateLeftButton needs _areaLeftButton, and setSelected
	 * needs _labelName to exist.
	 */
	public MapAccessButton(DMMapModel map, DMManyMapView manyMaps)
	{
		LoggingManager.debug(MapAccessButton.class,
				"Button created for map: " + map);

		this._map = map;
		this._manyMaps = manyMaps;
		this._state = map.getViewState();

		Dimension sizeMap = map.getSize();
		// A map with no focus yet is centered, so an 800x600 map gets focus (400,300).
		if (_state.getFocus() == null) {
			_state.setFocus(new Point(sizeMap.width / 2, sizeMap.height / 2));
		}
		
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		String mapName = map.getName();
		_labelName = D20LF.L.labelCommon(mapName, SwingConstants.LEFT, 14);
		_labelName.setToolTipText(mapName);
		_labelName.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		PanelFactory.fixWidth(_labelName, 30);

		_areaLeftButton = LAF.Area.clear();
		updateLeftButton();

		add(_areaLeftButton, BorderLayout.WEST);
		add(LAF.Button.miniX(action_CloseMap()), BorderLayout.EAST);
		add(_labelName, BorderLayout.CENTER);
		
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		setSelected(false);

		_labelName.addMouseListener(new EliteMouseAdapter()
		{
			@Override
			protected void leftPressed(MouseEvent me)
			{
				// Pressing on the name with the left mouse button acts like clicking the whole
				// button.
				MapAccessButton.this.doClick();
			}
		});


		PanelFactory.fixWidth(this, 130);
	}

	/**
	 * The area is rebuilt each time. A selected map shows an active button wired to close it, and
	 * an unselected one shows an open button wired to switch to it.
	 */
	private void updateLeftButton() {
		_areaLeftButton.removeAll();
		_areaLeftButton.add(_isSelected ? LAF.Button.editActive(action_CloseMap()) : LAF.Button.editOpen(action_DemandMap()));
		_areaLeftButton.validate();
		_areaLeftButton.repaint();
	}

	private AbstractAction action_DemandMap()
	{
		AbstractAction action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
					// Clicking a map that is already selected does nothing.
					if (!_isSelected)
						MapAccessButton.this.doClick();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, "Switch to this Map");
		return action;
	}

	public DMMapModel accessMap()
	{
		return this._map;
	}

	public void pokeName(String name)
	{
		this._labelName.setText(name);
	}

	public GenericMapViewState accessState()
	{
		return this._state;
	}

	private Action action_CloseMap()
	{
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// The map is selected first, so it is the current map when the owner closes it.
				// Failures in closing are logged, not thrown.
				MapAccessButton.this.doClick();
				LoggingManager.info(MapAccessButton.class, "Triggering to close map: " + _map);
				try {
					_manyMaps.closeMap(MapAccessButton.this);
				} catch (Exception e) {
					LoggingManager.severe(MapAccessButton.class, "Unexpected failure", e);
				}
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, "Close this map and...");
		return action;
	}

	/**
	 * Switches the app to this button's map. Any exception along the way is logged and ends the
	 * switch, so the remaining steps are skipped. This includes recognizeMapCurrent rejecting a
	 * map that is not open.
	 */
	public void doClick()
	{
		try {
			this._manyMaps.updateToButtonsMap(this);
			this._manyMaps.accessOpenMapMemory().recognizeMapCurrent(this._map);
			_manyMaps.getDM().accessTabletop().toggleBrowserFloorLayer();
			_manyMaps.getDM().accessTabletop().toggleBrowserOverlayLayer();
			_manyMaps.getDM().accessTabletop().toggleBrowserWeatherLayer();

			_manyMaps.getDM().accessTabletop().toggleBrowserLayers();

			// A mob object that is both on this map and on another open map gets a new UIN, so the
			// two maps don't share an identifier.
			for (DMMapModel map : _manyMaps.accessOpenMaps()) {
				if (map.getUIN() == _map.getUIN())
					continue;

				Collection<GenericMapObject> oldMobs = map.peekMobs(MobFilter.NONE);

				Collection<GenericMapObject> mobs = _map.peekMobs(MobFilter.NONE);
				for (GenericMapObject mob : mobs) {
					if (oldMobs.contains(mob)) {
						int[] players = new int[]{1, 99};
						int[] creatures = new int[]{100, 999};
						int[] objects = new int[]{1001, 999999};
						int[] temporary = new int[]{1000000, 1000100};
						// The new UIN's type is chosen by the old value's range: 99 or less gives
						// Player, up to 999 Creature, up to 999999 Object, and above that
						// Temporary. For example, UIN 150 gets a new Creature UIN.
						if (mob.getUIN() <= 99)
							mob.setUIN(GameModel.generateUIN(GameModel.UINType.Player));
						else if (mob.getUIN() <= 999) {
							mob.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));
						} else if (mob.getUIN() <= 999999) {
							mob.setUIN(GameModel.generateUIN(GameModel.UINType.Object));
						} else {
							mob.setUIN(GameModel.generateUIN(GameModel.UINType.Temporary));
						}
					}
				}
			}

			// The window title is redrawn using the "showIP" preference.
			_manyMaps.getDM().updateTitle(_manyMaps.getDM().accessPreferences().accessBoolean("showIP"));
		} catch(Exception e) {
			LoggingManager.severe(MapAccessButton.class, "Unexpected exception in doClick()", e);
		}
	}

	/**
	 * Only changes how the button looks and which left button it shows; it does not switch maps.
	 */
	public void setSelected(boolean selected)
	{
		_isSelected = selected;
		setOpaque(selected);
		setBackground(selected ? Color.DARK_GRAY : D20LF.C.buttonBG());
		_labelName.setForeground(selected ? Color.WHITE : Color.LIGHT_GRAY);
		updateLeftButton();
	}

	public boolean isSelected() {
		return _isSelected;
	}
}
