package com.calsatro.d20.common.geometry;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.MobFilter;
import com.calsatro.d20.common.map.ShadowRender;
import com.calsatro.d20.common.map.SpaceMap;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.pc.PC;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

public class ShadowCaster
{
	private static final Logger lg = Logger.getLogger(ShadowCaster.class);

	private final SpaceMap _map;
	private Rectangle2D.Double _lightBounds = null;
	private LinkedList<Polygon> _polygons = null;
	private List<Polygon> _filteredPolygons = null;
	private final boolean _ignoreMasks;
	/**
	 * An empty visible area marks the light for a full rebuild of its base shape.
	 */
	private static class LightBundle
	{
		private final Light _light;
		private Area _visibleArea;

		LightBundle(Light light)
		{
			_light = light;
			_visibleArea = new Area();
		}
	}

	private LinkedList<Light> _lights = null;
	private Map<Light, LightBundle> _lightBundles;

	/**
	 * sin(45°) * 2 is about 1.414, so a light of radius 10 casts wedges reaching about 14.14
	 * before the endpoint check can lengthen them.
	 */
	private final double _extendRadiusFactor = Math.sin(Math.toRadians(45)) * 2;

	private Area _overlaps = null;

	private Area _combinedVisibleArea = null;

	public ShadowCaster(SpaceMap map, ShadowRepair repair)
	{
		this(map, false, repair);
	}

	public ShadowCaster(SpaceMap map, boolean ignoreMasks, ShadowRepair repair)
	{
		_map = map;
		_ignoreMasks = ignoreMasks;
		_repair = repair;
	}

	/**
	 * Null until the first compute.
	 */
	public Area accessLightOverlaps()
	{
		return _overlaps;
	}

	/**
	 * Only shadow polygons get a shape, keyed by identity. If building any shape throws, the map
	 * holds only the shapes built before it.
	 */
	public static IdentityHashMap<Polygon, Shape> polygonAreas(List<Polygon> polys, SpaceMap map)
	{
		IdentityHashMap<Polygon, Shape> shapes = new IdentityHashMap<>();
		try
		{
			for (Polygon polygon : polys)
			{
				if (polygon.isShadow())
				{
					Shape shape = ShadowRender.getInstance().buildPolygon(polygon, map);
					shapes.put(polygon, shape);
				}
			}
		} catch (Exception e)
		{
		}
		return shapes;
	}

	/**
	 * The point must be in the space ShadowRender builds the polygon shapes in for _map.
	 */
	public boolean isPointBeneathFogOfWar(Point2D.Double point)
	{
		IdentityHashMap<Polygon, Shape> polygonAreas = polygonAreas(_polygons, _map);
		if (isLightBeneathWall(point, polygonAreas))
		{
			return true;
		}
		return false;
	}

	/**
	 * Only shadow polygons that are walls, or visible masks or doors, count. A qualifying polygon
	 * with no shape ends the search with false, and so does any exception.
	 */
	private boolean isLightBeneathWall(Point2D.Double lightAt, IdentityHashMap<Polygon, Shape> polygonAreas)
	{
		try
		{
			for (Polygon polygon : _polygons)
			{
				if (polygon.isShadow() && ((polygon.isMask() || polygon.isDoor()) && polygon.isVisible() || polygon.isWall()))
				{
					Shape shape = polygonAreas.get(polygon);
					if (shape == null)
					{
						return false;
					}
					// Check the center point.
					if (shape.contains(lightAt))
					{
						return true;
					}
					// Check the center point with a small offset (otherwise clicking almost on a line results in false).
					if (shape.intersects(lightAt.getX() - 0.25, lightAt.getY() - 0.25, 0.5, 0.5))
					{
						return true;
					}
				}
			}
		} catch (Exception e)
		{
			return false;
		}

		return false;
	}

