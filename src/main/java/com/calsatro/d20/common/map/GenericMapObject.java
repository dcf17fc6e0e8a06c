/*
 * Holds the state shared by every object that can sit on a map: a numeric UIN that alone decides
 * identity, the map it is assigned to, a grid location with an optional offset, elevation,
 * movement, and lists of tethers, lights, markers and templates. Subclasses supply the footprint,
 * painting and primary image. Location changes go through setLocation or translate, which call
 * notifyMobMoved so each attached Tethered can follow. putInLimbo detaches tethers from the map
 * currently shown by the application, then clears the map assignment.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.Matchable;
import com.lorbenix.common.control.Named;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.ImageObserver;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public abstract class GenericMapObject implements Matchable, Named, Serializable {
  private static final long serialVersionUID = 7676396491881124134L;

  public static final Logger lg = Logger.getLogger(GenericMapObject.class);

  /**
   * If you absolutely must override the mob's UIN
   *
   * @param uin long - The new UIN
   */
  public void setUIN(long uin) {
    UIN = uin;
  }

  private String _mapName = null;

  /**
   * Sole basis of equals, hashCode and matches, so two instances with the same UIN are treated as
   * the same object whatever their other fields hold.
   */
  private long UIN;

  private Long _mapUIN = null;

  private Point _location = null;

  private Point2D.Double _offset = null;

  @Deprecated
  private boolean _isRotated = false;

  private MapObjectMovementModel _movement = null;

  private float _elevation = 0.0f;

  private Point2D.Float _targetLocation = new Point2D.Float(0, 0);
  private Point2D.Float _tetherOffset = new Point2D.Float(0, 0);

  private final List<Tethered> _tethers = new ArrayList<Tethered>();

  private final List<Light> _lights = new ArrayList<Light>();

  private final List<MapMarker> _markers = new ArrayList<MapMarker>();

  private final List<MapTemplate> _templates = new ArrayList<MapTemplate>();

  @Override
  public boolean matches(Matchable o) {
    return (o != null) ? this.UIN == o.getUIN() : false;
  }

  @Override
  public boolean equals(Object o) {
    // Subclass instances of different types still compare equal when their UINs match, because
    // only the UIN is checked.
    if (o instanceof GenericMapObject) return this.UIN == ((GenericMapObject) o).UIN;
    return false;
  }

  @Override
  public int hashCode() {
    return new Long(this.UIN).hashCode();
  }

  @Override
  public long getUIN() {
    return UIN;
  }

  public Long peekUIN() {
    return UIN;
  }

  /**
   * setLocation runs before the UIN is copied, so the UIN of this object, not that of gmo, decides
   * whether the copy is ignored, and any tethers already attached to this object are notified.
   */
  public void mimic(GenericMapObject gmo) {
    setLocation(gmo.getLocation());
    this.UIN = gmo.UIN;
    this._mapName = gmo._mapName;
    this._mapUIN = gmo._mapUIN;
  }

  public final String getMapName() {
    return _mapName;
  }

  public final void setMapName(String mapName) {
    _mapName = mapName;
  }

  public boolean inLimbo() {
    return _mapName == null;
  }

  /**
   * An exception anywhere in this block, such as no map being loaded yet, skips assignMap(null),
   * so the object keeps its map assignment; the warning is logged only when the
   * enableVerboseDispatchLogging preference is on.
   */
  public void putInLimbo() {
    GenericMapModel map = null;
    try {
      map = Rules.getInstance().getAbstractApp().accessMapView().accessMap();

      // Tethers are detached only when the map on screen is the one this object belongs to;
      // otherwise the map assignment is cleared without touching them.
      if (Objects.equals(map.getUIN(), _mapUIN)) {
        List<Tethered> tethers = getTethers();
        for (Tethered item : tethers) {
          item.detach(map);
        }
      }

      assignMap(null);
    } catch (Exception e) {
      if (Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
        lg.warn("Attempted to put " + getName() + " in Limbo prior to map loading.");
      }
    }
  }

  public final void assignMap(GenericMapModel map) {
    if (map != null) {
      _mapUIN = map.getUIN();
      _mapName = map.getName();
    } else {
      _mapUIN = null;
      _mapName = null;
    }
  }

  public final Long getMapUIN() {
    return _mapUIN;
  }

  public final void setMapUIN(Long UIN) {
    _mapUIN = UIN;
  }

  public final boolean isOnMap(GenericMapModel map) {
    // An object with no map UIN is on no map, and a null map matches nothing.
    if (null == _mapUIN || null == map) {
      return false;
    }

    return _mapUIN.equals(map.getUIN());
  }

  public final Point getPoint(int x, int y) {
    return new Point(x, y);
  }

  public final Point2D.Double getPoint2D(double x, double y) {
    return new Point2D.Double(x, y);
  }

  public final Point getLocation() {
    if (_location == null) return null;
    return new Point(_location);
  }

  /**
   * Returns 'true' if the current location matches the location given.
   */
  public final boolean compareLocation(Point location) {
    // A null on either side throws and is handled in the catch: both null gives true, and only one
    // null gives false.
    try {
      if ((_location.getX() != location.getX()) || (_location.getY() != location.getY())) return false;
      else return true;
    } catch (Exception e) {
      if (location == null && _location == null) return true;
      else return false;
    }
  }

  /**
   * Unlike getLocation, returns the stored instance itself, so a caller's changes to it alter this
   * object's offset.
   */
  public final Point2D.Double getOffset() {
    if (_offset == null) return null;
    return _offset;
  }

  public final void setOffset(Point2D.Double offset) {
    if (offset == null) this._offset = null;
    else this._offset = offset;
  }

  public final void setLocation(Point location) {
    // Objects whose UIN is 1000000 or more ignore every setLocation call and keep their current
    // location.
    if (this.getUIN() >= 1000000)
      return;
    // Clearing the location does not notify tethers.
    if (location == null) {
      _location = null;
    } else if (_location != null && !_location.equals(location)) {
      _location = new Point(location);
      notifyMobMoved();
    } else {
      // Reached when there is no previous location or the new one is equal; the given Point is
      // stored as is, not copied, and tethers are notified even when the location is unchanged.
      _location = location;
      notifyMobMoved();
    }
  }

  /**
   * Coordinates are truncated toward zero by the int cast. For example, with a current location of
   * (2,3), passing (2.5,3.0) is not equal, so the location is set to (2,3) again and tethers are
   * notified. Passing (2.0,3.0) is equal, so nothing is notified.
   */
  public final void setLocation(Point2D.Double location) {
    if (this.getUIN() >= 1000000)
      return;

    if (location == null) {
      _location = null;
    } else if (_location != null && !_location.equals(location)) {
      _location = new Point((int) location.getX(), (int) location.getY());
      notifyMobMoved();
    } else {
      _location = new Point((int) location.getX(), (int) location.getY());
    }
  }

  /**
   * Moves the stored Point in place; an object with no location ignores the call and notifies no
   * one.
   */
  public final void translate(Point delta) {
    if (_location != null) {
      _location.translate(delta.x, delta.y);
      notifyMobMoved();
    }
  }

  public void notifyMobMoved() {
    lg.debug("notifyMobMoved " + _tethers.size());

    for (Tethered t : _tethers) {
      lg.debug("Updating tethers for " + getName());
      t.recognizeMobMoved(this);
    }
  }

  /**
   * Scans every footprint cell row by row and keeps the first cell with the strictly smallest
   * distance. For example, a 2x2 footprint at (0,0) with target (5,0) yields (1,0), at distance 4.
   * A footprint with zero width or height never enters the loop, so the fallback returns its
   * origin.
   */
  public final Point getLocationClosestTo(Point to) {
    final Rectangle footprint = getFootprint();
    final int maxX = footprint.x + footprint.width - 1;
    final int maxY = footprint.y + footprint.height - 1;
    double shortestKnownDistance = Double.MAX_VALUE;
    Point from = null;

    for (int y = footprint.y; y <= maxY; y++)
      for (int x = footprint.x; x <= maxX; x++) {
        double distance = Point.distance(x, y, to.x, to.y);
        if (distance < shortestKnownDistance) {
          from = new Point(x, y);
          shortestKnownDistance = distance;
        }
      }

    if (from == null) {
      LoggingManager.severe(GenericMapObject.class, "Failed to determine closest location");
      from = new Point(footprint.x, footprint.y);
    }

    return from;
  }

  @Deprecated
  public final boolean isRotated() {
    return _isRotated;
  }

  @Deprecated
  public final void setRotated(boolean rotated) {
    _isRotated = rotated;
  }

  public final void setMovement(MapObjectMovementModel movement) {
    _movement = movement;
  }

  public final MapObjectMovementModel getMovement() {
    return _movement;
  }

  /**
   * Requires both a movement model and at least one entry in its return path.
   */
  public final boolean hasMovement() {
    return _movement != null && _movement.accessReturnPath().size() >= 1;
  }

  abstract public Rectangle getFootprint();

  public void setElevation(float elevation) {
    _elevation = elevation;
  }

  public float getElevation() {
    return _elevation;
  }

  /**
   * @return A <b>new</b> {@link Point} representing the center of this object. Wrapper of {@link #getLocation()} and
   * {@link #getFootprint()}
   */
  public final Point resolveCenter() {
    // getLocation returns a copy, so translating it leaves the stored location untouched; it also
    // means an object with no location throws NullPointerException here. Integer division rounds
    // down, so a 3x3 footprint at (4,4) gives (5,5).
    final Point center = this.getLocation();
    Rectangle footprint = this.getFootprint();
    center.translate(footprint.width / 2, footprint.height / 2);
    return center;
  }

  protected static final int CLIP_TAB = 12;

  /**
   * Insets each side by max(1, pixelsPerCell / 12) and uses arcs of half the bounds' width and
   * height. For example, pixelsPerCell 50 gives an inset of 4, so bounds (0,0,100,100) become
   * (4,4,92,92) with 50x50 arcs.
   */
  public static Shape clip_RoundedRectangle(Rectangle mobBounds, int pixelsPerCell) {
    final int tabX = Math.max(1, pixelsPerCell / CLIP_TAB);
    final int tabY = Math.max(1, pixelsPerCell / CLIP_TAB);
    return new java.awt.geom.RoundRectangle2D.Float(mobBounds.x + tabX, mobBounds.y + tabY, mobBounds.width - (tabX * 2),
            mobBounds.height - (tabY * 2), mobBounds.width / 2, mobBounds.height / 2);
  }

  public abstract void paint(AbstractApp<?> app, Graphics2D g, ImageProvider ip, ImageObserver observer, Rectangle bounds, int pixelsPerCell, boolean drawLabels, boolean drawStatus, boolean drawSelection, boolean drawHidden, CreatureStatusBinder statusBinder, boolean useGradients, D20PreferenceModel_Units units);

  public final Point2D.Float getTargetLocation() {
    return _targetLocation;
  }

  public final void setTargetLocation(Point2D.Float targetLocation) {
    _targetLocation = targetLocation;
  }

  public final Point2D.Float getTetherOffset() {
    return _tetherOffset;
  }

  public final void setTetherOffset(Point2D.Float tetherOffset) {
    _tetherOffset = tetherOffset;
  }

  public final List<Tethered> getTethers() {
    return _tethers;
  }

  /**
   * The final list is cleared and refilled rather than replaced, so references from getTethers
   * stay valid. Passing that same list in empties it, since clear runs before addAll; setLights,
   * setMarkers and setTemplates behave the same way.
   */
  public final void setTethers(List<Tethered> tethers) {
    _tethers.clear();

    _tethers.addAll(tethers);
  }

  public final boolean isTetheredTo(Tethered tether) {
    return getTethers().contains(tether);
  }

  /**
   * A tether that was not attached is logged as an error and reported as false.
   */
  public final boolean removeTetherTo(Tethered tether) {
    boolean removed = getTethers().remove(tether);

    if (!removed) {
      GenericMapObject.lg.error("Failed to remove Light: " + tether);
      return false;
    }
    return removed;
  }

  public final List<Light> getLights() {
    return _lights;
  }

  public final void setLights(List<Light> lights) {
    _lights.clear();

    _lights.addAll(lights);
  }

  public final List<MapMarker> getMarkers() {
    return _markers;
  }

  public final void setMarkers(List<MapMarker> markers) {
    _markers.clear();

    _markers.addAll(markers);
  }

  public final List<MapTemplate> getTemplates() {
    return _templates;
  }

  public final void setTemplates(List<MapTemplate> templates) {
    _templates.clear();

    _templates.addAll(templates);
  }

  public final void removeAllLights() {
    _lights.clear();
  }

  /**
   * removeAll drops every entry equal to any light in the argument, including duplicates.
   */
  public final void removeLights(List<Light> lights) {
    _lights.removeAll(lights);
  }

  public abstract Image peekPrimaryImage(ImageProvider imageProvider);

  @Override
  public String toString() {
    // Produces the name followed by '#' and the UIN, for example Goblin#42.
    StringBuilder ts = new StringBuilder(getName());

    ts.append('#').append(UIN);

    return ts.toString();
  }
}
