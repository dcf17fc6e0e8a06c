/*
 * Provides the player client's map view on top of the generic map view. It paints fog of war and
 * shadows with a single mask color, and paints each auto-scaling image inside its footprint. It
 * also answers which creatures and items may be drawn and which overlays appear. Image updates
 * rebuild the visible cells and repaint, and callers must be on the event thread.
 */
package com.calsatro.d20.pc.map;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.ColorProvider;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.ShadowRender;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.d20.pc.PC;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public final class PCMapView extends GenericMapView<PublicMapModel> implements  RESImageUpdateListener {

	private final FillColor _fillColor = new FillColor();

	public PCMapView(PC pc, PCMapConsoleView console) {
		super(pc, pc.accessGameNative(), console, true);
		
		buildContent();
	}

	@Override
	public void recognizeUpdatedImage() {
		// Fails fast off the event thread, because rebuilding cells and repainting touch Swing
		// state.
		D20LF.throwIfNotEventThread();
		rebuildCellsVisible();
		makeBufferDirty();
		repaint();
	}

	/**
	 * Gives the fill for a polygon: the map's mask color for a null polygon, and null for a
	 * polygon that is neither shadow nor visible. Any other polygon also gets the mask color.
	 */
	private final class FillColor implements ColorProvider {
		@Override
		public Color apply(Polygon p){
			if(null == p) {
				return _map.getMaskColor();
			} else {
				if (!p.isShadow() && !p.isVisible())
					return null;
	
				return _map.getMaskColor();
			}
		}
	}

	@Override
	protected void paintMask(Graphics2D g2, Dimension sizeMap) {
		// Passing null yields the plain mask color, which is reused for the ceiling overlap.
		Color color = _fillColor.apply(null);
		
		boolean decorateEdges = true;
		// The same provider is passed for both color roles, so shadows and fog share one rule.
		ShadowRender.drawFOW(accessApp(), g2, peekShadows(), _map.getFOWPolygons(), _map.getLights(),
				this, _fillColor, _fillColor, decorateEdges, true);

		if(_map.isHideNegativeSpace())
			paintCeilingOverlap(g2, _map.getSize(), _map.getFOWPolygons(), color);
		
		paintEasyFOW(g2, _fillColor.apply(null));
	}

	@Override
	protected void paintASI(Graphics2D g2orig){
		// Sets the graphics color to the first reserved floor color before any image paints.
		g2orig.setColor(_imgProvider.getReservedFloorColors()[0]);
		for(AutoScalingImage asi : _map.accessBundle_AutoScalingImage().accessBundle()){
			Rectangle asiFootprint = asi.getFootprint();
			Rectangle at = getFootprintBounds(asiFootprint);
			asi.paint(g2orig, this, at);
		}
	}
	
	@Override
	public boolean isCreatureVisible(AbstractCreatureInPlay creature) {
		// Null is never visible. Any other creature must be a PublicCreatureInPlay, or the cast
		// throws ClassCastException.
		if (creature == null)
			return false;
		
		return ((PublicCreatureInPlay) creature).determineIfCreatureIsVisible();
	}
	
	@Override
	public boolean isItemVisible(PublicItemInPlay item) {
		return true;
	}

	@Override
	public boolean showDamage() {
		return true;
	}

	@Override
	public boolean showHPZero() {
		return true;
	}

	@Override
	public boolean showDamageNumeric() {
		return true;
	}
	
	@Override
	public boolean showStatus() {
		// Status is shown only when the map's status-marker collection has at least one entry.
		return !accessMap().isShowStatusMarkers().isEmpty();
	}

}
