/*
 * Draws one creature action on the map view. paintImmediate looks up the actor's footprint bounds
 * on every frame, and the _flash state that recognizeDecay toggles picks faint or full team
 * colour. initializeAdditional must run before painting so that the target's transient state is
 * ready. The constructor is package-private, so instances are made inside this package.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.target.Target_Abstract;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * A creature's action (a skill use): its outline and, when the action has a target, a line to the
 * target, solid on a success and dashed otherwise. It flashes faint on each decay tick.
 */
public class MapAnimation_Action extends MapAnimation_Abstract {

	private final AbstractCreatureInPlay _actor;
	private final Target_Abstract _target;
	private final boolean _isSuccess;

	/**
	 * Transient, so it is not carried with the animation. initializeAdditional sets it to true, so
	 * the first frame painted after that is the faint one.
	 */
	private transient boolean _flash;

	MapAnimation_Action(AbstractCreatureInPlay actor, Target_Abstract target, boolean isSuccess) {
		_actor = actor;
		_target = target;
		_isSuccess = isSuccess;
	}

	@Override
	protected void initializeAdditional(AbstractApp app) {
		_flash = true;
		// The target is null for an action without one, and then no line is drawn.
		if (null != _target)
			_target.initializeTransient(app);
	}

	@Override
	public void recognizeDecay(int millisToDecay) {
		// Each tick swaps faint and full colour, and two ticks bring it back.
		_flash = !_flash;
	}

	@Override
	public void paintImmediate(Graphics g, Dimension size) {
		GenericMapView mapView = accessMapView();
		if (null == _actor || null == mapView || !mapView.isCreatureVisible(_actor))
			return;

		int pixelsPerCell = mapView.accessState().getPixelsPerCell();
		Rectangle boundsSource = mapView.getFootprintBounds(_actor.getFootprint());

		Color color = D20LF.Team.color(_actor.getTemplate().getTeam());
		if (_flash)
			color = D20LF.C.withAlpha(color, 30);

		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(color);
		// A tenth of a cell, at least 1; for example 25 pixels per cell give 2, and 8 give 0,
		// raised to 1.
		int strokeWidth = Math.max(pixelsPerCell / 10, 1);
		g2.setStroke(_isSuccess ? new BasicStroke(strokeWidth) : D20LF.FX.strokeDashed(strokeWidth));

		if (null != _target && _target.isVisible() && null != _target.accessFootprint()) {
			Rectangle boundsTarget = mapView.getFootprintBounds(_target.accessFootprint());
			g2.drawLine((int) boundsSource.getCenterX(), (int) boundsSource.getCenterY(),
					(int) boundsTarget.getCenterX(), (int) boundsTarget.getCenterY());
			// The line is wiped inside the target, which gets an outline.
			g2.setBackground(new Color(0, 0, 0, 0));
			// clearRect fills with the transparent background set just above, erasing everything
			// this graphics drew inside the target bounds, including the end of the line.
			g2.clearRect(boundsTarget.x, boundsTarget.y, boundsTarget.width, boundsTarget.height);
			g2.draw(boundsTarget);
		}

		Shape borderSource = AbstractCreatureInPlay.clip_RoundedRectangle(boundsSource, pixelsPerCell);
		// Drawn last, so the actor's rounded outline lies over the start of the line.
		g2.draw(borderSource);
	}
}