	private void computeCastedShadowObjectsByHalfAngle()
	{
		_filteredPolygons = new ArrayList<>();

		// This stores the areas where two lights overlap.
		Area overlaps = new Area();

		// Rebuilt first so the culling below uses the current viewport.
		Rules.getInstance().getAbstractApp().accessMapView().rebuildCellsVisible();
		Rectangle visibleMapBoundingRect = Rules.getInstance().getAbstractApp().accessMapView().getVisibleCells();

		for (Light light : _lights)
		{
			if (!light.isVisible() && !light.isEnabled())
			{
				continue;
			}
			// A disabled but visible light counts on a PC client only if its owner creature is
			// owned by or public to the user. Any failure while looking up the owner skips the
			// light. Other apps keep it.
			if (light.isEnabled() == false && light.isVisible() == true)
			{
				// not enabled, but visible, so check for PC ownership
				try
				{
					if (Rules.getInstance().getAbstractApp() instanceof PC)
					{
						if (!Rules.getInstance().getAbstractApp().accessCreature(light.getOwnerUIN()).isOwnedByOrPublic(Rules.getInstance().getAbstractApp().accessUsername()))
							continue;
					}
				} catch (Exception e)
				{
					continue;
				}
			}

			double radius = light.getRadius();
			Point2D.Double lc = light.getPosition();
			boolean lightMoved = (light.getPreviousPosition().getX() != light.getPosition().getX() || light.getPreviousPosition().getY() != light.getPosition().getY());

			// This local is built from the light's world position and compared against the visible
			// cells before it is converted to view space. It, not the field of the same name, is
			// what processSegment receives.
			Rectangle2D _lightBounds = new Rectangle2D.Double(lc.getX() - radius, lc.getY() - radius, radius * 2, radius * 2);

			// Lights whose square reach lies wholly outside the visible cells are skipped, and
			// their cached area is left untouched.
			if (_lightBounds.getMaxX() < visibleMapBoundingRect.getMinX() || _lightBounds.getMaxY() < visibleMapBoundingRect.getMinY())
			{
				continue;
			}
			if (_lightBounds.getMinX() > visibleMapBoundingRect.getMaxX() || _lightBounds.getMinY() > visibleMapBoundingRect.getMaxY())
			{
				continue;
			}

			mapBoundsFromWorldToView(_lightBounds);

			IdentityHashMap<Polygon, Shape> polygonAreas = polygonAreas(_polygons, _map);

			// If the light is under some obstacle, simply skip ahead to the next light.
			Point2D.Double lightAt = new Point2D.Double(_lightBounds.getCenterX(), _lightBounds.getCenterY());
			// A skipped light keeps its previous area and its calculated position.
			if (isLightBeneathWall(lightAt, polygonAreas))
			{
				continue;
			}

			for (Map.Entry<Polygon, Shape> entry : polygonAreas(_polygons, _map).entrySet())
			{
				if (entry.getValue().intersects(_lightBounds))
				{
					_filteredPolygons.add(entry.getKey());
				}
			}

			polygonAreas = polygonAreas(_filteredPolygons, _map);
			Point2D.Double lPos = light.getPosition();
			lvp = _map.mapFromWorldToView(lPos);
			Point2D.Double rwp = _map.mapFromWorldToPixel(radius, radius);

			// -- OK, so now we should have a variable set of polygons which intersect with the light's bounds --
			// -- let us begin the tabulation of the CSO visible area... --

			// Just the plain black area (visible).
			if (lightMoved || peekVisibleArea(light).getBounds().width == 0)
			{
				lg.debug("light moved...");

				if (light.getArc() != 0 && (light.getArc() != 360))
				{
					// Example: an arc of 90 gives 12 / (360 / 90) = 3 segments, a quarter of the
					// 12 used for a full circle.
					double segCount = 12.0 / (360 / light.getArc());
					GeneralPath arc = MathUtilities.createArcCenteredOn(lvp.x, lvp.y, light.getFacing(), rwp.x, light.getArc(), segCount);
					pokeVisibleArea(light, new Area(arc));
				}
				else
				{
					GeneralPath circle = MathUtilities.createCircleCenteredOn(lvp.x, lvp.y, rwp.x, 12.0);
					pokeVisibleArea(light, new Area(circle));
				}
			}
			// This is the bundle's own Area, not a copy, so every subtract below edits the cached
			// visible area in place.
			Area visibleArea = peekVisibleArea(light);

			// The CSO portion at the current occlusion.
			Area lightCSO = new Area();
			// The CSO portion at any given segment.
			GeneralPath cso = new GeneralPath();

			for (Polygon poly : _filteredPolygons)
			{
				// Exactly one of higher and below ends up true. A flat wall with zero height and
				// zero elevation is always below. Otherwise the light is higher only when its
				// elevation exceeds elevation plus size. Example: a polygon at elevation 5 with
				// size 10 puts a light at 20 higher and a light at 10 below.
				boolean higher = false;
				boolean below = false;
				if ((poly.getHeightSize() == 0) && poly.getHeightElevation() == 0)
				{
					// a basic wall
					below = true;
					higher = false;

				}
				else if (light.getElevation() > (poly.getHeightElevation() + poly.getHeightSize()))
				{
					// light is above the mask's poly
					higher = true;
					below = false;
				}
				else if ((light.getElevation() >= poly.getHeightElevation()) && (light.getElevation() <= (poly.getHeightElevation() + poly.getHeightSize())))
				{
					// light is within the poly's height (upper portion via elevation)
					below = true;
					higher = false;
				}
				else if (light.getElevation() <= poly.getHeightElevation() || light.getElevation() <= (poly.getHeightElevation() + poly.getHeightSize()))
				{
					// light is somewhere within the mask's elevation or the mask elevation + height
					below = true;
					higher = false;
				}
				if (poly.isShadow() == true)
				{
					Polygon.Types type = poly.getType();
					boolean visible = poly.isVisible();

					// We don't have to be worried about walls being beneath the fog of war
					// because we restricted the determinants to the visible area's bounding
					// box above.  This means that no sliced up walls will bleed through!

					if (type == Polygon.Types.WALL || type == Polygon.Types.EDGE || type == Polygon.Types.DOOR || (type == Polygon.Types.MASK && (higher == false)) || (type == Polygon.Types.MASK && (below == false)))
					{
						if (!visible)
						{
							continue;
						}
					}
					else if (type == Polygon.Types.MASK)
					{
						if (!_ignoreMasks)
						{
							if (visible)
							{
								Shape polyShape = polygonAreas.get(poly);
								Area polyArea;
								if (polyShape == null)
								{
									polyArea = new Area(poly.getBounds());
								}
								else
								{
									polyArea = new Area(polyShape);
								}
								visibleArea.subtract(polyArea);
							}
						}
						continue;
					}

					Rectangle2D polyBounds = poly.getBoundsTransformed();
					mapBoundsFromWorldToView(polyBounds);
					// For each segment generate a completed shadaracanthus.
					LinkedList<Segment> pSegments = poly.getSegments();
					lightCSO.reset();
					for (Segment segment : pSegments)
					{
						if (segment.isOpaque() == false)
						{
							continue;
						}

						// A polygon the light is higher than casts no shadow for that light.
						if (higher == true)
						{
							continue;
						}
						processSegment(light, lPos, _lightBounds, visibleArea, lightCSO, cso, poly, pSegments, segment);
					}
				}
			}
			useRepair = true;
			// Non-polygonal results are not repaired and stay as the bundle area edited in place.
			if (visibleArea != null && visibleArea.isPolygonal())
			{
				if (useRepair)
				{
					try
					{
						pokeVisibleArea(light, _repair.scrubArea(visibleArea));
					} catch (Exception e)
					{
						// out of safety concerns, we return the visible area we already
						// have if our repair code fails
						pokeVisibleArea(light, visibleArea);
					}
				}
				else
				{
					pokeVisibleArea(light, visibleArea);
				}
			}
			// Recorded so compute can tell on the next call whether the light has moved.
			light.setCalculatedAtPosition(light.getPosition());
		}

		// --- Lastly, gather any regions where two lights overlap. ---

		boolean handleOverlap = true;

		if (handleOverlap)
		{
			// Loop through all the lights on the map, send each through the dual overlap test
			HashMap<Object, Object> checked = new HashMap<>();

			for (Light light : _lights)
			{
				if (!light.isVisible() && !light.isEnabled())
				{
					continue;
				}
				if (light.isEnabled() == false && light.isVisible() == true)
				{
					// not enabled, but visible, so check for PC ownership
					try
					{
						if (Rules.getInstance().getAbstractApp() instanceof PC)
						{
							if (!Rules.getInstance().getAbstractApp().accessCreature(light.getOwnerUIN()).isOwnedByOrPublic(Rules.getInstance().getAbstractApp().accessUsername()))
								continue;
						}
					} catch (Exception e)
					{
						continue;
					}
				}

				double radius = light.getRadius();
				Point2D.Double lc = light.getPosition();
				// Bounding squares are compared first, so the Area intersection runs only for
				// nearby pairs. Each pair is visited in both orders, which the union absorbs.
				Rectangle2D lightBounds = new Rectangle2D.Double(lc.getX() - radius, lc.getY() - radius, radius * 2, radius * 2);
				mapBoundsFromWorldToView(lightBounds);

				for (Light otherlight : _lights)
				{
					if (!otherlight.isVisible() && !otherlight.isEnabled())
					{
						continue;
					}
					if (otherlight.isEnabled() == false && otherlight.isVisible() == true)
					{
						// not enabled, but visible, so check for PC ownership
						try
						{
							if (Rules.getInstance().getAbstractApp() instanceof PC)
							{
								if (!Rules.getInstance().getAbstractApp().accessCreature(otherlight.getOwnerUIN()).isOwnedByOrPublic(Rules.getInstance().getAbstractApp().accessUsername()))
									continue;
							}
						} catch (Exception e)
						{
							continue;
						}
					}

					// The same light!  Skip it.
					if (otherlight.equals(light))
					{
						continue;
					}

					checked.put(light, otherlight);
					checked.put(otherlight, light);

					// Prepare the second light.

					double or = otherlight.getRadius();
					Point2D.Double olc = otherlight.getPosition();
					Rectangle2D otherLightBounds = new Rectangle2D.Double(olc.getX() - or, olc.getY() - or, or * 2, or * 2);
					mapBoundsFromWorldToView(otherLightBounds);

					// If the two lights intersect each other, we need to perform computations.
					if (lightBounds.intersects(otherLightBounds))
					{
						// Copied first because peekVisibleArea returns the cached Area;
						// intersecting it directly would shrink that light's visible area.
						Area overlap = new Area(peekVisibleArea(light));
						overlap.intersect(peekVisibleArea(otherlight));
						// Add this to the combined overlap area.
						overlaps.add(overlap);
					}
				}
			}

			checked.clear();
		}

		_overlaps = overlaps;
	}

