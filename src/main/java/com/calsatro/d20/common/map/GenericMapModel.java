/*
 * Declares what a single map exposes: its size, floor grids, background, weather and overlay image
 * URLs and their offsets, and the creatures, items, walls, templates, markers and lights placed on
 * it. It also carries grid and colour settings, FOW polygons and grid, negative space and display
 * flags. Callers can fetch content whole through the list accessors or look it up by cell through
 * the Point-taking methods, and peekMobs returns whichever map objects pass a MobFilter.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.lorbenix.common.control.Named;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public interface GenericMapModel extends Named {
  public Dimension getSize();

  public short[][] peekFloor();

  public String peekURL();

  public String peekWeatherURL();

  public String peekOverlayURL();

  public short[][] peekFloor0();

  ArrayList<AbstractCreatureInPlay> getCreatures();

  /**
   * Looks a creature up by grid cell rather than by identity; getItem and getItems(Point) do the
   * same for items, the first giving one item and the second every item at that cell.
   */
  GenericCreatureModel getCreature(Point location);

  ArrayList<? extends PublicItemInPlay> getItems();

  PublicItemInPlay getItem(Point location);

  ArrayList<? extends PublicItemInPlay> getItems(Point location);

  ArrayList<GenericMapWall> getWalls();

  AutoScalingImageBundle accessBundle_AutoScalingImage();

  ArrayList<MapTemplate> getTemplates();

  /**
   * Returns an Optional, so a lookup by name can yield no template, and callers must handle that
   * case.
   */
  Optional<MapTemplate> getTemplate(String name);

  /**
   * Needs the application as well as the template name, so which creatures count as under the
   * template can depend on application state as well as map data.
   */
  List<AbstractCreatureInPlay> getCreaturesUnderTemplate(String name, AbstractApp app);

  List<MapMarker> accessMarkers();

  Long getUIN();

  void creatureToFront(AbstractCreatureInPlay creature);

  void creatureToBack(AbstractCreatureInPlay creature);

  Color getGridColor();

  String getGridStyle();

  Color getCanvasColor();

  Color getMaskColor();

  LinkedList<Polygon> getFOWPolygons();

  LinkedList<Polygon> getPolygons();

  boolean isHideNegativeSpace();

  boolean isUseGradients();

  String isShowStatusMarkers();

  LinkedList<Light> getLights();

  boolean[][] peekEasyFOW();

  Collection<GenericMapObject> peekMobs(MobFilter filter);

  // URL Offset Accessors
  public void pokeFloorURLOffset(Point newOffset);

  public Point peekFloorURLOffset();

  public void pokeShiftURLOffset(Point newShift);

  public Point peekShiftURLOffset();

  public void pokeWarpURLOffset(Point newWarp);

  public Point peekWarpURLOffset();

  public int peekGridScale();

  /**
   * Written and read as an int through peekGridScale, so fractional scales cannot be stored.
   */
  public void pokeGridScale(int scale);

  public Area peekNegativeSpace();

  public boolean hasEasyFOW();

  boolean isUseGlobalGrid();

  void setUseGlobalGrid(boolean useGlobalGrid);

  boolean isUseExplorationMode();

  void setUseExplorationMode(boolean useExplorationMode);
}
