/*
 * Routes a node's JavaFX mouse and touch events to the callbacks inherited from MultitouchNexus,
 * which subclasses implement. bind installs one private handler per event type. Each handler
 * passes the event on unchanged and logs, rather than rethrows, any exception the callback raises.
 * Mouse events that JavaFX synthesized from touch input are dropped, so a touch reaches subclasses
 * only through the touch callbacks and not a second time as mouse input.
 */
package com.evrenix.jfx.touch;

import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;

import org.apache.log4j.Logger;

public abstract class MouseAndTouchNexus implements MultitouchNexus
{
  private static final Logger lg = Logger.getLogger( MouseAndTouchNexus.class );

  /**
   * Each setter replaces any handler the node already had for that event type, so binding another
   * object to the same node detaches this one. Calling bind for several nodes makes them share
   * this instance.
   */
  public final void bind( final Node node )
  {
    node.setOnMouseMoved( this::onMouseMoved );
    node.setOnMousePressed( this::onMousePressed );
    node.setOnMouseDragged( this::onMouseDragged );
    node.setOnMouseReleased( this::onMouseReleased );
    node.setOnTouchPressed( this::onTouchPressed );
    node.setOnTouchMoved( this::onTouchMoved );
    node.setOnTouchReleased( this::onTouchReleased );
  }

  private void onMouseMoved( final MouseEvent me )
  {
    // A synthesized mouse event repeats a touch that the touch callbacks already receive.
    if( me.isSynthesized() )
      return;

    // Catching here keeps a failing callback from escaping into JavaFX event dispatch; the log
    // entry records the event's toString.
    try
    {
      onMouseMove( me );
    }
    catch( Exception e )
    {
      lg.error( "Failed to process mouse move: " + me, e );
    }
  }

  private void onMousePressed( final MouseEvent me )
  {
    if( me.isSynthesized() )
      return;

    try
    {
      onMousePress( me );
    }
    catch( Exception e )
    {
      lg.error( "Failed to process mouse press: " + me, e );
    }
  }

  private void onMouseDragged( final MouseEvent me )
  {
    if( me.isSynthesized() )
      return;

    try
    {
      onMouseDrag( me );
    }
    catch( Exception e )
    {
      lg.error( "Failed to process mouse drag: " + me, e );
    }
  }

  private void onMouseReleased( final MouseEvent me )
  {
    if( me.isSynthesized() )
      return;

    try
    {
      onMouseRelease( me );
    }
    catch( Exception e )
    {
      lg.error( "Failed to process mouse release:" + me, e );
    }
  }

  private void onTouchPressed( final TouchEvent te )
  {
    // Touch handlers have no synthesized check, so every touch event is forwarded.
    try
    {
      onTouchPress( te );
    }
    catch( Exception e )
    {
      lg.error( "Failed to process touch press: " + te, e );
    }
  }

  private void onTouchMoved( final TouchEvent te )
  {
    try
    {
      onTouchMove( te );
    }
    catch( Exception e )
    {
      lg.error( "Failed to process touch move: " + te, e );
    }
  }

  private void onTouchReleased( final TouchEvent te )
  {
    try
    {
      onTouchRelease( te );
    }
    catch( Exception e )
    {
      lg.error( "Failed to process touch release: " + te, e );
    }
  }
}