	public List<Polygon> getFilteredPolygons()
	{
		return _filteredPolygons;
	}

	public List<Polygon> getAllPolygons()
	{
		return _polygons;
	}

	/**
	 * Completes the shadow calculation for the given segment.
	 *
	 * @param poly      Parent of the segment.
	 * @param pSegments The segments of the parent.
	 * @param segment   The segment that is being visited.
	 */
	private void processSegment(Light light, Point2D.Double lPos, Rectangle2D lightBounds, Area visibleArea, Area lightCSO, GeneralPath cso, Polygon poly, LinkedList<Segment> pSegments, Segment segment)
	{
		p1.setLocation(segment.peekStartPoint());
		p2.setLocation(segment.peekEndPoint());

		poly.localToWorldSpace(p1, wp1);
		poly.localToWorldSpace(p2, wp2);

		// Note that it is OK to use view space with a light position since a simple scaling is done.

		// First test to see if the segment is even viewable by the light.
		if (light.isSegmentInLightsReach(wp1, wp2))
		{
			int side = MathUtilities.whichSideOfLine(wp1, wp2, lPos);

			// segment.type records the outcome for this light: 0 when it casts a wedge, 2 when
			// occluded, 1 when the side is neither 1 nor -1, and 3 when it is outside the light's
			// reach. The -1 branch mirrors this one: the endpoints are swapped for the occlusion
			// test and the ray starts from wp1 instead of wp2.
			if (side == 1)
			{
				// Reset our type to just segment to start!
				segment.type = 0;
				// Next, if the segment matches up against
				// another, it will need to also be reduced
				// in scope.

				// The segment must not be occluded for this light;
				// if it is occluded, nothing is added & only the segment is rendered

				boolean occluded = isSegmentOccluded(wp1, wp2, pSegments, poly, lPos);
				if (occluded)
				{
					segment.type = 2;
					return;
				}

				cso.reset();
				// Half of the angle subtended by the segment, negated.
				double hAngle = MathUtilities.computeAngleWithPoints(lPos, wp1, wp2);
				// Example: a segment subtending 60 gives -30. The endpoint ray rotated by this
				// angle is the direction of midFar.
				hAngle /= -2;

				// Compute the far rays.
				double d1 = light.distanceFromPoint(wp1);
				double d2 = light.distanceFromPoint(wp2);
				// Example: radius 10 gives 14.14. With endpoints at distances 12 and 20, the wedge
				// is lengthened to 20 so its far edge clears the farther endpoint.
				double lightExtendRadius = light.getRadius() * _extendRadiusFactor;

				// If an endpoint lies beyond the extended radius, extend to the farther endpoint.
				if ((d1 > lightExtendRadius) || (d2 > lightExtendRadius))
				{
					if ((d1 < d2))
					{
						lightExtendRadius = d2;
					}
					else if ((d2 < d1))
					{
						lightExtendRadius = d1;
					}
				}
				// build the three lines .. note return is maped to world
				MathUtilities.normalizedVector(lPos, wp2, ray);
				MathUtilities.rotatePoint(hAngle, ray, midFar);
				midFar.setLocation((midFar.x * lightExtendRadius) + lPos.x, (midFar.y * lightExtendRadius) + lPos.y);
				// mid is where the rotated ray from the light crosses the segment's own line. It
				// becomes the second vertex of the wedge.
				MathUtilities.lineLineIntersection(lPos.x, lPos.y, midFar.x, midFar.y, wp1.x, wp1.y, wp2.x, wp2.y, mid);

				createBothWedges(cso, lightExtendRadius, lvp, lPos, ray, midFar, mid, wp1, wp2);

				// Also accumulate to the light-specific version of the shape.
				lightCSO.add(new Area(cso));
			}
			else if (side == -1)
			{
				// Reset our type to just segment to start!
				segment.type = 0;

				// The segment must not be occluded for this light;
				// if it is occluded, nothing is added & only the segment is rendered

				boolean occluded = isSegmentOccluded(wp2, wp1, pSegments, poly, lPos);
				if (occluded)
				{
					segment.type = 2;
					return;
				}

				cso.reset();

				// Half of the angle subtended by the segment, negated.
				double hAngle = MathUtilities.computeAngleWithPoints(lPos, wp1, wp2);
				hAngle /= -2;

				// Compute the far rays.

				double d1 = light.distanceFromPoint(wp1);
				double d2 = light.distanceFromPoint(wp2);

				double lightExtendRadius = light.getRadius() * _extendRadiusFactor;

				// If an endpoint lies beyond the extended radius, extend to the farther endpoint.
				if ((d1 > lightExtendRadius) || (d2 > lightExtendRadius))
				{
					if ((d1 < d2))
					{
						lightExtendRadius = d2;
					}
					else if ((d2 < d1))
					{
						lightExtendRadius = d1;
					}
				}

				// build the three lines .. note return is maped to world
				MathUtilities.normalizedVector(lPos, wp1, ray);
				MathUtilities.rotatePoint(hAngle, ray, midFar);
				midFar.setLocation((midFar.x * lightExtendRadius) + lPos.x, (midFar.y * lightExtendRadius) + lPos.y);
				MathUtilities.lineLineIntersection(lPos.x, lPos.y, midFar.x, midFar.y, wp1.x, wp1.y, wp2.x, wp2.y, mid);

				createBothWedges(cso, lightExtendRadius, lvp, lPos, ray, midFar, mid, wp1, wp2);

				// Also accumulate to the light-specific version of the shape.
				lightCSO.add(new Area(cso));
			}
			else
			{
				segment.type = 1;
			}
		}
		else
		{
			segment.type = 3;
		}
		// Also segregate the visible area based on the light's shadow.
		if (visibleArea != null)
		{
			// lightCSO accumulates over the polygon's segments, so earlier wedges are subtracted
			// again after each segment. Repeating a subtraction leaves the area unchanged.
			visibleArea.subtract(lightCSO);
		}
	}

