/*
 * Holds one map's state: floor grids, fog-of-war and light geometry, walls, items, templates,
 * markers, display settings, and image URLs with their offsets, plus a creature list that is not
 * serialized. Creatures arrive through setCreatures, which keeps only those whose map UIN matches
 * this map's UIN and then reorders them by the natural creature order. creatureToFront and
 * creatureToBack then move entries to the end or the start of that list. Most getters return the
 * stored collections and arrays themselves, so callers change the model through them. The
 * negative-space area is built from the fog polygons on first request and then cached.
 */
package com.calsatro.d20.common.map;

import com.ralvavia.temp_extraction.plugin.feature.service.FeatureMapTemplateCalculator;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Area;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class PublicMapModel implements GenericMapModel, Serializable
{
	private static final long serialVersionUID = -2252900477979267565L;

	private final String _name;
	/**
	 * getSize reads the width from the first row's length and the height from the number of rows,
	 * so this grid is indexed by row and then column.
	 */
	private final short[][] _floor;

	private Point _floorURLOffset, _shiftURLOffset, _warpURLOffset;
	private String _floorURL, _overlayURL, _weatherURL;

	private final short[][] _floor0;
	private final ArrayList<ArrayList<Integer>> _floorIDsList = new ArrayList<>();

	private final ArrayList<GenericMapWall> _listWalls;
	private final ArrayList<PublicItemInPlay> _listItems;

	private final AutoScalingImageBundle _bundleASI;

	private final ArrayList<MapTemplate> _listTemplates;
	private final ArrayList<MapMarker> _listMarkers;

	private final Long _UIN;
	private final String _gridStyle;
	private final Color _gridColor, _canvasColor, _maskColor;
	/**
	 * Creature UINs in the order sortCreatures applies; it must be non-null when setCreatures
	 * runs, because sortCreatures calls size() on it.
	 */
	private List<Long> _naturalCreatureOrder;

	/**
	 * Transient, so it is null after deserialization until getCreatures creates an empty list or
	 * setCreatures replaces it.
	 */
	private transient ArrayList<AbstractCreatureInPlay> _listCreatures;
	/**
	 * UIN of the creature last brought to front; it is transient, so a deserialized copy starts
	 * with null.
	 */
	private transient Long _creatureToFront;

	private final LinkedList<Polygon> _polygons, _fow;
	private final LinkedList<Light> _lights;
	private final boolean _hideNegativeSpace;
	private final boolean _useGradients;
	private final String _showStatusMarkers;
	/**
	 * May be null; hasEasyFOW reports whether this grid is present.
	 */
	private final boolean[][] _easyFOW;

	private int _gridScale;
	/**
	 * Cache for peekNegativeSpace. Once built, it is kept; being transient, a deserialized copy
	 * builds it again on the first request.
	 */
	private transient Area _negativeSpace = null;
	private boolean _useExplorationMode = false;
	private boolean _useGlobalGrid;

	public PublicMapModel(String name, Long UIN, //
			short[][] floor, short[][] floor0, //
			LinkedList<Polygon> fow, LinkedList<Light> lights, LinkedList<Polygon> polygons, boolean[][] easyFOW, boolean hideNegativeSpace, boolean useExplorationMode,
			boolean useGlobalGrid, String showStatusMarkers, boolean useGradients, ArrayList<GenericMapWall> walls, ArrayList<PublicItemInPlay> items,
			AutoScalingImageBundle bundleASI, ArrayList<MapTemplate> templates, ArrayList<MapMarker> markers, //
			int gridScale, String gridStyle, Color gridColor, Color canvasColor, Color maskColor, //
			String floorURL, String overlayURL, String weatherURL, Point floorURLOffset, Point shiftURLOffset, Point warpURLOffset, //
			List<Long> naturalCreatureOrder //
	)
	{
		_floorURLOffset = floorURLOffset;
		_shiftURLOffset = shiftURLOffset;
		_warpURLOffset = warpURLOffset;

		_name = name;

		_UIN = UIN;

		_floor = floor;
		_floor0 = floor0;

		_fow = fow;
		_polygons = polygons;
		_lights = lights;
		_easyFOW = easyFOW;

		_floorURL = floorURL;
		_overlayURL = overlayURL;
		_weatherURL = weatherURL;

		_hideNegativeSpace = hideNegativeSpace;
		_showStatusMarkers = showStatusMarkers;
		_useGradients = useGradients;
		_listWalls = walls;
		_listItems = items;
		_bundleASI = bundleASI;

		_listTemplates = templates;
		_listMarkers = markers;

		_gridStyle = gridStyle;
		_gridColor = gridColor;
		_canvasColor = canvasColor;
		_maskColor = maskColor;
		_naturalCreatureOrder = naturalCreatureOrder;

		_creatureToFront = null;

		// Clamps the scale to at least 1, so a scale of 0 or -3 is stored as 1.
		_gridScale = Math.max(gridScale, 1);
		_useExplorationMode = useExplorationMode;
		_useGlobalGrid = useGlobalGrid;

	}

	@Override
	public void pokeGridScale(int newGridScale)
	{
		// Stores the value unclamped; peekGridScale applies the minimum of 1 at read time, so a
		// poked 0 still reads back as 1.
		_gridScale = newGridScale;
	}

	@Override
	public int peekGridScale()
	{
		return Math.max(_gridScale, 1);
	}

	public Long getCreatureToFront()
	{
		return _creatureToFront;
	}

	public void setNaturalCreatureOrder(List<Long> naturalCreatureOrder, Long creatureToFront)
	{
		// Only stores the order; the current creature list is not re-sorted until the next
		// setCreatures call.
		_naturalCreatureOrder = naturalCreatureOrder;
		_creatureToFront = creatureToFront;
		LoggingManager.debug(PublicMapModel.class, "Bringing creature to front as part of setNaturalCreatureOrder: " + creatureToFront);
	}

	public void setCreatureToFront(Long creatureToFront)
	{
		_creatureToFront = creatureToFront;
		LoggingManager.debug(PublicMapModel.class, "Setting creature to front: " + creatureToFront);
	}

	public List<Long> getNaturalCreatureOrder()
	{
		return _naturalCreatureOrder;
	}

	@Override
	public Dimension getSize()
	{
		// For a floor of 20 rows of 30 cells each, this gives width 30 and height 20; an array
		// with no rows throws here.
		return new Dimension(_floor[0].length, _floor.length);
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public short[][] peekFloor()
	{
		return _floor;
	}

	public void pokeURL(String URL)
	{
		_floorURL = URL;
	}

	@Override
	public String peekURL()
	{
		return _floorURL;
	}

	@Override
	public String peekWeatherURL()
	{
		return _weatherURL;
	}

	public void pokeWeatherURL(String URL)
	{
		_weatherURL = URL;
	}

	@Override
	public String peekOverlayURL()
	{
		return _overlayURL;
	}

	public void pokeOverlayURL(String URL)
	{
		_overlayURL = URL;
	}

	@Override
	public ArrayList<AbstractCreatureInPlay> getCreatures()
	{
		if (_listCreatures == null)
			_listCreatures = new ArrayList<>();//Overwritten during restore
		return _listCreatures;
	}

	@Override
	public GenericCreatureModel getCreature(Point location)
	{
		// Calling getCreatures first makes sure _listCreatures is non-null before the loop reads
		// it directly. The loop scans from the end, so the creature moved there by creatureToFront
		// is matched first. The cast expects every entry to be a PublicCreatureInPlay.
		int numCreatures = getCreatures().size();
		for (int i = numCreatures - 1; i >= 0; i--)
		{
			final PublicCreatureInPlay mob = (PublicCreatureInPlay) _listCreatures.get(i);
			if (mob.getFootprint().contains(location))
				return mob;
		}
		return null;
	}

	@Override
	public ArrayList<PublicItemInPlay> getItems()
	{
		return _listItems;
	}

	@Override
	public ArrayList<PublicItemInPlay> getItems(Point location)
	{
		// Collects every item whose footprint holds the point, in reverse list order. getItem
		// scans forward instead, so for overlapping items it returns the one that comes last in
		// this result.
		int numItems = _listItems.size();
		ArrayList<PublicItemInPlay> items = new ArrayList<>();
		for (int i = numItems - 1; i >= 0; i--)
		{
			final PublicItemInPlay item = _listItems.get(i);
			if (item.getFootprint().contains(location))
				items.add(item);
		}
		return items;
	}

	@Override
	public PublicItemInPlay getItem(Point location)
	{
		for (PublicItemInPlay item : _listItems)
		{
			if (item.getFootprint().contains(location))
				return item;
		}
		return null;
	}

	@Override
	public ArrayList<GenericMapWall> getWalls()
	{
		return _listWalls;
	}

	@Override
	public boolean isUseGlobalGrid()
	{
		return _useGlobalGrid;
	}

	@Override
	public void setUseGlobalGrid(boolean _useGlobalGrid)
	{
		this._useGlobalGrid = _useGlobalGrid;
	}

	@Override
	public boolean isUseExplorationMode()
	{
		return _useExplorationMode;
	}

	@Override
	public void setUseExplorationMode(boolean useExplorationMode)
	{
		_useExplorationMode = useExplorationMode;
	}

	public void setCreatures(ArrayList<AbstractCreatureInPlay> creatures)
	{
		// Replaces any earlier list outright. Creatures from another map are logged and skipped,
		// and each entry must be a PublicCreatureInPlay for the cast to succeed.
		_listCreatures = new ArrayList<>(creatures.size());
		Iterator<AbstractCreatureInPlay> i = creatures.iterator();
		while (i.hasNext())
		{
			PublicCreatureInPlay creature = (PublicCreatureInPlay) i.next();
			if (_UIN.equals(creature.getMapUIN()))
				_listCreatures.add(creature);
			else
				LoggingManager.severe(PublicMapModel.class, "Denied attempt to add creature " + creature + " for wrong map");
		}
		// Sorting runs after filtering, so the size check in sortCreatures counts only the
		// creatures that were kept.
		sortCreatures();
	}

	/** Reorders the creatures by the natural order, but only when it covers exactly the creatures the list holds. */
	private void sortCreatures()
	{
		// Indexes the creatures by UIN so the natural order can be turned back into creature
		// objects.
		Map<Long, AbstractCreatureInPlay> ctrs = new HashMap<>();
		for (AbstractCreatureInPlay ctr : _listCreatures)
			ctrs.put(ctr.getUIN(), ctr);

		// Reorders only when the natural order holds exactly as many UINs as the list holds
		// creatures, including every creature's UIN. Otherwise the list keeps the order it was given in.
		if (_naturalCreatureOrder.size() == _listCreatures.size() && _naturalCreatureOrder.containsAll(ctrs.keySet()))
		{
			// Example: with the list [A(uin 7), B(uin 3)] and the natural order [3, 7], the list
			// becomes [B, A]. With the natural order [3, 9], UIN 7 is not covered, so the list
			// stays [A, B].
			_listCreatures.clear();
			for (Long uin : _naturalCreatureOrder)
			{
				AbstractCreatureInPlay ctr = ctrs.get(uin);
				// A UIN with no matching creature is skipped rather than added as null.
				if (null != ctr)
					_listCreatures.add(ctr);
			}
		}
	}

	private class CreatureSizeComparator implements Comparator<AbstractCreatureInPlay>
	{
		@Override
		public int compare(AbstractCreatureInPlay o1, AbstractCreatureInPlay o2)
		{
			final byte size1 = o1.getTemplate().getSize();
			final byte size2 = o2.getTemplate().getSize();
			// Orders larger sizes first: if o1 has size 4 and o2 has size 2, the result is -2, so
			// o1 sorts ahead.
			return (size2 - size1);
		}
	}

	private class CreatureHPComparator implements Comparator<AbstractCreatureInPlay>
	{
		@Override
		public int compare(AbstractCreatureInPlay o1, AbstractCreatureInPlay o2)
		{
			final int hp1 = o1.getTemplate().getHP();
			final int hp2 = o2.getTemplate().getHP();

			// Any two creatures with positive HP compare as equal. Otherwise the difference
			// decides: HP 0 against HP 5 gives -5, so the creature with HP 0 sorts first.
			if (hp1 > 0 && hp2 > 0)
				return 0;
			else
				return hp1 - hp2;
		}
	}

	@Override
	public AutoScalingImageBundle accessBundle_AutoScalingImage()
	{
		return _bundleASI;
	}

	/**
	 * Moves the creature to the end of the list and remembers it as the creature in front.
	 */
	@Override
	public void creatureToFront(AbstractCreatureInPlay mob)
	{
		// Removing first keeps the creature from appearing twice. remove returns false when the
		// creature is not in the list, which leads to the exception.
		if (_listCreatures.remove(mob))
		{
			_listCreatures.add(mob);
			_creatureToFront = mob.getUIN();
			LoggingManager.debug(PublicMapModel.class, "Bringing creature to front: " + mob);
		}
		else
		{
			throw new IllegalStateException("Creature " + mob.toString() + " can't be brought toFront, it's not on this map");
		}
	}

	/** Moves the creature to the start of the list. */
	@Override
	public void creatureToBack(AbstractCreatureInPlay mob)
	{
		if (_listCreatures.remove(mob))
			_listCreatures.add(0, mob);
		else
			throw new IllegalStateException("Creature " + mob.toString() + " can't be brought toBack, it's not on this map");
	}

	@Override
	public ArrayList<MapTemplate> getTemplates()
	{
		return _listTemplates;
	}

	@Override
	public Optional<MapTemplate> getTemplate(String id)
	{
		// Returns the first template whose id equals the given id, or an empty Optional when none
		// does.
		return _listTemplates.stream().filter(temp -> temp.getId().equals(id)).findFirst();
	}

	@Override
	public List<AbstractCreatureInPlay> getCreaturesUnderTemplate(String id, AbstractApp master)
	{
		List<AbstractCreatureInPlay> targets = new ArrayList<>();
		Optional<MapTemplate> template = getTemplate(id);
		// When no template has the id, the caller gets the empty list created above.
		if (template.isPresent())
		{
			targets = FeatureMapTemplateCalculator.findTargetedCreaturesUnderTemplate(template.get(), master);
		}
		return targets;
	}

	@Override
	public List<MapMarker> accessMarkers()
	{
		return _listMarkers;
	}

	@Override
	public final Long getUIN()
	{
		return this._UIN;
	}

	@Override
	public Color getCanvasColor()
	{
		return _canvasColor;
	}

	@Override
	public Color getGridColor()
	{
		return _gridColor;
	}

	@Override
	public String getGridStyle()
	{
		if (_gridStyle == null)
			return "";
		else
			return _gridStyle;
	}

	@Override
	public Color getMaskColor()
	{
		return _maskColor;
	}

	@Override
	public LinkedList<Polygon> getFOWPolygons()
	{
		return _fow;
	}

	@Override
	public LinkedList<Polygon> getPolygons()
	{
		return _polygons;
	}

	@Override
	public boolean isHideNegativeSpace()
	{
		return _hideNegativeSpace;
	}

	@Override
	public boolean isUseGradients()
	{
		return _useGradients;
	}

	@Override
	public String isShowStatusMarkers()
	{
		return _showStatusMarkers;
	}

	@Override
	public short[][] peekFloor0()
	{
		return _floor0;
	}

	@Override
	public LinkedList<Light> getLights()
	{
		return _lights;
	}

	@Override
	public boolean[][] peekEasyFOW()
	{
		return _easyFOW;
	}

	@Override
	public Collection<GenericMapObject> peekMobs(final MobFilter filter)
	{
		// Filled inside the runnable handed to SwingSafe.runWait and returned afterwards.
		// Creatures that pass the filter come before items in the result.
		final Collection<GenericMapObject> mobs = new ArrayList<>();

		SwingSafe.runWait(new SafeRunnable("peekMobs")
		{
			@Override
			protected void safeRun()
			{
				for (AbstractCreatureInPlay ctr : getCreatures())
					if (filter.apply(ctr))
						mobs.add(ctr);

				for (PublicItemInPlay item : getItems())
					if (filter.apply(item))
						mobs.add(item);
			}
		});

		return mobs;
	}

	@Override
	public void pokeFloorURLOffset(Point offset)
	{
		_floorURLOffset = offset;
	}

	@Override
	public Point peekFloorURLOffset()
	{
		return _floorURLOffset;
	}

	@Override
	public void pokeShiftURLOffset(Point shift)
	{
		_shiftURLOffset = shift;
	}

	@Override
	public Point peekShiftURLOffset()
	{
		return _shiftURLOffset;
	}

	@Override
	public Point peekWarpURLOffset()
	{
		return _warpURLOffset;
	}

	@Override
	public void pokeWarpURLOffset(Point warp)
	{
		_warpURLOffset = warp;
	}

	@Override
	public Area peekNegativeSpace()
	{
		// Holding the lock means only one caller can build the area; any caller that comes later
		// gets the cached result.
		synchronized (this)
		{
			if (null == _negativeSpace)
			{
				LoggingManager.debug(PublicMapModel.class, "Rebuilding negative space");
				// The area is derived only from the map size and the fog polygons; later changes
				// to either do not affect an area that is already cached.
				_negativeSpace = GenericMapView.buildNegativeAreaInMapSpace(getSize(), _fow);
			}
			return _negativeSpace;
		}
	}

	@Override
	public boolean hasEasyFOW()
	{
		return null != _easyFOW;
	}
}
