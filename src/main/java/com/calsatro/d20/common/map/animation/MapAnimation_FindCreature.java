package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A halo in the creature's team colour that closes in on its footprint, one step per decay tick.
 * Only the creature's UIN travels with the animation; the creature is looked up where it plays.
 */
public class MapAnimation_FindCreature extends MapAnimation_Abstract {
	private static final int MAX_RADIUS = 7;

	private final long _creatureUIN;
	private int _radius;
	private transient AbstractCreatureInPlay _creature;

	public MapAnimation_FindCreature(AbstractCreatureInPlay creature) {
		this._creatureUIN = creature.getUIN();
		this._radius = MAX_RADIUS;
	}

	@Override
	protected void initializeAdditional(AbstractApp app) {
		_creature = app.accessCreature(_creatureUIN);
	}

	@Override
	public void recognizeDecay(int millisToDecay) {
		// Shrinks from 7 to 0 and holds there.
		if (_radius > 0)
			_radius--;
	}

	@Override
	public void paintImmediate(Graphics g, Dimension size) {
		GenericMapView mapView = accessMapView();
		// Nothing is shown for a creature this side does not know, or may not see.
		if (null == _creature || null == mapView || !mapView.isCreatureVisible(_creature))
			return;

		Rectangle bounds = mapView.getFootprintBounds(_creature.getFootprint());
		int pixelsPerCell = mapView.accessState().getPixelsPerCell();

		// Each step adds half a cell around the footprint; at radius 0 the halo hugs it.
		int grow = pixelsPerCell / 2 * _radius;
		int haloW = bounds.width + 2 * grow;
		int haloH = bounds.height + 2 * grow;

		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(D20LF.Team.color(_creature.getTemplate().getTeam()));
		g2.setStroke(new BasicStroke(Math.max(1, pixelsPerCell / 8)));
		g2.drawOval(bounds.x - grow, bounds.y - grow, haloW, haloH);
	}
}
