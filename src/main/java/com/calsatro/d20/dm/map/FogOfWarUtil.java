/*
 * Decides whether a map unit is completely hidden by fog of war, and caches the answer per unit
 * UIN for later lookups. doesFogOfWarCompleteCoverUnit first tries the map's cell grid through
 * doesEasyFogOfWarCompleteCoverUnit, then falls back to geometry. collectHits gathers the fog and
 * shadow polygons that touch a slightly shrunken footprint, and combineShapes unions them. The
 * unit counts as hidden only if that union, plus any hidden negative space, contains the whole
 * footprint. The light area subtracted from shadow polygons lives in a static field, loaded on
 * first need from MapAccess shadows and replaceable through setLightArea. isMobProcessed and
 * isMobCoveredByFogOfWar read the two static maps that each finished check writes.
 */
package com.calsatro.d20.dm.map;

import com.evrenix.common.FileCommon;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.ShadowRender;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.pc.PC;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

public class FogOfWarUtil
{
    /**
     * Boolean.getBoolean reads the JVM system property "DebugShadows" and is true only when it
     * equals "true", ignoring case.
     */
    public static final boolean DEBUG_SHADOWS = Boolean.getBoolean("DebugShadows");
    private static final Logger lg = Logger.getLogger(FogOfWarUtil.class);
    //set to true when unit is hidden by fog of war
    private static transient boolean _hit = false;

    private static transient boolean _processing = false;

    private static ExecutorService executorService = Rules.getInstance().getFixedThreadPool("FOWUtil", 4, null);
    //track whether the unit is in FOW
    private static HashMap<Long, Boolean> DoesFogOfWarCompleteCoverUnit = new HashMap<>();
    /**
     * A unit's entry is removed when a check starts and set to true when it ends, so readers can
     * tell a finished result from one still being computed or never made.
     */
    private static HashMap<Long, Boolean> UnitProcessed = new HashMap<>();

    /**
     * Holds one light area shared by all calls and all maps. Once loaded it is reused, whatever
     * map a later call names, until setLightArea replaces it or it is empty.
     */
    private static transient Area _lightArea;