	/**
	 * Computes the shadow area as per the given points.
	 */
	private void createBothWedges(GeneralPath cso, double lightExtendRadius, Point2D.Double lvp, Point2D.Double lPos, Point2D.Double ray, Point2D.Double midFar, Point2D.Double mid, Point2D.Double wp1, Point2D.Double wp2)
	{
		Point2D.Double vp = new Point2D.Double();
		vp = _map.mapFromWorldToView(wp1);
		// The wedge outline runs wp1, mid, wp2, then the far point beyond wp2, midFar, and the far
		// point beyond wp1. closePath links it back to wp1. The rays are computed in world space,
		// and each vertex is converted to view space.
		cso.moveTo(vp.x, vp.y);
		vp = _map.mapFromWorldToView(mid);
		cso.lineTo(vp.x, vp.y);
		vp = _map.mapFromWorldToView(wp2);
		cso.lineTo(vp.x, vp.y);
		// Rays go out from wp2 and overshoot the bounds of the visible area.
		MathUtilities.normalizedVector(lPos, wp2, ray);

		// p4 is also scratch for isSegmentOccluded, which has finished with it by this point.
		// Example: with extend radius 14.14 and a unit ray (1,0) from a light at (0,0), the far
		// point is (14.14,0).
		p4.setLocation((ray.x * lightExtendRadius) + lPos.x, (ray.y * lightExtendRadius) + lPos.y);
		vp = _map.mapFromWorldToView(p4);
		cso.lineTo(vp.x, vp.y);
		// _l1 to _l3 keep the rays of the latest wedge in view space. They are overwritten for
		// every segment.
		_l1.setLine(lvp, vp);
		vp = _map.mapFromWorldToView(midFar);
		cso.lineTo(vp.x, vp.y);
		_l2.setLine(lvp, vp);
		// Rays go out from wp1 and overshoot the bounds of the visible area.
		MathUtilities.normalizedVector(lPos, wp1, ray);
		p4.setLocation((ray.x * lightExtendRadius) + lPos.x, (ray.y * lightExtendRadius) + lPos.y);
		vp = _map.mapFromWorldToView(p4);
		cso.lineTo(vp.x, vp.y);
		_l3.setLine(lvp, vp);
		cso.closePath();
	}

