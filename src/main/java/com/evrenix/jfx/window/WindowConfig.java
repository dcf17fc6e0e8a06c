/*
 * Holds a window's saved position, size, maximized flag and screen index, and moves them between
 * this record and a Stage. glean copies the stage's current geometry in and works out which screen
 * holds the window's centre. apply gives the stage a default size and place on the primary screen,
 * then overrides them with any stored values that are set; a stored position is used only if it
 * lies on some screen. A maximized record instead picks a screen and maximizes there.
 */
package com.evrenix.jfx.window;

import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class WindowConfig
{
  private static final Logger lg = Logger.getLogger( WindowConfig.class );

  /**
   * Sentinel for unset geometry; a stored coordinate or size of exactly -1 counts as absent.
   */
  private static final int UNINITIALIZED = -1;

  private double _x;
  private double _y;
  private double _w;
  private double _h;
  private boolean _maximized;

  private int _screenIndex;

  public WindowConfig()
  {
    _x = UNINITIALIZED;
    _y = UNINITIALIZED;
    _w = UNINITIALIZED;
    _h = UNINITIALIZED;
    _maximized = false;

    // Index 0 is the first entry of Screen.getScreens().
    _screenIndex = 0;
  }

  public boolean hasPosition()
  {
    return ( _x != UNINITIALIZED ) && ( _y != UNINITIALIZED );
  }

  public boolean hasArea()
  {
    return ( _w != UNINITIALIZED ) && ( _h != UNINITIALIZED );
  }

  public double getX()
  {
    return _x;
  }

  public void setX( final double x )
  {
    _x = x;
  }

  public double getY()
  {
    return _y;
  }

  public void setY( final double y )
  {
    _y = y;
  }

  public double getW()
  {
    return _w;
  }

  public void setW( final double w )
  {
    _w = w;
  }

  public double getH()
  {
    return _h;
  }

  public void setH( final double h )
  {
    _h = h;
  }

  public boolean isMaximized()
  {
    return _maximized;
  }

  public void setMaximized( final boolean maximized )
  {
    _maximized = maximized;
  }

  public int getScreenIndex()
  {
    return _screenIndex;
  }

  public void setScreenIndex( final int screenIndex )
  {
    _screenIndex = screenIndex;
  }

  /**
   * Checks only the top-left corner, so a window whose corner is on a screen passes even if most
   * of it lies off screen.
   */
  private boolean isPositionValid()
  {
    final List<Screen> screens = Screen.getScreens();
    for( final Screen screen : screens )
    {
      Rectangle2D visualBounds = screen.getVisualBounds();
      if( visualBounds.contains( _x, _y ) )
        return true;
    }

    return false;
  }

  public void apply( final Stage stage )
  {
    List<Screen> screens = Screen.getScreens();

    if( _maximized )
    {
      final Screen screen;
      // An index past the end of the current screen list, such as 2 with only two screens, falls
      // back to the primary screen.
      if( _screenIndex < screens.size() )
        screen = screens.get( _screenIndex );
      else
      {
        lg.warn( "Expected screen: " + _screenIndex + " not available. Reverting to primary Screen" );
        screen = Screen.getPrimary();
      }
      // The stage is placed at the chosen screen's visual top-left before it is maximized.
      stage.setX( screen.getVisualBounds().getMinX() );
      stage.setY( screen.getVisualBounds().getMinY() );
      stage.setMaximized( true );

      // Stored position and size are not applied while the record is maximized.
      return;
    }

    final Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
    // The default is 80% of the primary visual bounds with a 10% margin on each side: for 1920 by
    // 1040 at the origin, that is 1536 by 832 at (192, 104).
    double w = bounds.getWidth() * 0.8;
    double h = bounds.getHeight() * 0.8;

    stage.setX( bounds.getMinX() + bounds.getWidth() * 0.1 );
    stage.setY( bounds.getMinY() + bounds.getHeight() * 0.1 );
    stage.setWidth( w );
    stage.setHeight( h );

    // A stored position replaces the default only if it is valid; the stored size is applied
    // independently of the position.
    if( hasPosition() )
    {
      if( isPositionValid() )
      {
        stage.setX( _x );
        stage.setY( _y );
      }
      else
      {
        lg.warn( "Ignoring invalid position: " + _x + ',' + _y );
      }
    }

    if( hasArea() )
    {
      stage.setWidth( _w );
      stage.setHeight( _h );
    }
  }

  /**
   * Returns the index of the first screen whose visual bounds contain the point, or 0 when none
   * does.
   */
  private static int findScreen( final double x, final double y )
  {
    final List<Screen> screens = Screen.getScreens();
    int i = 0;
    for( final Screen screen : screens )
    {
      final Rectangle2D visualBounds = screen.getVisualBounds();
      if( visualBounds.contains( x, y ) )
        return i;

      i++;
    }

    return 0;
  }

  public void glean( final Stage stage )
  {
    _x = stage.getX();
    _y = stage.getY();
    _w = stage.getWidth();
    _h = stage.getHeight();
    // The screen is chosen by the window's centre: x 100, y 50, width 800 and height 600 give the
    // point (500, 350).
    _screenIndex = findScreen( _x + ( _w / 2.0 ), _y + ( _h / 2.0 ) );
    _maximized = stage.isMaximized();
  }
}
