/*
 * Floats each affected creature's due hit point change above it. initializeAdditional turns the
 * UIN keys into creatures the app knows, recognizeDecay advances _elapsed, and paintImmediate
 * turns _elapsed into a height. Nothing is painted until initializeAdditional has built the
 * creature list.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_ImageIcon;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.console.creature.EffectImpactHPDeltaDue;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows the hit point change due for each creature as a number that rises from the creature over
 * the duration of the animation. The map holds creature UINs (Long) to {@link EffectImpactHPDeltaDue}.
 */
public class MapAnimation_HPDeltaDue extends MapAnimation_Abstract {
	/**
	 * Raw map whose keys are read as Long and whose values are read as EffectImpactHPDeltaDue,
	 * both by cast.
	 */
	private final Map _mapHPDeltaDue;
	private final int _duration;
	private int _elapsed;
	private transient List<AbstractCreatureInPlay> _creatures;

	public MapAnimation_HPDeltaDue(Map mapHPDeltaDue, int duration) {
		this._mapHPDeltaDue = mapHPDeltaDue;
		// Raised to at least 1, so the division in paintImmediate never divides by zero; 0 or -5
		// become 1.
		this._duration = Math.max(1, duration);
		this._elapsed = 0;
	}

	@Override
	protected void initializeAdditional(AbstractApp app) {
		_creatures = new ArrayList<AbstractCreatureInPlay>();
		for (Iterator i = _mapHPDeltaDue.keySet().iterator(); i.hasNext();) {
			Long uin = (Long) i.next();
			AbstractCreatureInPlay creature = app.accessCreature(uin);
			// UINs the app cannot resolve are dropped, so their entries are never painted.
			if (null != creature)
				_creatures.add(creature);
		}
	}

	@Override
	public void recognizeDecay(int millisToDecay) {
		// Capped at _duration, so the rise stops at one cell; with 1000 ms and ticks of 400,
		// _elapsed goes 400, 800, 1000.
		_elapsed = Math.min(_duration, _elapsed + millisToDecay);
	}

	@Override
	public void paintImmediate(Graphics g, Dimension size) {
		GenericMapView mapView = accessMapView();
		if (null == mapView || null == _creatures)
			return;

		Graphics2D g2 = (Graphics2D) g;
		// The rise below multiplies in long before dividing; 40 pixels per cell at 500 of 1000 ms
		// gives 20 pixels.
		int pixelsPerCell = mapView.accessState().getPixelsPerCell();
		// Over the whole duration the number rises by one cell.
		int rise = (int) ((long) pixelsPerCell * _elapsed / _duration);

		for (AbstractCreatureInPlay creature : _creatures) {
			if (!mapView.isCreatureVisible(creature))
				continue;

			// Boxed to Long so the lookup matches the map's Long keys.
			Long uin = Long.valueOf(creature.getUIN());
			EffectImpactHPDeltaDue due = (EffectImpactHPDeltaDue) _mapHPDeltaDue.get(uin);
			if (null == due)
				continue;

			Rectangle bounds = mapView.getFootprintBounds(creature.getFootprint());
			// Half the footprint width minus a quarter cell; x 100, width 40 and 40 pixels per
			// cell give 110.
			int x = bounds.x + bounds.width / 2 - pixelsPerCell / 4;
			// Starts at the footprint's top edge and moves up as the rise grows.
			int y = bounds.y - rise;
			GameLogEntryToken_ImageIcon.paintDelta(g2, x, y, due.resolveDelta(), due.hasOverride());
		}
	}
}