	private boolean isSegmentOccluded(Point2D.Double fp1, Point2D.Double fp2, LinkedList<Segment> segments, Polygon poly, Point2D lightPos)
	{
		int intersectsFirst = 0;
		int intersectsSecond = 0;

		int segIndex = 0;

		Point2D.Double n1 = new Point2D.Double();
		Point2D.Double n2 = new Point2D.Double();
		// These locals hide the wp1 and wp2 fields. processSegment passes those fields in as fp1
		// and fp2, so writing the fields here would overwrite the segment under test while the
		// loop runs.
		Point2D.Double wp1 = new Point2D.Double();
		Point2D.Double wp2 = new Point2D.Double();

		for (Segment segment : segments)
		{
			p3.setLocation(segment.peekStartPoint());
			p4.setLocation(segment.peekEndPoint());
			poly.localToWorldSpace(p3, wp1);
			poly.localToWorldSpace(p4, wp2);

			// segIndex now points at the segment following this one.
			segIndex++;

			// Test to see if the segment we are testing is the same one we are trying to compare against
			if ((MathUtilities.areEqual(fp1, wp1) && MathUtilities.areEqual(fp2, wp2)))
			{
				// A match counts only with both endpoints in the same order. A reversed copy is
				// caught by the adjacency test below instead.
				continue;
			}

			// Test to see if these are just adjacent segments
			if (MathUtilities.areEqual(wp1, fp1) || MathUtilities.areEqual(wp1, fp2))
			{
				int sideSeg = MathUtilities.whichSideOfLine(fp1, fp2, wp2);
				if ((1 == sideSeg) || ((Polygon.Types.DOOR == poly.getType()) || (Polygon.Types.EDGE == poly.getType())))
				{
				}
				else if ((-1 == sideSeg) || ((Polygon.Types.DOOR == poly.getType()) || (Polygon.Types.EDGE == poly.getType())))
				{
				}
				else
				{
				}

				// Whatever the side test gives, a segment that shares an endpoint with the tested
				// one is skipped and never counts as occluding it.
				continue;

			}

			// Check adjacent segments
			if (MathUtilities.areEqual(wp2, fp1) || MathUtilities.areEqual(wp2, fp2))

			{
				int sideSeg = MathUtilities.whichSideOfLine(fp1, fp2, wp1);
				if ((1 == sideSeg) || ((Polygon.Types.DOOR == poly.getType()) || (Polygon.Types.EDGE == poly.getType())))
				{
				}
				else if ((-1 == sideSeg) || ((Polygon.Types.DOOR == poly.getType()) || (Polygon.Types.EDGE == poly.getType())))
				{
				}
				else
				{
				}

				continue;

			}

			intersectsFirst = MathUtilities.lineIntersectsLine(wp1, wp2, lightPos, fp1);
			intersectsSecond = MathUtilities.lineIntersectsLine(wp1, wp2, lightPos, fp2);
			// if both lightPos-> intersection lines intersect with the segment, the wall creates an occlusion
			if ((intersectsFirst == 1) && (intersectsSecond == 1))

			{
				return true;
			}

			// Next, peek ahead and check the next segment (if it exists) to determine determine if this segment
			// occludes it completely.

			// Check the next segment in the polygon to see if the line from
			// the light source to the endpoint of the other one intersects.

			Segment next = null;
			// After the last segment the first one is used, treating the segments as a closed
			// ring. get on a LinkedList walks the list to the index.
			if (segIndex < segments.size())
			{
				next = segments.get(segIndex);
			}
			else
			{
				next = segments.getFirst();
			}

			n1.setLocation(next.peekStartPoint());
			n2.setLocation(next.peekEndPoint());
			poly.localToWorldSpace(n1, wp1);
			poly.localToWorldSpace(n2, wp2);

			if (intersectsFirst == 1)

			{
				// fp1 intersected the segment... now see if it can see wp2
				intersectsSecond = MathUtilities.lineIntersectsLine(n1, n2, lightPos, wp2);
				if (intersectsSecond == 1)

				{
					return true;
				}
			}

			if (intersectsSecond == 1)

			{
				intersectsFirst = MathUtilities.lineIntersectsLine(n1, n2, lightPos, wp1);
				if (intersectsFirst == 1)

				{
					return true;
				}
			}
		}

		return false;
	}