    /**
     * Returns true only when fog fully hides the unit's footprint, and records that answer under
     * the unit's UIN. Both branches follow the same order: clear the processed flag, look up the
     * map, try the grid check, then do the shape test. Each return path writes the cache before
     * returning. The result is also left in the static _hit field.
     */
    public static boolean doesFogOfWarCompleteCoverUnit(GenericMapObject unit, Long mapUIN, MapAccess mapAccess) {
        if(Rules.getInstance().getAbstractApp() instanceof PC) {
            if(lg.isTraceEnabled()) {
                lg.trace("Considering coverage for: " + unit);
            }
            // Clearing the flag first means that if anything below throws, the unit stays
            // unprocessed and isMobCoveredByFogOfWar reports false instead of a stale answer.
            if (UnitProcessed.containsKey(unit.getUIN()))
                UnitProcessed.remove(unit.getUIN());
            _hit = false;
            Optional<GenericMapModel> optMap = mapAccess.optMap(mapUIN);
            // An unknown map UIN is logged and treated as not covered, and that false answer is
            // still cached.
            if (!optMap.isPresent()) {
                lg.error("Map not found: " + mapUIN);
                if (DoesFogOfWarCompleteCoverUnit.containsKey(unit.getUIN()))
                    DoesFogOfWarCompleteCoverUnit.remove(unit.getUIN());
                DoesFogOfWarCompleteCoverUnit.put(unit.getUIN(), _hit);
                UnitProcessed.put(unit.getUIN(), true);
                return _hit;
            }
            GenericMapModel map = optMap.get();
            Rectangle naiveFootprint = unit.getFootprint();
            // The cell grid check is cheap and can only prove coverage. A false result here falls
            // through to the exact shape test.
            if (doesEasyFogOfWarCompleteCoverUnit(naiveFootprint, map)) {
                _hit = true;
                if (DoesFogOfWarCompleteCoverUnit.containsKey(unit.getUIN()))
                    DoesFogOfWarCompleteCoverUnit.remove(unit.getUIN());
                DoesFogOfWarCompleteCoverUnit.put(unit.getUIN(), _hit);
                UnitProcessed.put(unit.getUIN(), true);
                return _hit;
            }
            Rectangle2D.Double footprint = buildFootprint(naiveFootprint);
            // The light area is fetched from the map's ShadowCaster only when none is held or the
            // held one is empty.
            if (_lightArea == null || _lightArea.isEmpty()) {
                _lightArea = mapAccess.peekShadows(mapUIN).peekCombinedVisibleArea();
            }
            List<Shape> hitShapes = collectHits(map, footprint, _lightArea);
            if (!hitShapes.isEmpty()) {
                Area shape = combineShapes(hitShapes);
                // When the map hides negative space, that region counts as fog too, so it is
                // unioned into the hit shapes before the containment test.
                if (map.isHideNegativeSpace()) {
                    Area negativeSpace = map.peekNegativeSpace();
                    shape.add(negativeSpace);
                }
                // Area.contains with a rectangle is true only if the whole rectangle lies inside
                // the area, so a footprint that is partly outside the fog gives false.
                _hit = shape.contains(footprint);
            } else if (map.isHideNegativeSpace()) {
                // With no polygon hits, only hidden negative space can still cover the unit.
                _hit = map.peekNegativeSpace().contains(footprint);
            } else
                _hit = false;

            if (DoesFogOfWarCompleteCoverUnit.containsKey(unit.getUIN())) {
                DoesFogOfWarCompleteCoverUnit.remove(unit.getUIN());
            }
            DoesFogOfWarCompleteCoverUnit.put(unit.getUIN(), _hit);
            UnitProcessed.put(unit.getUIN(), true);
            return _hit;
        } else {
            _hit = false;

            if (UnitProcessed.containsKey(unit.getUIN()))
                UnitProcessed.remove(unit.getUIN());

            if (lg.isTraceEnabled()) {
                lg.trace("Considering coverage for: " + unit);
            }
            Optional<GenericMapModel> optMap = mapAccess.optMap(mapUIN);
            if (!optMap.isPresent()) {
                lg.trace("[doesFogOfWarCompleteCoverUnit] Map not found: " + mapUIN);
                _hit = false;
                _processing = false;
                if (DoesFogOfWarCompleteCoverUnit.containsKey(unit.getUIN())) {
                    DoesFogOfWarCompleteCoverUnit.remove(unit.getUIN());
                }
                DoesFogOfWarCompleteCoverUnit.put(unit.getUIN(), _hit);
                UnitProcessed.put(unit.getUIN(), true);
                return _hit;
            }
            GenericMapModel map = optMap.get();
            Rectangle naiveFootprint = unit.getFootprint();
            if (doesEasyFogOfWarCompleteCoverUnit(naiveFootprint, map)) {
                _hit = true;
                _processing = false;
                if (DoesFogOfWarCompleteCoverUnit.containsKey(unit.getUIN())) {
                    DoesFogOfWarCompleteCoverUnit.remove(unit.getUIN());
                }
                DoesFogOfWarCompleteCoverUnit.put(unit.getUIN(), _hit);
                UnitProcessed.put(unit.getUIN(), true);
                return _hit;
            }
            Rectangle2D.Double footprint = buildFootprint(naiveFootprint);
            if (_lightArea == null || _lightArea.isEmpty()) {
                _lightArea = mapAccess.peekShadows(mapUIN).peekCombinedVisibleArea();
            }
            List<Shape> hitShapes = collectHits(map, footprint, _lightArea);
            Area shape = null;
            Rectangle unitFootPrint = unit.getFootprint();
            int factor = 2;
            BufferedImage dimg = null;
            Graphics2D dG = null;

            final boolean debug = false;

            if (debug) {
                Dimension size = map.getSize();
                dimg = JAdvImageFactory.newFilled(size.width * factor, size.height * factor, Color.WHITE);
                dG = (Graphics2D) dimg.getGraphics();
                dG.transform(AffineTransform.getScaleInstance(factor, factor));
            }

            if (!hitShapes.isEmpty()) {
                shape = combineShapes(hitShapes);
                if (debug) {
                    dG.setPaint(D20LF.C.withAlpha(Color.RED, 80));
                    dG.fill(shape);
                }
                if (map.isHideNegativeSpace()) {
                    Area negativeSpace = map.peekNegativeSpace();
                    shape.add(negativeSpace);
                }
                _hit = shape.contains(footprint);
            } else if (map.isHideNegativeSpace()) {
                _hit = map.peekNegativeSpace().contains(footprint);
            } else {
                _hit = false;
            }

            if (debug) {
                dG.setPaint(D20LF.C.withAlpha(Color.YELLOW, 150));
                dG.fill(_lightArea);
                dG.setPaint(D20LF.C.withAlpha(_hit ? Color.RED : Color.GREEN, 150));
                dG.fill(footprint);
                dG.setPaint(D20LF.C.withAlpha(Color.BLUE, 150));
                dG.fill(mapAccess.peekShadows(mapUIN).accessLightOverlaps());
            }

            if (DoesFogOfWarCompleteCoverUnit.containsKey(unit.getUIN())) {
                DoesFogOfWarCompleteCoverUnit.remove(unit.getUIN());
            }
            DoesFogOfWarCompleteCoverUnit.put(unit.getUIN(), _hit);
            UnitProcessed.put(unit.getUIN(), true);

            if (debug) {
                try {
                    File file = new File("debug/shadow_" + map.getUIN() + "-" + unit.getUIN() + ".png");
                    FileCommon.ensurePathExists(file);
                    D20ImageUtil.writeToFile(file, dimg, Rules.getInstance().getAbstractApp().accessTabletop(), D20ImageUtil.Format.PNG);
                } catch (Exception e) {
                    // debug image only; failures are ignored
                }
            }
            return _hit;
        }
    }

