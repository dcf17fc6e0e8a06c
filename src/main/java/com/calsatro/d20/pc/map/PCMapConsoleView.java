/*
 * Player-side map console that builds the PC map view and its default instrument and switches in
 * the maps the game shows. View state is cached per map name, so a map's first visit computes a
 * focus clamped to the view and later visits reuse it. The show methods carry the prior map's
 * front creature, image bundle and markers across, toggling browser layers when image URLs differ.
 * updateMap reapplies the front creature to a new order and refreshes the view. recognizeDemand
 * brings a creature forward and recentres on it.
 */
package com.calsatro.d20.pc.map;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.map.instrument.MapInstrument_Default_PC;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PCMapConsoleView extends GenericMapConsoleView
{
	private final PC _pc;

	private PCMapView _pcMapView;

	/**
	 * Keyed by map name with GenericMapViewState values; this class only adds entries, so two maps
	 * with the same name share one state.
	 */
	private final Map _mapStates;

	private static final Logger lg = Logger.getLogger(PCMapConsoleView.class);

	public PCMapConsoleView(PC app)
	{
		super(app);
		this._pc = app;
		this._mapStates = new HashMap();
	}

	protected MapInstrument_Default buildDefaultMapInstrument()
	{
		// _pcMapView is assigned in buildContent_MapView, so that must have run first or the
		// instrument is given null.
		return new MapInstrument_Default_PC(_pc, _pcMapView);
	}

	@Override
	protected GenericMapView buildContent_MapView(AbstractApp app)
	{
		_pcMapView = new PCMapView((PC) app, this);
		return _pcMapView;
	}

	@Override
	protected void recognizeMapState(GenericMapViewState mapViewState)
	{
	}

	@Override
	protected void recognizeMap(GenericMapModel mapModel)
	{
	}

	/**
	 * Returns the state cached for the map's name, ignoring focus on later visits. A first visit
	 * creates a state with the grid hidden, clamps the focus to the map and view, and stores it.
	 */
	private GenericMapViewState accessStateForMap(Point focus,
			GenericMapModel map)
	{
		final String mapName = map.getName();
		if (_mapStates.containsKey(mapName))
		{
			return (GenericMapViewState) _mapStates.get(mapName);
		}

		GenericMapViewState state = new GenericMapViewState();
		state.setGridVisible(false);

		Dimension mapSize = map.getSize();
		applyFocusToState(focus, state, mapSize);

		_mapStates.put(mapName, state);

		return state;
	}

	/**
	 * Collects the public creatures whose map UIN equals this map's UIN and installs them as the
	 * map's creatures, unlike showMap, which installs an empty list.
	 */
	public void populateMap(PublicMapModel mapModel)
	{
		PublicGameModel gameModel = ((PC) accessApp()).accessGameNative();

		ArrayList<AbstractCreatureInPlay> creaturesOnMap = new ArrayList();

		final ArrayList allCreatures = gameModel.getAllCreatures();
		final Long mapUIN = mapModel.getUIN();
		for (
				Iterator i = allCreatures.iterator();
				i.hasNext();
			)
		{
			Object o = i.next();

			if (o instanceof PublicCreatureInPlay)
			{
				final PublicCreatureInPlay mob = (PublicCreatureInPlay) o;
				final Long mobMapUIN = mob.getMapUIN();
				if (mobMapUIN != null && mobMapUIN.equals(mapUIN))
				{
					// Inserting at index 0 reverses the game's order: creatures A, B, C on this
					// map end up as C, B, A.
					creaturesOnMap.add(0, mob);

					// A matching light is added to the creature's tethers at most once, so
					// repeated calls do not duplicate it.
					for (Light light : mapModel.getLights())
					{
						if (light.getTetheredUIN() == mobMapUIN && !mob.getTethers().contains(light))
						{
							mob.getTethers().add(light);
						}
					}
				}

			}
			else
			{
				LoggingManager.severe(PCMapConsoleView.class, "Unexpected class in populateAndShowMap(): " + o.getClass().getName());
			}
		}
		mapModel.setCreatures(creaturesOnMap);
	}

	public void showMap(PublicMapModel mapModel)
	{
		PublicGameModel gameModel = ((PC) accessApp()).accessGameNative();

		ArrayList<AbstractCreatureInPlay> creaturesOnMap = new ArrayList();

		Long creatureToFront;
		PublicMapModel priorMap = (PublicMapModel) accessGenericMapModel();
		if (null != priorMap)
		{
			try
			{
				// Each of the three URL pairs that are both non-null and differ toggles the
				// browser layers once. If the base and overlay URLs both change, the layers are
				// toggled twice. An exception from any check is logged at debug, and the checks
				// after it are skipped.
				if (priorMap.peekURL() != null && mapModel.peekURL() != null && !priorMap.peekURL().equals(mapModel.peekURL()))
				{
					((PC) accessApp()).accessTabletop().toggleBrowserLayers();
				}
				
				if (priorMap.peekOverlayURL() != null && mapModel.peekOverlayURL() != null && !priorMap.peekOverlayURL().equals(mapModel.peekOverlayURL()))
				{
					((PC) accessApp()).accessTabletop().toggleBrowserLayers();
				}
				
				if (priorMap.peekWeatherURL() != null && mapModel.peekWeatherURL() != null && !priorMap.peekWeatherURL().equals(mapModel.peekWeatherURL()))
				{
					((PC) accessApp()).accessTabletop().toggleBrowserLayers();
				}
			}
			catch (Exception e)
			{
				lg.debug(e);
			}

			// Apply DM's Creature-To-Front to new map
			creatureToFront = priorMap.getCreatureToFront();
			applyCreatureToFront(mapModel.getNaturalCreatureOrder(), creatureToFront);
			mapModel.setCreatureToFront(creatureToFront);

			mapModel.accessBundle_AutoScalingImage().reclaim(priorMap.accessBundle_AutoScalingImage());
			
			// Markers flow backwards here: when the new map has any, the prior map's marker list
			// is emptied and refilled from them.
			if(mapModel.accessMarkers() != null && !mapModel.accessMarkers().isEmpty()){
				priorMap.accessMarkers().clear();
				priorMap.accessMarkers().addAll(mapModel.accessMarkers());
			}
		}

		mapModel.setCreatures(creaturesOnMap);
		
		Point focus = gameModel.getFocus();
		// The game focus matters only the first time this map name is shown; the state then goes
		// to the view with the map.
		GenericMapViewState state = accessStateForMap(focus, mapModel);
		assignMapPlusState(mapModel, state);
		
		
		Console_MapMarker_Abstract.updateIfActiveConsole(accessApp());
	}

	public void populateAndShowMap(PublicMapModel mapModel)
	{
		PublicGameModel gameModel = ((PC) accessApp()).accessGameNative();

		final ArrayList allCreatures = gameModel.getAllCreatures();

		ArrayList<AbstractCreatureInPlay> creaturesOnMap = new ArrayList();

		final Long mapUIN = mapModel.getUIN();
		// Same flow as showMap, except that the creature list is filled here, in reversed game
		// order, and no light tethers are touched.
		for (int i = 0; i < allCreatures.size(); i++)
		{
			if (allCreatures.get(i) instanceof PublicCreatureInPlay)
			{
				final PublicCreatureInPlay mob = (PublicCreatureInPlay) allCreatures.get(i);
				final Long mobMapUIN = mob.getMapUIN();
				if (mobMapUIN != null && mobMapUIN.equals(mapUIN))
				{
					creaturesOnMap.add(0, mob);
				}
			}
		}

		Long creatureToFront;
		PublicMapModel priorMap = (PublicMapModel) accessGenericMapModel();
		if (null != priorMap)
		{
			try
			{
				if (priorMap.peekURL() != null && mapModel.peekURL() != null && !priorMap.peekURL().equals(mapModel.peekURL()))
				{
					((PC) accessApp()).accessTabletop().toggleBrowserLayers();
				}
				
				if (priorMap.peekOverlayURL() != null && mapModel.peekOverlayURL() != null && !priorMap.peekOverlayURL().equals(mapModel.peekOverlayURL()))
				{
					((PC) accessApp()).accessTabletop().toggleBrowserLayers();
				}
				
				if (priorMap.peekWeatherURL() != null && mapModel.peekWeatherURL() != null && !priorMap.peekWeatherURL().equals(mapModel.peekWeatherURL()))
				{
					((PC) accessApp()).accessTabletop().toggleBrowserLayers();
				}
			}
			catch (Exception e)
			{
				lg.debug(e);
			}

			// Apply DM's Creature-To-Front to new map
			creatureToFront = priorMap.getCreatureToFront();
			applyCreatureToFront(mapModel.getNaturalCreatureOrder(), creatureToFront);
			mapModel.setCreatureToFront(creatureToFront);

			mapModel.accessBundle_AutoScalingImage().reclaim(priorMap.accessBundle_AutoScalingImage());
			
			if(mapModel.accessMarkers() != null && !mapModel.accessMarkers().isEmpty()){
				priorMap.accessMarkers().clear();
				priorMap.accessMarkers().addAll(mapModel.accessMarkers());
			}
		}

		mapModel.setCreatures(creaturesOnMap);
		
		Point focus = gameModel.getFocus();
		GenericMapViewState state = accessStateForMap(focus, mapModel);
		assignMapPlusState(mapModel, state);
		
		
		Console_MapMarker_Abstract.updateIfActiveConsole(accessApp());
	}

	/**
	 * Moves the id to the end of the list: [5, 7, 9] with 7 becomes [5, 9, 7]. A null list or id,
	 * or an id not in the list, leaves the list unchanged. Only the first occurrence is moved, and
	 * the list must allow removal.
	 */
	public static void applyCreatureToFront(List<Long> naturalCreatureOrder, Long creatureToFront)
	{
		if (null != naturalCreatureOrder &&
				null != creatureToFront &&
				naturalCreatureOrder.remove(creatureToFront))
		{
			naturalCreatureOrder.add(creatureToFront);
		}
	}

	/**
	 * Works in cells and changes the Point passed in before storing it in the state; a null focus
	 * leaves the state's focus untouched. It reads the map view's pixel size, so the view must
	 * already exist.
	 */
	private GenericMapViewState applyFocusToState(Point focus, GenericMapViewState state, Dimension sizeMap)
	{
		if (focus != null)
		{
			Dimension sizeAvail = _pcMapView.getSize();

			final int pixelsPerCell = state.getPixelsPerCell();

			// Example: a 400 by 300 pixel view at 20 pixels per cell gives 20 by 15 cells, so midX
			// is 10 and midY is 7.
			int availX = sizeAvail.width / pixelsPerCell;
			int availY = sizeAvail.height / pixelsPerCell;

			int midX = availX / 2;
			int midY = availY / 2;

			int maxX = sizeMap.width - 1;
			int maxY = sizeMap.height - 1;

			// For a 50 by 10 cell map, maxX is 49, so x 3 is raised to 10 and x 45 is lowered to
			// 39. The 15 visible rows exceed maxY 9, so y is centred at 4.
			if (availX > maxX)
			{
				// fit to view
				focus.x = (maxX) / 2;
			}
			else
			{
				if (focus.x < midX)
				{
					// sanitize west
					focus.x = midX;
				}
				else if (((maxX) - focus.x) < midX)
				{
					// sanitize east
					focus.x = (maxX) - midX;
				}
			}

			if (availY > maxY)
			{
				// fit to view
				focus.y = (maxY) / 2;
			}
			else
			{
				if (focus.y < midY)
				{
					// sanitize north
					focus.y = midY;
				}
				else if (((maxY) - focus.y) < midY)
				{
					// sanitize south
					focus.y = (maxY) - midY;
				}
			}

			state.setFocus(focus);
		}
		return state;
	}

	public void updateMap(List<Long> naturalCreatureOrder)
	{
		PublicMapModel mapModel = _pcMapView.accessMap();
		// With no map loaded this returns before stopBlocking, so the game blocker is left as it
		// was.
		if (mapModel == null)
		{
			LoggingManager.debug(PCMapConsoleView.class, "No map to update");
			return;
		}

		if (null != naturalCreatureOrder)
		{
			Long creatureToFront = mapModel.getCreatureToFront();
			if (null != creatureToFront)
			{
				applyCreatureToFront(naturalCreatureOrder, creatureToFront);
			}
			mapModel.setNaturalCreatureOrder(naturalCreatureOrder, creatureToFront);
		}
		_pcMapView.makeBufferDirty();
		_pcMapView.rebuildCellsVisible();
		_pcMapView.refreshInstrumentDropBar();

		// Blocking stops only after the buffer, visible cells and drop bar have been rebuilt.
		_pc.accessGameBlockerView().stopBlocking();

		repaint();
	}

	/**
	 * @return 'true' if the creature is in currently showing map<br>
	 */
	public boolean recognizeDemand(PublicCreatureInPlay creatureToDemand)
	{
		// Only the first matching creature is handled: it is moved to the front and the map is
		// refocused on its centre.
		PublicMapModel map = (PublicMapModel) accessGenericMapView().accessMap();

		if (map != null)
		{
			for (
					Iterator i = map.getCreatures().iterator();
					i.hasNext();
				)
			{
				PublicCreatureInPlay creature = (PublicCreatureInPlay) i.next();
				if (creatureToDemand.matches(creature))
				{
					map.creatureToFront(creature);

					refocusMap(creature.resolveCenter());

					LoggingManager.debug(PCMapView.class, "Creature demanded: " + creature);

					return true;
				}
			}

		}

		return false;
	}
}
