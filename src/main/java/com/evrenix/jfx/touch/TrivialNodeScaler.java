/*
 * Scales a node in response to zoom gestures on that same node, clamping the scale between 1 and 4
 * and applying it equally to both axes.
 */
package com.evrenix.jfx.touch;

import javafx.scene.Node;
import javafx.scene.input.ZoomEvent;

import org.apache.log4j.Logger;

public class TrivialNodeScaler
{
  private static final Logger lg = Logger.getLogger( TrivialNodeScaler.class );

  private final Node _target;
  private final double _floor;
  private final double _ceiling;


  public TrivialNodeScaler( final Node target )
  {
    _target = target;

    // Replaces any zoom handler already on the target.
    target.setOnZoom( this::zoom );

    _floor = 1.0;
    _ceiling = 4.0;
  }

  protected void zoom( final ZoomEvent ze )
  {
    // The total factor is measured from the start of the current gesture, so the scale set here
    // reflects only that gesture. A factor of 0.5 becomes 1.0, 5.0 becomes 4.0, and 2.5 stays as
    // it is.
    double zoomFactor = ze.getTotalZoomFactor();
    if( zoomFactor < _floor )
      zoomFactor = _floor;
    else if( zoomFactor > _ceiling )
      zoomFactor = _ceiling;

    lg.debug( "factor: " + zoomFactor );

    _target.setScaleX( zoomFactor );
    _target.setScaleY( zoomFactor );

    ze.consume();
  }
}
