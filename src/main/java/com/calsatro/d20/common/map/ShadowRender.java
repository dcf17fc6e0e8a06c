/*
 * Renders map polygons, light sources and fog of war onto a Graphics2D, and keeps two shared
 * images in static wrappers: the composited lights and a black-and-white visibility mask. Other
 * code reads these images through the accessors. Most polygon passes follow one pattern:
 * applyPolygon turns a polygon's segments into a view-space GeneralPath, the graphics is
 * translated by the polygon's pixel translation, the path is filled and outlined, and the saved
 * transform is restored before the next polygon. Shadow-casting polygons are filled through
 * subtractFrom, which cuts the union of lit areas out of the shape. drawLights and drawFOW refresh
 * the shared images as a side effect of drawing.
 */
package com.calsatro.d20.common.map;

import com.evrenix.common.FileCommon;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.Segment;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.pc.PC;
import com.calsatro.lf.image.BufferedImageWrapper;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class ShadowRender {
	/**
	 * True only when the JVM system property DebugShadows is set to the text true, ignoring case,
	 * as Boolean.getBoolean reads it.
	 */
	public static final boolean DEBUG_SHADOWS = Boolean.getBoolean("DebugShadows");
	private static final Logger lg = Logger.getLogger(ShadowRender.class);
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile ShadowRender instance;

	/**
	 * Shared image holding all lights together, filled by the Graphics2D drawLights and by
	 * setLightsImage and read through accessLightsImage or getLightsImage.
	 */
	public static transient BufferedImageWrapper _lightsImage;
	
	/**
	 * Shared visibility mask written by drawFOW, drawLights and setVisibilityMask; writers poke a
	 * new image into this wrapper and create a wrapper only when it is null.
	 */
	public static transient BufferedImageWrapper _visibilityMask;

	/**
	 * Building the singleton replaces both static wrappers with fresh empty ones, so any image
	 * poked before the first getInstance call is dropped.
	 */
	private ShadowRender() {
		this._visibilityMask = new BufferedImageWrapper();
		this._lightsImage =new BufferedImageWrapper();
	}
	
	public static ShadowRender getInstance() {
	    // Reads the volatile field once into a local, so the already-initialised path costs a
	    // single volatile read.
	    ShadowRender localInstance = instance;
	    if (localInstance == null) {
	        synchronized (ShadowRender.class) {
	        	// Re-checks under the class lock because another thread may have created the
	        	// instance between the first check and taking the lock.
	        	localInstance = instance;
	            if (localInstance == null) {
	            	instance = localInstance = new ShadowRender();
	            }
	        }
	    }
	    return localInstance;
	}
	
	public static BufferedImageWrapper accessLightsImage() {
		return _lightsImage;
	}
	
	public static BufferedImageWrapper accessVisibilityMask() {
		return _visibilityMask;
	}

	/**
	 * Fills and outlines every polygon not in edit mode. Shadow walls and visible shadow doors are
	 * filled through subtractFrom, other non-edge polygons with their own or the provider's fill,
	 * and edges are not filled. totalVisible stays empty in this method, so subtractFrom returns
	 * the whole shape.
	 */
	public static final void drawOccluders(Graphics2D g2, ShadowCaster shadows, List<Polygon> polys, SpaceMap map, ColorProvider fill, ColorProvider segment, boolean decorateEdges, boolean clipOutline) {
		// Scratch path refilled by applyPolygon for each polygon; pt is a scratch transform that
		// subtractFrom overwrites each time.
		final GeneralPath shape = new GeneralPath();
		final AffineTransform pt = new AffineTransform();

		// Caller's transform, restored after each polygon so the per-polygon translations do not
		// accumulate, and again at the end.
		final AffineTransform at = g2.getTransform();
		
		final Stroke s = g2.getStroke();
		Color c = g2.getColor();
		
		g2.setStroke(new BasicStroke(3.0F));

		Area totalVisible = new Area();
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

		if(null != polys)
		for(Polygon polygon : polys){
			if(polygon.isInEditMode())
				continue;

			applyPolygon(polygon, shape, map);

			Point2D t = polygon.getTranslation();
			Point2D.Double wt = map.mapFromWorldToPixel(t.getX(), t.getY());

			Shape fillShape;
			// Precedence groups this as isShadow && (isWall || (isDoor && isVisible)), so a shadow
			// wall is filled whether or not it is visible, while a door must be visible.
			if(polygon.isShadow() && (polygon.isWall() || polygon.isDoor() && polygon.isVisible())){
				Area sub = subtractFrom(shape, pt, totalVisible, wt);
				if(polygon.getFill() != null) {
					g2.setColor(polygon.getFill());
				} else {
					g2.setColor(fill.apply(polygon));
				}

				fillShape = sub;

			}else if(!polygon.isEdge()) {
				// A polygon's own fill wins over the provider colour; if neither gives a colour
				// the polygon is not filled but may still be outlined below.
				Color color = polygon.getFill() == null ? fill.apply(polygon) : polygon.getFill();
				if(null != color){
					g2.setColor(color);

					fillShape = shape;

				}else{
					fillShape = null;
				}
			}else{
				fillShape = null;
			}

			// The path is relative to the polygon's origin, so shifting by its pixel translation
			// places it on the map; the fill and draw must come after this translate.
			g2.translate(wt.getX(), wt.getY());

			if(null != fillShape){
				g2.fill(fillShape);
			}

			Color segmentColor = segment.apply(polygon);
			// Edges get an outline only when decorateEdges is set, and a null segment colour skips
			// the outline.
			if(null != segmentColor && (!polygon.isEdge() || decorateEdges)){
				g2.setColor(segmentColor);
				
				// With clipOutline the stroke is clipped to the fill shape, keeping only its inner
				// half; when fillShape is null, setClip(null) removes the clip and the whole
				// outline is drawn.
				if(clipOutline) {
					Shape clip = g2.getClip();
					g2.setClip(fillShape);
					g2.draw(shape);
					g2.setClip(clip);
				}else {
					g2.draw(shape);
				}
			}

			g2.setTransform(at);
		}
		
		// Antialiasing is switched off at the end rather than restored to the caller's earlier
		// hint.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		g2.setTransform(at);
		g2.setStroke(s);
		g2.setColor(c);
	}
	
	/**
	 * Fog-of-war pass. It unions the visible areas of visible lights, then handles each on-screen
	 * polygon: it cuts the lit part out of shadow masks and doors, tints them by app kind and
	 * exploration mode, outlines them by the preference flags, and draws labels and controls.
	 * Last, it writes a mask of lit area plus negative space into _visibilityMask. polys must be
	 * non-null because isEmpty is called on it first.
	 */
	public static final void drawFOW(AbstractApp abstractApp, Graphics2D g2, ShadowCaster shadows, List<Polygon> polys, List<Light> lights, SpaceMap map, ColorProvider fill, ColorProvider segment, boolean decorateEdges, boolean clipOutline) {
		// Let's not bother to run the entire process if there are no polygons at all.
		if (polys.isEmpty()) {
			return;
		}

		final GeneralPath shape = new GeneralPath();
		final AffineTransform pt = new AffineTransform();

		final AffineTransform at = g2.getTransform();
		
		final Stroke s = g2.getStroke();
		final Color c = g2.getColor();
		
		// Alpha of the provider fill for the most recent shadow mask or door. It starts at 255 and
		// carries over between polygons, so a later non-shadow polygon in exploration mode and the
		// outline test both use the last value set.
		int maskAlpha = 255;
		
		g2.setStroke(new BasicStroke(3.0F));

		Area totalVisible = new Area();

		if (lights != null) {
			for (Light light : lights) {
				if (! light.isVisible()) continue;
				try {
					// A NullPointerException from peekVisibleArea skips that light, leaving it out
					// of the lit area.
					totalVisible.add(shadows.peekVisibleArea(light));
				} catch (NullPointerException ignored) {}
			}
		}

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);

		if(null != polys) {
			// Refreshes the visible cell rectangle before it is read for culling.
			abstractApp.accessMapView().rebuildCellsVisible();
			Rectangle visibleMapBoundingRect = abstractApp.accessMapView().getVisibleCells();
			for(Polygon polygon : polys){
				if(polygon.isInEditMode())
					continue;
				
				Rectangle2D polyBounds = polygon.getBoundsTransformed();
				// Skips polygons whose transformed bounds lie wholly beyond any side of the
				// visible cells rectangle; bounds that only touch an edge are still drawn.
				if(polyBounds.getMaxX() < visibleMapBoundingRect.getMinX() || polyBounds.getMaxY() < visibleMapBoundingRect.getMinY()
						|| polyBounds.getMinX() > visibleMapBoundingRect.getMaxX() || polyBounds.getMinY() > visibleMapBoundingRect.getMaxY()) {
					//NOT VISIBLE, DONT'T DRAW!
					continue;
				}

				applyPolygon(polygon, shape, map);

				Point2D t = polygon.getTranslation();
				Point2D.Double wt = map.mapFromWorldToPixel(t.getX(), t.getY());

				// Stays null for edges and for polygons with no colour, which are then not filled.
				Shape fillShape = null;
				
				boolean debug = abstractApp.accessPreferences().accessBoolean("enableFOWDebug");
				// Shadow walls that are neither masks nor doors are not handled here; unless they
				// are edges, the next branch fills them whole.
				if(polygon.isShadow() && (polygon.isMask() || polygon.isDoor())) {

					Area sub = subtractFrom(shape, pt, totalVisible, wt);

					Color color = polygon.getFill() == null ?
						fill.apply(polygon)
						: polygon.getFill();
					
					// Read from the provider even when the polygon has its own fill, so fill.apply
					// must return non-null for every mask and door.
					maskAlpha = fill.apply(polygon).getAlpha();

					//Fog of War Handling
					if (abstractApp instanceof DM) {
						// The DM view never shows a mask fill more opaque than maskAlpha.
						int alpha = color.getAlpha();
						color = new Color(color.getRed(), color.getGreen(), color.getBlue(), (alpha < maskAlpha ? alpha : maskAlpha));
					} else if(abstractApp.accessMapView().accessMap().isUseExplorationMode()) {
						// Exploration mode caps alpha at 65% of maskAlpha, truncated to int. With
						// maskAlpha 200 the cap is 200 - 70 = 130, so a fill of alpha 220 becomes
						// min(200, 130) = 130. Other views keep the fill's own alpha.
						int alpha = color.getAlpha();
						color = new Color(color.getRed(), color.getGreen(), color.getBlue(), (Math.min((alpha < maskAlpha ? alpha : maskAlpha), (int)Math.max(maskAlpha - maskAlpha * 0.35, 0))) );
					}
					
					//Door Handling
					if (polygon.isDoor()) {
						// Doors get a fixed colour chosen by visibility, keeping the alpha worked
						// out above.
						if(polygon.isVisible()) {
							color = new Color(220, 50, 32, color.getAlpha());
						} else {
							color = new Color(26, 255, 26, color.getAlpha());
						}
					}
					
					g2.setColor(color);
					
					// The FOW debug preference overrides shadow masks with a half-transparent
					// green.
					if (debug && polygon.isMask() && polygon.isShadow()) {
						g2.setColor(new Color(0.5f, 1.0f, 0.0f, 0.5f));
					}
					
					// Filled after the translate below, since sub is in the polygon's local
					// coordinates.
					fillShape = sub;

				}else if(!polygon.isEdge()) {
					Color color = polygon.getFill() == null ?
						fill.apply(polygon)
						: polygon.getFill();
						
					// In exploration mode the fill alpha is replaced by 65% of maskAlpha. With the
					// initial 255 this gives 255 - 89.25 = 165.75, truncated to 165.
					if(null != color && abstractApp.accessMapView().accessMap().isUseExplorationMode())
						color = new Color(color.getRed(), color.getGreen(), color.getBlue(), (int)Math.max(maskAlpha - maskAlpha * 0.35, 0));
							
					if(null != color) {
						g2.setColor(color);
						fillShape = shape;

					} else {
						fillShape = null;
					}
				}

				g2.translate(wt.getX(), wt.getY());
				if(null != fillShape)
					g2.fill(fillShape);

				// The four preferences below are read again for each polygon. decorateEdges
				// chooses between the two outline branches, and clipOutline then decides how
				// colours are picked.
				Color segmentColor = segment.apply(polygon);
				//check to see if we should overwrite color decorators
				boolean decoratePolyWalls = abstractApp.accessPreferences().accessBoolean("enableFOWShowWalls");
				boolean decoratePolyMasks = abstractApp.accessPreferences().accessBoolean("enableFOWShowMasks");
				boolean decoratePolyEdges = abstractApp.accessPreferences().accessBoolean("enableFOWShowEdges");
				boolean decoratePolyDoors = abstractApp.accessPreferences().accessBoolean("enableFOWShowDoors");
				if(decorateEdges){
					if(clipOutline) {
						if(polygon.isEdge() || polygon.isWall()) {
							// Edges and walls get a fully transparent colour, which hides their
							// outline under the usual source-over composite.
							g2.setColor(new Color(0,0,0,0));
						} else if (polygon.isDoor()){
							//Door
							boolean isVisible = false;
							// Doors are outlined in a fixed red-orange at alpha 200 with a fresh
							// 3-pixel stroke, and that stroke stays set for the polygons after.
							g2.setColor(new Color(220, 50, 32, 200));
							g2.setStroke(new BasicStroke(3.0F));
						} else if(maskAlpha >= 255 && polygon.getFill() == null && !(abstractApp.accessMapView().accessMap().isUseExplorationMode())) {
							// Only a polygon without its own fill keeps its segment colour here,
							// and only when the last maskAlpha is 255 and exploration mode is off;
							// other polygons fall to transparent.
							g2.setColor(segmentColor);
							
						} else {
							g2.setColor(new Color(0,0,0,0));
						}
						
						if(!polygon.isEdge() || decoratePolyEdges) {
							// Doors are drawn unclipped so their full stroke shows. Other outlines
							// are clipped to the fill shape, or unclipped when that shape is null.
							if(!polygon.isDoor()) {
								Shape clip = g2.getClip();
								g2.setClip(fillShape);
								g2.draw(shape);
								g2.setClip(clip);
							} else {
								g2.draw(shape);
							}
						}
					}else {
						// Without clipOutline, this branch outlines every polygon in its segment
						// colour, edges included.
						g2.setColor(segment.apply(polygon));
						g2.draw(shape);
					}
				}else{
					g2.setColor(segmentColor);
					// Each preference that is false hides its polygon type. A polygon with several
					// type flags is hidden if any matching preference is off.
					if(!clipOutline) {
						if(polygon.isWall() && !decoratePolyWalls) {
							g2.setColor(new Color(0,0,0,0));
						}
						if(polygon.isEdge() && !decoratePolyEdges){
							g2.setColor(new Color(0,0,0,0));
						}
						if(polygon.isDoor() && !decoratePolyDoors){
							g2.setColor(new Color(0,0,0,0));
						}
						if(polygon.isMask() && !decoratePolyMasks){
							g2.setColor(new Color(0,0,0,0));
						}
					}
					// Edges are outlined only with the show-edges preference; the clip is the fill
					// shape, or none when it is null.
					if(!polygon.isEdge() || decoratePolyEdges) {
						Shape clip = g2.getClip();
						g2.setClip(fillShape);
						g2.draw(shape);
						g2.setClip(clip);
					}
				}

				// Second outline pass in the polygon's own fill colour, or transparent when it has
				// none; masks are skipped.
				boolean drawRegions = true;
				if(drawRegions) {
					if(polygon.getFill() != null) {
						g2.setColor(polygon.getFill());
					}else {
						g2.setColor(new Color(0,0,0,0));
					}
					if(!polygon.isMask()) {
						Shape clip = g2.getClip();
						g2.setClip(fillShape);
						g2.draw(shape);
						g2.setClip(clip);
					}
				}
					
				// Labels and controls are placed in view space, so the transform is reset first.
				g2.setTransform(at);

				// Draw Labels and Controls
				boolean drawLabels;
				// The PC view shows a label only when it is also marked public.
				if(abstractApp instanceof PC) {
					drawLabels = polygon.isShowLabel() && polygon.isPublicLabel();
				}else {
					drawLabels = polygon.isShowLabel(); 
				}
				boolean drawControls = polygon.isShowControl();
				
				if(!drawLabels && !drawControls)
					continue;
				
				// Centre of the transformed bounds, mapped from world to view coordinates.
				Point2D.Double bc = new Point2D.Double(polygon.getBoundsTransformed().getCenterX(), polygon.getBoundsTransformed().getCenterY());
				Point2D.Double center = abstractApp.accessMapView().mapFromWorldToView(bc);

				if(drawLabels) {
					int scale = abstractApp.accessMapView().getGridScale();
					// The label box side is cell pixels times grid scale. For example, 40 × 2 = 80
					// gives an 80-pixel square starting 40 pixels above and left of the centre.
					int pixelsPerGrid = abstractApp.accessMapView().accessState().getPixelsPerCell() * scale;
					
					String elevationLabel = abstractApp.accessPreferences().accessUnits().formatUnits(polygon.getHeightElevation());
					String heightLabel;
					// With zero height the ceiling label equals the floor; otherwise the ceiling
					// is elevation plus height size.
					if(polygon.getHeightSize() == 0) {
						heightLabel = abstractApp.accessPreferences().accessUnits().formatUnits(polygon.getHeightElevation());
					}else {
						heightLabel = abstractApp.accessPreferences().accessUnits().formatUnits(polygon.getHeightElevation() + polygon.getHeightSize());
					}

					Rectangle2D.Double bounds = new Rectangle2D.Double(center.x - (pixelsPerGrid / 2), center.y - (pixelsPerGrid / 2), pixelsPerGrid, pixelsPerGrid);

					Polygon.paintLabels(g2, bounds, pixelsPerGrid, Color.WHITE, polygon.getName(), "Elevation: (floor) " + elevationLabel + " x (ceiling) " + heightLabel, polygon.getType().name());
				}
				if(drawControls){
					// The control circle is half a cell, and offsetting it by half its size
					// centres it. For example, 40-pixel cells give a 20-pixel circle drawn from
					// the centre minus 10.
					int controlSize = abstractApp.accessMapView().accessState().getPixelsPerCell() / 2;
					Shape circle = new Ellipse2D.Double(0, 0, controlSize, controlSize);
					Color dc = segment.apply(polygon);
					Color fc = fill.apply(polygon);
					Polygon.drawControl(g2, circle, fc, dc, new Point2D.Double(center.x - controlSize / 2, center.y - controlSize / 2), polygon.isVisible());
				}
			}
		}
		boolean fileout = true;
		if(fileout) {
			// Any exception while building or storing the mask is swallowed, so _visibilityMask
			// keeps its previous image.
			try {
				// The mask matches the map view's pixel size; a factor of 1 leaves it unscaled.
				Dimension size = Rules.getInstance().getAbstractApp().accessMapView().getSize();
				int factor = 1;
				size = new Dimension((int)size.getWidth() * factor, (int)size.getHeight() * factor);
				// Black marks hidden space. The lit union and the map's negative space are painted
				// white under the caller's saved transform.
				BufferedImage dimg = JAdvImageFactory.newFilled((int)size.getWidth(), (int)size.getHeight(), Color.BLACK);
				Graphics2D gd = (Graphics2D)dimg.getGraphics();
				try {
					gd.setColor(Color.WHITE);
					gd.setTransform(at);
					gd.fill(totalVisible);
					//fresh version of the negative space
					gd.fill(abstractApp.accessMapView().accessMap().peekNegativeSpace());
					if (_visibilityMask == null) _visibilityMask = new BufferedImageWrapper();//possibly broken thread safe
					_visibilityMask.poke(dimg, (int) size.getWidth(), (int) size.getHeight(), 0);
				} finally {
					gd.dispose();
				}
			}catch(Exception e) {}
		}

		// Restores the caller's transform, stroke and colour, but switches antialiasing off
		// instead of restoring it.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setTransform(at);
		g2.setStroke(s);
		g2.setColor(c);
	}

	/**
	 * Debug overlay gated by the showNormals preference. It draws one normal tick per segment of
	 * every polygon, including those in edit mode.
	 */
	public static void drawNormals(Graphics2D g2, List<Polygon> polys, SpaceMap map) {
		if (!Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("showNormals")) {
			return;
		}
		
		// DEBUG!
		AffineTransform at = g2.getTransform();

		GeneralPath shape = new GeneralPath();
		for(Polygon polygon : polys){
			applyPolygon(polygon, shape, map);

			Point2D t = polygon.getTranslation();
			Point2D.Double wt = map.mapFromWorldToPixel(t.getX(), t.getY());

			// drawNormal maps segment endpoints to view space itself; this translate adds the
			// polygon's pixel offset.
			g2.translate(wt.getX(), wt.getY());

			drawNormal(g2, polygon, map);
				
			g2.setTransform(at);
		}

		g2.setTransform(at);
	}
	
	// DEBUG!
	private static void drawNormal(Graphics2D g2, Polygon polygon, SpaceMap map) {
		// From each segment's midpoint in view space, draws the normal from calcNormal2 scaled by
		// VISUAL_LENGTH: white for opaque segments, red otherwise. n, mid and line are reused
		// across segments.
		Point2D.Double n = new Point2D.Double();
		Point2D.Double mid = new Point2D.Double();
		Line2D.Double line = new Line2D.Double();
		
		g2.setStroke(new BasicStroke(2.0F));
		
		final double VISUAL_LENGTH = 9.0;
		
		LinkedList<Segment> segments = polygon.getSegments();
		for(Segment segment : segments){
			Point2D.Double ks = segment.getSegStart().getPoint();
			Point2D.Double ke = segment.getSegEnd().getPoint();
			Point2D.Double p1 = map.mapFromWorldToView(ks);
			Point2D.Double p2 = map.mapFromWorldToView(ke);
			
			MathUtilities.calcNormal2(p1, p2, n);
			
			MathUtilities.findMidPointOfSegment(p1, p2, mid);
			
			line.setLine(mid.x, mid.y, mid.x + n.x * VISUAL_LENGTH, mid.y + n.y * VISUAL_LENGTH);
			
			if(segment.isOpaque())
				g2.setColor(Color.WHITE);
			else
				g2.setColor(Color.RED);

			g2.draw(line);
		}
	}

	
	/**
	 * Rebuilds shape in place: it moves to the first segment's start knot, draws a line to each
	 * segment's end knot in order, then closes the path. Points are mapped from world to view and
	 * shifted by one offset fetched once per call. segments must be non-empty, since
	 * LinkedList.getFirst throws NoSuchElementException otherwise. A null start knot leaves an
	 * empty closed path, and null end knots are skipped.
	 */
	private static void applyPolygon(Polygon polygon, GeneralPath shape, SpaceMap map, Supplier<Point2D.Double> offsetSupply){
		LinkedList<Segment> segments = polygon.getSegments();
		
		// Reset first because callers reuse one path across polygons.
		shape.reset();

		final Segment segF = segments.getFirst();
		final Knot ks = segF.getSegStart();
		if(null != ks){
			Point2D.Double offset = offsetSupply.get();
			Point2D.Double mks = map.mapFromWorldToView(ks.getPoint());
			shape.moveTo(mks.x + offset.x, mks.y + offset.y);

			for(Segment segment : segments){
				Knot ke = segment.getSegEnd();
				if(null != ke){
					Point2D.Double mke = map.mapFromWorldToView(ke.getPoint());
					shape.lineTo(mke.x + offset.x, mke.y + offset.y);
				}
			}
		}

		shape.closePath();
	}

	/**
	 * Shared zero offset: paths built with it stay untranslated, and callers add the polygon's
	 * pixel translation through the graphics transform.
	 */
	private static final Point2D.Double NO_OFFSET = new Point2D.Double(0, 0);
	private static final Supplier<Point2D.Double> NO_OFFSET_SUPPLY = () -> NO_OFFSET;
	public static void applyPolygon(Polygon polygon, GeneralPath shape, SpaceMap map){
		applyPolygon(polygon, shape, map, NO_OFFSET_SUPPLY);
	}

	/**
	 * Returns a new path with the polygon's pixel translation built into every point, so it can be
	 * drawn without a graphics translate.
	 */
	public static GeneralPath buildPolygon(Polygon polygon, SpaceMap map){
		final GeneralPath shape = new GeneralPath();
		applyPolygon(polygon, shape, map, () -> {
			Point2D t = polygon.getTranslation();
			return map.mapFromWorldToPixel(t.getX(), t.getY());
		});

		return shape;
	}

	/**
	 * Returns the part of shape outside toSubtract, in shape's own coordinates: shape is shifted
	 * by wt into the space of toSubtract, the area is removed, and the shift is undone. With wt
	 * (100, 50), a local point (10, 10) is tested at (110, 60). pt is caller-owned scratch and is
	 * overwritten; a null wt means no shift.
	 */
	public static Area subtractFrom(Shape shape, AffineTransform pt, Area toSubtract, Point2D.Double wt) {
		Area sub = new Area(shape);

		pt.setToIdentity();
		if(null != wt){
			pt.translate(wt.getX(), wt.getY());
		}

		sub.transform(pt);
		sub.subtract(toSubtract);

		try {
			pt.invert();
		} catch (NoninvertibleTransformException e) {
			lg.warn("Failed to invert", e);
		}

		// Undoing the shift lets the caller fill the result after translating the graphics by wt.
		sub.transform(pt);

		return sub;
	}

	/**
	 * Builds the map rectangle at its view position, minus the union of all polygons placed at
	 * their pixel translations. The result is the space no polygon covers; with no polygons, the
	 * whole rectangle is returned.
	 */
	static Area buildNegativeAreaInPixelSpace(Dimension mapSize, List<Polygon> polys, SpaceMap spaceMap) {
		//find upper left and lower right corner of map
		Point2D.Double mapLR = new Point2D.Double(mapSize.getWidth(), mapSize.getHeight());
		Point2D.Double pmapLR = spaceMap.mapFromWorldToPixel(mapLR.x, mapLR.y);
		Point2D.Double mapUL = new Point2D.Double(0, 0);
		Point2D.Double pmapUL = spaceMap.mapFromWorldToPixel(mapUL.x, mapUL.y);
		//build rect of the map
		Rectangle2D.Double mapRect = new Rectangle2D.Double(pmapUL.x, pmapUL.y, pmapLR.x, pmapLR.y);
		Area mapOverlapShape = new Area(mapRect);
		
		Point2D.Double vmapUL = spaceMap.mapFromWorldToView(mapUL);
		
		//found offset of 0,0 to offset translation
		AffineTransform aft = new AffineTransform();
		aft.setToIdentity();
		// Moves the rectangle to where the world origin lands in view.
		aft.translate(vmapUL.x, vmapUL.y);
		
		//since we will be adding the negative space over the top of what we already have
		//we need to flip this so it is negative of the map not a whole polygon
		//e.g. anti poly
		mapOverlapShape.transform(aft);
		
		//since we cant do anti poly easily just subtract the poly shape from the map and send to back
		if(polys.isEmpty())
			return mapOverlapShape;

		GeneralPath shape = new GeneralPath();
		Area totalPolyShape = new Area();
		for(Polygon polygon : polys){
			applyPolygon(polygon, shape, spaceMap);//finds offset and correct locations on screen body
			Area aShape = new Area(shape);
			Point2D.Double t = polygon.getTranslation();
			Point2D.Double pxt = spaceMap.mapFromWorldToPixel(t.x, t.y);
			
			// aft is reused, so it is reset to give each polygon only its own translation.
			aft.setToIdentity();
			aft.translate(pxt.x, pxt.y);
			
			aShape.transform(aft);
			totalPolyShape.add(aShape);
		}

		mapOverlapShape.subtract(totalPolyShape);
		return mapOverlapShape;
	}	

	/**
	 * Lighter pass that outlines polygons not in edit mode and draws their labels and controls,
	 * with no fills. Unlike drawFOW, exceptions from peekVisibleArea are not caught, and polygons
	 * are not culled against the visible cells.
	 */
	public static final void drawFOWLite(Graphics2D g2, ShadowCaster shadows, List<Polygon> polys, List<Light> lights, SpaceMap map, ColorProvider fill, ColorProvider segment, boolean decorateEdges, boolean clipOutline) {

		final GeneralPath shape = new GeneralPath();
		final AffineTransform pt = new AffineTransform();

		final AffineTransform at = g2.getTransform();
		
		final Stroke s = g2.getStroke();
		Color c = g2.getColor();
		
		g2.setStroke(new BasicStroke(3.0F));

		Area totalVisible = new Area();

		if (lights != null) {
			for (Light light : lights) {
				if (! light.isVisible()) continue;
				totalVisible.add(shadows.peekVisibleArea(light));
			}
		}

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);

		if(null != polys)
			for(Polygon polygon : polys){
				if(polygon.isInEditMode())
					continue;
				
				applyPolygon(polygon, shape, map);

				Point2D t = polygon.getTranslation();
				Point2D.Double wt = map.mapFromWorldToPixel(t.getX(), t.getY());

				g2.translate(wt.getX(), wt.getY());
				
				Color segmentColor = segment.apply(polygon);

				// Edges are outlined only when decorateEdges is set; a null segment colour skips
				// the outline.
				if(null != segmentColor && (!polygon.isEdge() || decorateEdges)){
					g2.setColor(segmentColor);
					g2.draw(shape);
				}

				g2.setTransform(at);

				// The app kind comes from the Rules singleton here, not from a parameter.
				AbstractApp abstractApp = Rules.getInstance().getAbstractApp();
				boolean drawLabels = false;
				if(abstractApp instanceof PC) {
					drawLabels = polygon.isShowLabel() && polygon.isPublicLabel();
				}else {
					drawLabels = polygon.isShowLabel(); 
				}
				boolean drawControls = polygon.isShowControl();
				
				if(!drawLabels && !drawControls)
					continue;
				
				Point2D.Double bc = new Point2D.Double(polygon.getBoundsTransformed().getCenterX(), polygon.getBoundsTransformed().getCenterY());
				Point2D.Double center = abstractApp.accessMapView().mapFromWorldToView(bc);

				if(drawLabels) {
					int scale = abstractApp.accessMapView().getGridScale();
					int pixelsPerGrid = abstractApp.accessMapView().accessState().getPixelsPerCell() * scale;
					
					String elevationLabel = abstractApp.accessPreferences().accessUnits().formatUnits(polygon.getHeightElevation());
					String heightLabel;
					if(polygon.getHeightSize() == 0) {
						heightLabel = abstractApp.accessPreferences().accessUnits().formatUnits(polygon.getHeightElevation());
					}else {
						heightLabel = abstractApp.accessPreferences().accessUnits().formatUnits(polygon.getHeightElevation() + polygon.getHeightSize());
					}

					Rectangle2D.Double bounds = new Rectangle2D.Double(center.x - (pixelsPerGrid / 2), center.y - (pixelsPerGrid / 2), pixelsPerGrid, pixelsPerGrid);

					Polygon.paintLabels(g2, bounds, pixelsPerGrid, Color.WHITE, polygon.getName(), "Elevation: (floor) " + elevationLabel + " x (ceiling) " + heightLabel, polygon.getType().name());
				}
				if(drawControls){
					int controlSize = abstractApp.accessMapView().accessState().getPixelsPerCell() / 2;
					Shape circle = new Ellipse2D.Double(0, 0, controlSize, controlSize);
					Color dc = segment.apply(polygon);
					Color fc = fill.apply(polygon);
					Polygon.drawControl(g2, circle, fc, dc, new Point2D.Double(center.x - controlSize / 2, center.y - controlSize / 2), polygon.isVisible());
				}
			}

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setTransform(at);
		g2.setStroke(s);
		g2.setColor(c);
	}

	/**
	 * Returns the same wrapper as accessLightsImage.
	 */
	public static BufferedImageWrapper getLightsImage() {
		return _lightsImage;
	}
	
	public static BufferedImageWrapper getVisibilityMask() {
		return _visibilityMask;
	}
	
	/**
	 * Creates the wrapper if absent, then pokes the given image with the given size.
	 */
	public static void setVisibilityMask(BufferedImage image, Dimension size) {
		if (ShadowRender._visibilityMask == null) ShadowRender._visibilityMask = new BufferedImageWrapper();//possibly broken thread safe
		ShadowRender._visibilityMask.poke(image, (int) size.getWidth(), (int) size.getHeight(), 0);
	}
	
	public static void setLightsImage(BufferedImage image, Dimension size) {
			if (_lightsImage == null) _lightsImage = new BufferedImageWrapper();
			_lightsImage.poke(image, (int) size.getWidth(), (int) size.getHeight(), 0);
	}
	
	/**
	 * Renders each light into a view-sized ARGB image and its vision mask into a black image, but
	 * only when forced or when some light has moved since it was last drawn; otherwise the cached
	 * _lightsImage is drawn again. A light is skipped only when it is both not visible and not
	 * enabled.
	 */
	public static final void drawLights(Graphics2D g2, List<Light> lights, SpaceMap map, ShadowCaster shadows, AbstractApp abstractApp, boolean force) {

		if (lights == null || lights.size() == 0) return;
		Composite comp = g2.getComposite();
		
		Dimension _sizeView = abstractApp.accessMapView().getSize();
		
		BufferedImage mask = new BufferedImage(_sizeView.width, _sizeView.height, BufferedImage.TYPE_INT_ARGB);
		
		BufferedImage vmask = JAdvImageFactory.newFilled(_sizeView.width, _sizeView.height, Color.BLACK);
		
		Graphics2D gm = mask.createGraphics();
		
		Graphics2D vm = vmask.createGraphics();

		final AffineTransform at = g2.getTransform();
		
		final Stroke s = g2.getStroke();
		final Color c = g2.getColor();
		
		// One moved light triggers a redraw of all lights, since the shared image holds every
		// light together.
		boolean redrawLights = force;
		for (Light light : lights) {
			if (!light.isVisible() && !light.isEnabled()) continue;
			if (!light.getDrawnAtPosition().equals(light.getPosition())){
				redrawLights = true;
			}
		}

		for (Light light : lights) {
			if (!light.isVisible() && !light.isEnabled()) continue;
			
			// Without a redraw, the loop draws nothing, and mask and vmask stay blank.
			if (!redrawLights) continue;
				
			// Recorded before drawing, so the next call sees this light as up to date.
			light.setDrawnAtPosition(light.getPosition());
			
			//get unloaded images from the pool
			if (light.isCustomImage() && light.getLightImage().peek() == null) {
				// A custom light image that is still empty is loaded from the LIGHTS image
				// category and stored on the light.
				BufferedImageWrapper _img =  new BufferedImageWrapper();
				BufferedImage image = ImageProvider.toBufferedImage(abstractApp.accessImageProvider().getImage("LIGHTS", light.getCustomImageId()));
				_img.poke(image, image.getWidth(), image.getHeight(), 0);
				light.setLightImage(_img);
			}
			
			// A light at a different grid scale marks the DM view's buffer dirty; other app kinds
			// do nothing here.
			if (abstractApp.accessMapView().getGridScale() != light.getScale()) {
				if (abstractApp instanceof DM) {
					((DM)abstractApp).accessMapView().makeBufferDirty();
				}
			}
			
			light.draw(gm, map, shadows);
			
			// With SrcIn, each vision mask shows only where vmask already has coverage, its alpha
			// scaled by the alpha already there.
			vm.setComposite(AlphaComposite.SrcIn);
			light.drawVisionMask(vm, map, shadows);
		}
		gm.dispose();

		if (ShadowRender._lightsImage == null) {
			ShadowRender._lightsImage = new BufferedImageWrapper();//possibly broken thread safe
			ShadowRender._visibilityMask = new BufferedImageWrapper();//possibly broken thread safe
			
		}
		// Even without a redraw, an empty lights image receives the blank mask, so peek is
		// non-null on the first draw.
		if (redrawLights || ShadowRender._lightsImage.peek() == null) {
			ShadowRender._lightsImage.poke(mask, mask.getWidth(), mask.getHeight(), 0);
			ShadowRender._visibilityMask.poke(vmask, vmask.getWidth(), vmask.getHeight(), 0);
		}
		// Drawn at 0,0 under the caller's current transform.
		g2.drawImage(ShadowRender._lightsImage.peek(), 0, 0, null);
		
		g2.setTransform(at);
		g2.setStroke(s);
		g2.setColor(c);
		g2.setComposite(comp);
		
		
		// When enabled, writes the visibility mask as a PNG under debug/, named by app kind, map
		// name and UIN; failures are ignored.
		boolean debug = false;
		if (debug) {
			try {
				String type = "PC";
				if (Rules.getInstance().getAbstractApp() instanceof DM) type = "DM";
				File file = new File("debug/"+type+"_lights_"+Rules.getInstance().getAbstractApp().accessMapView().accessMap().getName()+"-" + Rules.getInstance().getAbstractApp().accessMapView().accessMap().getUIN() + ".png");
				
				FileCommon.ensurePathExists(file);
				D20ImageUtil.writeToFile(file, ShadowRender._visibilityMask.peek(), Rules.getInstance().getAbstractApp().accessTabletop(), D20ImageUtil.Format.PNG);
			} catch (Exception e) {
				//Something Broke.
			}
		}
		// Disposed after the debug write; gm was disposed earlier.
		vm.dispose();
		
	}
	
	/**
	 * Renders every light that is both visible and enabled into a fresh transparent image of
	 * sizeMap, recording each drawn light's position through setPreviouisPosition. Returns null
	 * for a null or empty list and leaves the shared wrappers unchanged.
	 */
	public static BufferedImage drawLights(List<Light> lights, Dimension sizeMap, SpaceMap map, ShadowCaster shadows, AbstractApp abstractApp) {
		if (lights == null || lights.size() == 0) return null;
		
		
		BufferedImage lightsImg = new BufferedImage(sizeMap.width, sizeMap.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = lightsImg.createGraphics();

		for (Light light : lights) {
			if (light.isVisible() && light.isEnabled()) {
				//get unloaded images from the pool
				if (light.isCustomImage() && light.getLightImage().peek() == null) {
					BufferedImageWrapper _img =  new BufferedImageWrapper();
					BufferedImage image = ImageProvider.toBufferedImage(abstractApp.accessImageProvider().getImage("LIGHTS", light.getCustomImageId()));
					_img.poke(image, image.getWidth(), image.getHeight(), 0);
					light.setLightImage(_img);
				}
				
				if (abstractApp.accessMapView().getGridScale() != light.getScale()) {
					if (abstractApp instanceof DM) {
						((DM)abstractApp).accessMapView().makeBufferDirty();
					}
				}
				light.draw(g2, map, shadows);
				
				light.setPreviouisPosition(light.getPosition());
			}
		}
		g2.dispose();

		return lightsImg;
	}
}