    /**
     * Returns the cached answer only once the unit's check has finished. Units never checked, or
     * still being checked, read as not covered.
     */
    public static boolean isMobCoveredByFogOfWar(Long uin) {
        if (isMobProcessed(uin) && DoesFogOfWarCompleteCoverUnit.containsKey(uin)) {
            return DoesFogOfWarCompleteCoverUnit.get(uin);
        } else
            return false;
    }

    /**
     * A UIN with no entry counts as unprocessed.
     */
    public static boolean isMobProcessed(Long uin) {
        if (UnitProcessed.containsKey(uin))
            return UnitProcessed.get(uin);
        else
            return false;
    }

    /**
     * Passing null or an empty area makes the next check reload the light area from the map's
     * shadows.
     */
    public static void setLightArea(Area lightArea) {
        _lightArea = lightArea;
    }

    /**
     * Shrinks the rectangle on every side by 5% of its width, so shapes that only touch its edges
     * don't decide coverage. Example: (0,0,40,20) gives margin 2 and becomes (2,2,36,16). The
     * height is reduced by the width-based margin as well.
     */
    private static Rectangle2D.Double buildFootprint(final Rectangle naiveFootprint) {
        double margin = naiveFootprint.width * 0.05;
        double dubMargin = margin * 2;
        return new Rectangle2D.Double(naiveFootprint.x + margin, naiveFootprint.y + margin, naiveFootprint.width - dubMargin, naiveFootprint.height - dubMargin);
    }

    /**
     * Gathers the polygons that may cover the footprint. Polygons that are neither shadows nor
     * visible are skipped. Visible fog polygons are used as they are. Shadow polygons are used
     * whole if they are walls; otherwise the light area is cut out of them, so lit parts don't
     * count as cover.
     */
    private static List<Shape> collectHits(final GenericMapModel map, final Rectangle2D.Double footprint, Area lightArea) {
        List<Shape> hitShapes = new ArrayList<Shape>();
        for (Polygon polygon : map.getFOWPolygons()) {
            boolean isNotShadow = !polygon.isShadow();
            boolean isVisible = polygon.isVisible();
            if (isNotShadow && !isVisible) {
                continue;
            }
            Shape shape = GenericMapView.normalize(polygon);
            // If the polygon's bounding box already holds the footprint, the shape is taken
            // without an exact intersection test.
            if (shape.getBounds2D().contains(footprint)) {
                if (isNotShadow && isVisible) {
                    hitShapes.add(shape);
                } else {
                    if (!polygon.isWall()) {
                        AffineTransform pt = new AffineTransform();
                        // The identity transform leaves the shape in map coordinates while the
                        // light area is subtracted.
                        Area fromLight = ShadowRender.getInstance().subtractFrom(shape, pt, lightArea, null);
                        hitShapes.add(fromLight);
                    } else {
                        hitShapes.add(shape);
                    }
                }
            } else if (shape.getBounds2D().intersects(footprint)) {
                // A bounding box overlap alone isn't enough; the exact shape must intersect the
                // footprint to be kept.
                if (shape.intersects(footprint)) {
                    if (isNotShadow && isVisible) {
                        hitShapes.add(shape);
                    } else {
                        AffineTransform pt = new AffineTransform();
                        if (!polygon.isWall()) {
                            Area fromLight = ShadowRender.getInstance().subtractFrom(shape, pt, lightArea, null);
                            hitShapes.add(fromLight);
                        } else {
                            hitShapes.add(shape);
                        }
                    }
                }
            }
        }

        return hitShapes;
    }

    /**
     * The grid is indexed row first, as easyFOW[y][x]. Any cell outside the grid counts as not
     * covered, so a unit that hangs off the map edge fails the grid check.
     */
    private static boolean isCoveredByEasyFogOfWar(int x, int y, boolean[][] easyFOW) {
        if (x < 0)
            return false;
        if (y < 0)
            return false;
        if (x >= easyFOW[0].length)
            return false;
        if (y >= easyFOW.length)
            return false;
        return easyFOW[y][x];
    }

    /**
     * Returns true only if every grid cell in the footprint, from x to x+width-1 and from y to
     * y+height-1, is marked covered. Maps without a grid always return false. A footprint of zero
     * width or height checks no cells and returns true.
     */
    private static boolean doesEasyFogOfWarCompleteCoverUnit(final Rectangle footprint, final GenericMapModel map) {
        if (map.hasEasyFOW()) {
            boolean[][] easyFOW = map.peekEasyFOW();
            int x = footprint.x + footprint.width;
            while (x-- > footprint.x) {
                int y = footprint.y + footprint.height;
                while (y-- > footprint.y) {
                    if (!isCoveredByEasyFogOfWar(x, y, easyFOW))
                        return false;
                }
            }
            return true;
        } else
            return false;
    }

    /**
     * Unions the shapes into one Area. The list must be non-empty, because the first i.next()
     * throws otherwise; both callers check isEmpty before calling.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    static Area combineShapes(final List<Shape> hits) {
        Iterator<Shape> i = hits.iterator();
        final Shape firstShape = i.next();
        if (!i.hasNext()) {
            return new Area(firstShape);
        }

        Area area = new Area(firstShape);
        while (i.hasNext()) {
            area.add(new Area(i.next()));
        }

        return area;
    }
}
