/*
 * Base for the modes of the map template instrument: subclasses handle mouse press, release, move
 * and drag, draw themselves and supply drop-bar text. This base only gives them the instrument,
 * its map view and two helpers. One helper declares every map creature whose footprint overlaps
 * cells the template covers as a target through the app's broadcaster. The other refreshes the
 * template console and repaints the instrument layer once a template is placed.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.target.DeclareTargetBroadcaster;
import com.calsatro.d20.common.target.Target_CreatureInPlay;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

public abstract class TemplateMode_Abstract
{
	public TemplateMode_Abstract(MapInstrument_Template instrument)
	{
		_instrument = instrument;
	}

	public final MapInstrument_Template accessInstrument()
	{
		return _instrument;
	}

	public GenericMapView accessMapView()
	{
		return _instrument.accessMapView();
	}

	public abstract String formatDropBarMessage();

	/**
	 * Declares at most one target per creature, however many of its cells the template covers.
	 */
	protected final void targetCreaturesBeneath(MapTemplate template)
	{
		AbstractApp app = _instrument.accessMapView().accessApp();
		DeclareTargetBroadcaster broadcaster = app.accessBroadcaster_DeclareTarget();

		GenericMapModel map = accessMapView().accessMap();
		// The list is raw, so each element must be an AbstractCreatureInPlay or the cast throws
		// ClassCastException.
		List creatures = map.getCreatures();
		for(Iterator i = creatures.iterator(); i.hasNext();)
		{
			AbstractCreatureInPlay creature = (AbstractCreatureInPlay) i.next();
			Rectangle footprint = creature.getFootprint();

			boolean miss = true;
			// Inclusive last cell: a footprint at x=3 with width 2 gives x2=4, so columns 3 and 4
			// are tested.
			int x2 = footprint.x + footprint.width - 1;
			int y2 = footprint.y + footprint.height - 1;
			Point at = new Point(0,0);
			// The break leaves only the inner loop, and the miss test here stops the outer loop,
			// so scanning ends at the first covered cell.
			for(at.x = footprint.x; at.x <= x2 && miss; at.x++)
			{
				for(at.y = footprint.y; at.y <= y2;at.y++)
				{
					if(template.isCellCovered(at))
					{
						Target_CreatureInPlay target = new Target_CreatureInPlay(creature.getUIN(), app.accessGame());
						broadcaster.notifyListeners_DeclareTarget(target);

						miss = false;

						break;
					}
				}
			}
		}
	}

	/**
	 * Refreshes the template console, if it is showing, once a template is on the map.
	 */
	protected final void notifyTemplateOnMap(MapTemplate template)
	{
		// Refreshes the template console through the app, and only when it is the active console.
		Console_MapTemplate.updateIfActiveConsole(_instrument.accessMapView().accessApp());
		accessMapView().repaint_Instrument();
	}

	public abstract void pressed(MouseEvent me);

	public abstract void released(MouseEvent me);

	public abstract void moved(MouseEvent me);

	public abstract void dragged(MouseEvent me);

	public abstract void draw(Graphics2D g2, GenericMapView mapView);

	/**
	 * Set once in the constructor; the app, the map view and the map are all reached through it.
	 */
	private MapInstrument_Template _instrument;

	/** The template a mode places; modes may keep their own. */
	protected MapTemplate _template;
}