	// The current centroid coordinates of the active light (calculated).
	private Point2D.Double lvp = new Point2D.Double();
	// The various points stored in an instance of the shadows for caching purposes.
	private final Point2D.Double mid = new Point2D.Double();
	private final Point2D.Double midFar = new Point2D.Double();
	private final Point2D.Double ray = new Point2D.Double();
	private final Point2D.Double p1 = new Point2D.Double();
	private final Point2D.Double p2 = new Point2D.Double();
	private final Point2D.Double p3 = new Point2D.Double();
	private final Point2D.Double p4 = new Point2D.Double();
	private final Point2D.Double wp1 = new Point2D.Double();
	private final Point2D.Double wp2 = new Point2D.Double();
	// The line segments for the light (if visible area is computed) - within view space
	public Line2D.Double _l1 = new Line2D.Double();
	public Line2D.Double _l2 = new Line2D.Double();
	public Line2D.Double _l3 = new Line2D.Double();
	// A general purpose line as well.
	private final Line2D.Double _l4 = new Line2D.Double();
	public final Point2D.Double _p1 = new Point2D.Double();
	public final Point2D.Double _p2 = new Point2D.Double();
	public final Point2D.Double _p3 = new Point2D.Double();

	private final ShadowRepair _repair;
	private boolean useRepair = false;

