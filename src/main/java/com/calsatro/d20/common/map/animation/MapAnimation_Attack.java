/*
 * Draws an attack on the map in the attacker's team color, as a line from the center of the
 * attacker's footprint to the center of the target's footprint. The line is solid on a hit and
 * dashed on a miss. Each decay tick toggles a flash flag that swaps in an alpha-30 version of the
 * color, so the drawing blinks. initialize must run before painting, because paint reads the map
 * view and the target's transient state.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.target.Target_Abstract;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

public class MapAnimation_Attack extends MapAnimation_Abstract {
	
	private DeclaredCreatureAttack _attack;
	private boolean _isHit;
	
	/**
	 * Transient, so it is not serialized and is set back to true in initializeAdditional.
	 */
	private transient boolean _flash;
	
	MapAnimation_Attack(DeclaredCreatureAttack attack, boolean isHit){
		this._attack = attack;
		this._isHit = isHit;
	}
	
	@Override
	protected void initializeAdditional(AbstractApp app) {
		_flash = true;
		// Restores the target's transient state before any paint reads its visibility or
		// footprint.
		_attack.getTarget().initializeTransient(app);
	}

	@Override
	public void recognizeDecay(int millisToDecay) {
		_flash = !_flash;
	}

	@Override
	public void paintImmediate(Graphics g, Dimension size) {
		//light color if flash
		GenericMapView mapView = accessMapView();
		Target_Abstract target = _attack.getTarget();
		
		if(!target.isVisible())
			return;
		
		final Rectangle footprint = target.accessFootprint();
		Point centerTarget=null;
		Rectangle boundsTarget = null;

		// A target with no footprint gets no center or bounds, so neither the line nor the target
		// outline is drawn.
		if( footprint != null ) {
			boundsTarget = mapView.getFootprintBounds(footprint);
			centerTarget = new Point(
				boundsTarget.x+ boundsTarget.width/2,
				boundsTarget.y+ boundsTarget.height/2);
		}

		
		Rectangle boundsSource = mapView.getFootprintBounds(_attack.getAttacker().getFootprint());
		Point centerSource = new Point(
			boundsSource.x+ boundsSource.width/2,
			boundsSource.y+ boundsSource.height/2);
		
		Graphics2D g2 = (Graphics2D)g;
		
		Color color = D20LF.Team.color(_attack.getAttacker().getTemplate().getTeam());
		
		int pixelsPerCell = mapView.accessState().getPixelsPerCell();
		if (_flash)
			color = D20LF.C.withAlpha(color, 30);
		
		g2.setColor(color);
		
		// One tenth of a cell and at least 1 pixel: 40 px per cell gives 4, and 5 px per cell
		// gives 1.
		int strokeWidth = Math.max(pixelsPerCell / 10, 1);
		g2.setStroke(_isHit ? new BasicStroke(strokeWidth) : D20LF.FX.strokeDashed(strokeWidth));	
		
		if(centerTarget != null)
			g2.drawLine(centerSource.x, centerSource.y, centerTarget.x, centerTarget.y);

		_attack.getAttacker();
		Shape borderSource = AbstractCreatureInPlay.clip_RoundedRectangle(boundsSource, pixelsPerCell);
		
		// With a fully transparent background, clearRect erases the source bounds and the target
		// bounds, including the part of the line inside them, before the target outline is drawn.
		g2.setBackground(new Color(0,0,0,0));
		Rectangle borderBounds = borderSource.getBounds();
		g2.clearRect(borderBounds.x, borderBounds.y, borderBounds.width, borderBounds.height);
		if(boundsTarget != null) {
			borderBounds = boundsTarget.getBounds();
			g2.clearRect(borderBounds.x, borderBounds.y, borderBounds.width, borderBounds.height);
			g2.setColor(color);
			g2.draw(boundsTarget);
		}
	}

}
