/*
 * Holds at most one floating component over the map, placed at a given point inside a single area
 * that fills this component. The area is created in the constructor, so floating, clearing and
 * resizing can rely on it existing. The map view is reached through the tabletop's app.
 */
package com.calsatro.d20.common.map;

import com.calsatro.lf.gump.TabletopAndGumpView;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JComponent;

public final class MapViewHUD extends PassThru
{
  private final TabletopAndGumpView _tabletop;
  private JComponent _areaFixed;
  
  public MapViewHUD( TabletopAndGumpView tabletop )
  {
    _tabletop = tabletop;
    // Must run here because every other method uses _areaFixed, which stays null until it is
    // built.
    buildContent();
  }
  
  private void buildContent()
  {
    _areaFixed = MouseAutoScroller.passThru();
    _areaFixed.setLayout( new AbsoluteLayout() );
    
    setLayout( new BorderLayout() );
    add( _areaFixed, BorderLayout.CENTER );
  }
  
  public void floatContent( JComponent comp, Point at )
  {
    // Removing first keeps just one floated component, so a second call replaces the first instead
    // of stacking it.
    _areaFixed.removeAll();
    _areaFixed.add( comp );
    // Placement depends on this explicit location, since the component is added without layout
    // constraints.
    comp.setLocation( at );
    // Validate and then repaint, so that both the removal and the addition are laid out and drawn
    // straight away.
    _areaFixed.validate();
    _areaFixed.repaint();
  }
  
  void clearFloat()
  {
    _areaFixed.removeAll();
    _areaFixed.validate();
    _areaFixed.repaint();
  }
  
  /** The tabletop sizes the HUD without a layout manager, so the area is sized along with it. */
  public void resizeAreaFixed( Dimension size )
  {
    _areaFixed.setSize( size );
    _areaFixed.validate();
  }
  
  public final GenericMapView accessMapView()
  { return _tabletop.accessApp().accessMapView(); }
}