	public void compute(GenericMapModel model, boolean force)
	{
		compute(model, force, Optional.empty());
	}

	/**
	 * With a username, a disabled light is kept only when isLightOwned finds a creature owned by
	 * or public to that user. Invisible lights are always dropped. Without a username, only
	 * visibility matters. Duplicates by equals are dropped, and contains on a LinkedList scans the
	 * whole list for each light.
	 */
	private static LinkedList<Light> filterLights(GenericMapModel map, Optional<String> optPCUsername)
	{
		LinkedList<Light> lights = new LinkedList<>();

		if (optPCUsername.isPresent())
		{
			String pcUsername = optPCUsername.get();

			for (Light light : map.getLights())
			{
				if (!light.isEnabled() && !isLightOwned(light,pcUsername,map))
				{
					continue;
				}

				if (!light.isVisible())
				{
					continue;
				}

				if (lights.contains(light))
				{
					continue;
				}

				lights.add(light);
			}
		}
		else
		{
			for (Light light : map.getLights())
			{
				if (!light.isVisible())
				{
					continue;
				}

				if (lights.contains(light))
				{
					continue;
				}

				lights.add(light);
			}
		}

		return lights;
	}

	public void compute(GenericMapModel map, boolean force, Optional<String> optPCUsername)
	{
		if (force || (_lightBundles == null))
		{
			// IdentityHashMap keys bundles by reference, so equal but distinct Light objects get
			// separate bundles. force drops every cached area.
			_lightBundles = new IdentityHashMap<>();
		}

		_combinedVisibleArea = new Area();

		if (null != map)
		{
			_polygons = map.getFOWPolygons();
			_lights = filterLights(map, optPCUsername);

			for (Light light : _lights)
			{
				if (!_lightBundles.containsKey(light))
				{
					_lightBundles.put(light, new LightBundle(light));
					_combinedVisibleArea.add(peekVisibleArea(light));
				}
				else
				{
					// Light moved, clear its cached bundle.
					if (!light.getCalculatedAtPosition().equals(light.getPosition()))
					{
						// Replacing the bundle empties its area, which makes
						// computeCastedShadowObjectsByHalfAngle rebuild the base shape.
						_lightBundles.put(light, new LightBundle(light));
						_combinedVisibleArea.add(peekVisibleArea(light));
					}
				}
			}
		}
		else
		{
			_polygons = new LinkedList<>();
			_lights = new LinkedList<>();
		}

		//  Note that the visible area is computed inline with the shadow casting region
		computeCastedShadowObjectsByHalfAngle();
	}

