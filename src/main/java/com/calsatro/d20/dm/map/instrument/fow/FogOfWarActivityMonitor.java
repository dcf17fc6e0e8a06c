package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.map.ShadowRender;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Collects FoW regions entered by owned creatures, their lights, or a matching door, so that
 * prompt() can reveal them in one decision. Hits accumulate across calls until clear().
 */
public class FogOfWarActivityMonitor {
	private static final Logger lg = Logger.getLogger(FogOfWarActivityMonitor.class);

	/**
	 * Smallest bounding-box area, in squared region units, that counts as a light reaching a
	 * region.
	 */
	private static final double MIN_INTERSECTION_VOLUME = 0.00001D;

	/**
	 * Two hits are equal only when they hold the same creature instance and the same polygon
	 * instance. The hash uses only the creature UIN, so hits for one creature on different
	 * polygons share a bucket.
	 */
	static class Hit {
		final CreatureInPlay _mob;
		final Polygon _polygon;

		private Hit(CreatureInPlay mob, Polygon polygon) {
			this._mob = mob;
			this._polygon = polygon;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Hit) {
				Hit oHit = (Hit) o;
				if (this._mob == oHit._mob)
					return this._polygon == oHit._polygon;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return (int) this._mob.getUIN();
		}
	}

	/**
	 * Insertion order is the order regions were detected. A repeated creature and polygon pair is
	 * stored once.
	 */
	final Set<Hit> _hits = new LinkedHashSet<Hit>();
	final DM _dm;

	public FogOfWarActivityMonitor(DM dm) {
		this._dm = dm;
	}

	/**
	 * Returns false when the map is null. A match needs the same transformed bounds and the same
	 * name, ignoring case. Only the first match is recorded, credited to the DM creature, and no
	 * preference is checked.
	 */
	public boolean considerDoor(DMMapModel map, Polygon door) {

		if (null == map)
			return false;

		lg.warn("Considering FoW Door interaction for");
		boolean hit = false;
		for (Polygon polygon : map.getFOWPolygons()) {
			if (polygon.isDoor()) {
				if (polygon.getBoundsTransformed().equals(door.getBoundsTransformed())) {
					if (polygon.getName().equalsIgnoreCase(door.getName())) {
						lg.warn("    HIT!");
						this._hits.add(new Hit((CreatureInPlay) _dm.accessDMCreature(), polygon));
						hit = true;
						break;
					}
				}
			}
		}
		return hit;
	}

	/**
	 * Must run on the Swing event thread. Returns false without scanning when there is no map,
	 * "promptFogOfWar" is off, or the creature has no owner. Every matching polygon is recorded,
	 * not just the first.
	 */
	public boolean consider(CreatureInPlay mob, DMMapModel map) {
		SwingSafe.throwIfNotEventThread();

		if (null == map)
			return false;

		D20PreferencesModel preferences = this._dm.accessPreferences();
		if (!preferences.accessBoolean("promptFogOfWar"))
			return false;

		if (null == mob.getOwner()) {
			/* If there's no owner... then they won't be moving it anyway... */
			return false;
		}

		lg.trace("Considering FoW interaction for: " + mob);

		DMMapView mapView = this._dm.accessMapViewNative();
		Rectangle footprint = mapView.getFootprintBounds(mob.getFootprint());
		ShadowCaster shadows = mapView.peekShadows();
		// Shadows are recomputed before the scan so the light areas match current positions.
		shadows.compute(map, false);
		boolean hit = false;
		for (Polygon polygon : map.getFOWPolygons()) {
			lg.trace("  Considering polygon: " + polygon);
			if (!polygon.isVisible()) {
				lg.trace("    IGNORE: !visible");
				continue;
			}
			Polygon.Types type = polygon.getType();
			if (type == Polygon.Types.EDGE) {
				continue;
			}
			ShadowRender.getInstance();
			GeneralPath area = ShadowRender.buildPolygon(polygon, mapView);
			boolean localHit = false; // local 'Hit into the lights'
			// Shadow polygons other than walls can be hit by the creature's lights. Among
			// non-shadow polygons, only masks go on to the footprint test.
			if (polygon.isShadow()) {
				if (type == Polygon.Types.WALL) {
				
					lg.trace("    IGNORE: shadow + wall");
					continue;
				}
				localHit = scanLights(mob, area, shadows);
			}
			else if (type != Polygon.Types.MASK || type == Polygon.Types.DOOR)
				continue;
			// The footprint is in view coordinates, the same space buildPolygon produces.
			if (localHit || area.intersects(footprint) || area.contains(footprint)) {
				lg.debug("    HIT!");
				this._hits.add(new Hit(mob, polygon));
				hit = true;
			}
		}
		return hit;
	}