	/**
	 * True when some creature on the map is owned by or public to pcUsername and is accepted by
	 * MobFilter.ownedLight.
	 */
	private static boolean isLightOwned(final Light light, final String pcUsername, final GenericMapModel map)
	{
		final MobFilter filter = MobFilter.ownedLight(light);
		for (final AbstractCreatureInPlay ctr : map.getCreatures())
		{
			if (ctr.isOwnedByOrPublic(pcUsername) && filter.apply(ctr))
			{
				return true;
			}
		}

		return false;
	}

	public final void mapBoundsFromWorldToView(Rectangle2D bounds)
	{
		_p1.setLocation(bounds.getMinX(), bounds.getMinY());
		_p2.setLocation(bounds.getMaxX(), bounds.getMaxY());

		Point2D.Double wp1 = _map.mapFromWorldToView(_p1);
		Point2D.Double wp2 = _map.mapFromWorldToView(_p2);

		// setFrameFromDiagonal orders the corners, so the rectangle stays valid even if the
		// mapping flips an axis. The public _p1 and _p2 serve as scratch here.
		bounds.setFrameFromDiagonal(wp1, wp2);
	}

	public final void mapBoundsFromWorldToView(Rectangle2D bounds, Rectangle2D viewBounds)
	{
		_p1.setLocation(bounds.getMinX(), bounds.getMinY());
		_p2.setLocation(bounds.getMaxX(), bounds.getMaxY());

		Point2D.Double wp1 = _map.mapFromWorldToView(_p1);
		Point2D.Double wp2 = _map.mapFromWorldToView(_p2);

		viewBounds.setFrameFromDiagonal(wp1, wp2);
	}

	// Convenience method.

	public Area peekVisibleArea(Light light)
	{
		try
		{

			LightBundle bundle = _lightBundles.get(light);
			if (bundle != null)
			{
				Rectangle2D bounds = bundle._visibleArea.getBounds2D();
				if (bounds != null)
				{
					if (bounds.getWidth() == 0 && bounds.getHeight() == 0)
					{
						lg.debug("light bounds were zero...");
					}
					if (null != bundle)
					{
						return bundle._visibleArea;
					}
					else
					{
						lg.error("Failed to peek bundle for Light: " + light);
					}
				}
			}
			return new Area();
		} catch (NullPointerException npe)
		{
			// CAUGHT - now recalculate
			lg.error("Failed to peek bundle for Light: " + light);
			Rules.getInstance().getAbstractApp().accessMapView().makeBufferDirty();
			Rules.getInstance().getAbstractApp().accessMapView().repaint();
			return new Area();
		}
	}

	// Convenience method.

	private Area pokeVisibleArea(Light light, Area area)
	{
		LightBundle bundle = _lightBundles.get(light);
		if (null != bundle)
		{
			bundle._visibleArea = area;
		}
		else
		{
			lg.error("Failed to poke bundle for Light: " + light);
		}
		return area;
	}

	// Convenience method.
	public Area peekCombinedVisibleArea()
	{
		_combinedVisibleArea = new Area();
		try
		{
			if (_lights != null)
			{
				for (Light light : _lights)
				{
					_combinedVisibleArea.add(peekVisibleArea(light));
				}
			}
			if (_polygons != null)
			{
				for (Polygon poly : _polygons)
				{
					if (!poly.isShadow() && poly.isVisible())
					{
						continue;
					}
				}
			}
		} catch (Exception e)
		{
			lg.warn("[warning] something is amiss in the peekCombinedVisibleArea method.");
		}

		return _combinedVisibleArea;
	}

	public static ShadowCaster computeTrivial(GenericMapModel map, ShadowRepair repair)
	{
		return computeTrivial(map, Optional.empty(), repair);
	}

	public static ShadowCaster computeTrivial(DMMapModel map, ShadowRepair repair)
	{
		return computeTrivial(map, Optional.empty(), repair);
	}

	/**
	 * Returns null when the map view has no shadows. Uses a trivial SpaceMap and force, so nothing
	 * is cached between calls.
	 */
	public static ShadowCaster computeTrivial(GenericMapModel map, Optional<String> optPCUsername, ShadowRepair repair)
	{
		if (Rules.getInstance().getAbstractApp().accessMapView().peekShadows() == null)
		{
			return null;
		}

		ShadowCaster shadows = new ShadowCaster(new SpaceMap.Trivial(), repair);
		shadows.compute(map, true, optPCUsername);

		return shadows;
	}
}