	/**
	 * Gated by "lightsPromptFogOfWar" and by the creature having an owner. Hidden lights are
	 * skipped. The first light that reaches the region ends the scan.
	 */
	private boolean scanLights(CreatureInPlay mob, Shape region, ShadowCaster shadows) {
		D20PreferencesModel preferences = this._dm.accessPreferences();
		if (!preferences.accessBoolean("lightsPromptFogOfWar"))
			return false;

		if (null == mob.getOwner()) {
			/* If there's no owner... then they won't be moving it anyway... */
			return false;
		}
		
		// main concept...
		// if the light's vis polly is inside the region then publicize,
		// we need another check for when the vis polly is touching with an edge...
		for (Light l : mob.getLights()) {
			if (!l.isVisible())
				continue;
			Area visPoly = shadows.peekVisibleArea(l);
			Area a = new Area(region);

			// a subpixel intersection will throw off these hard boundaries and not reveal correctly,
			// so, it might make more sense to determine the volume of the intersection...
			if (visPoly.contains(region.getBounds2D())) {
				return true;
			}

			// here we will subtract areas leaving only the intersection between the regions...
			a.intersect(visPoly);
			if (!a.isEmpty()) {
				System.out.println("scanLights: " + a);
				/* Getting some minimal size for the intersection volume, which'll be somewhat arbitrary.
				 * We need something since otherwise any potential shape intersection with a light ends
				 * up prompting the user to reveal. Example, IsoHex map with fog overviewing the entire
				 * map. If u move all your players to a corner, you'll trigger a 'reveal'
				 * since their footprint touches the fog even though the usable light paths are still out
				 * of view. The volume approach at least does a bit to limit this situation, since if the
				 * player doesn't have a sight of his own, and is just carrying a light, it can work.
				 * */
				Rectangle2D bounds = a.getBounds2D();
				// This is the area of the intersection's bounding box, not of the shape. For
				// example, 0.002 x 0.004 = 0.000008 falls below the minimum.
				double volume = bounds.getWidth() * bounds.getHeight();
				if (volume > MIN_INTERSECTION_VOLUME) {
					lg.debug("    Hit a light: " + l);
					return true;
				}
				else {
					lg.trace("    Intersection volume: " + volume + " less than minimum required: " + MIN_INTERSECTION_VOLUME);
				}
			}
		}

		return false;
	}

	/**
	 * With "autoAcceptFogOfWar" on, the decision commits at once and a cancel is treated as a no.
	 * Otherwise it is queued for the DM. Hits are left in place in both cases.
	 */
	public void prompt() {
		DecisionVC_FogOfWarAutoPrompt decision = new DecisionVC_FogOfWarAutoPrompt(this);

		if (this._dm.accessPreferences().accessBoolean("autoAcceptFogOfWar")) {
			try {
				decision.commit();
			} catch (UserVisibleException uve) {
				lg.error("Should never happen", uve);
			} catch (UserCancelledException uce) {
				/* Mere indicator of workflow that user said no */
			}
		}
		else {
			this._dm.demandDecision(decision);
		}
	}

	public void clear() {
		this._hits.clear();
	}
}
