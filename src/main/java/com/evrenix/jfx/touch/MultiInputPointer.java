/*
 * Turns a node's real mouse presses, drags and releases into place, move and remove calls on an
 * abstract pointer, in scene coordinates. bind installs the handlers. Each handler first asks an
 * overridable acquire hook for a point, and calls the matching abstract pointer method only if
 * that Optional is present. Subclasses can filter or remap events by overriding the hooks,
 * returning empty to ignore one. Mouse events synthesized from touch are skipped, and exceptions
 * from hooks or pointer methods are logged rather than propagated.
 */
package com.evrenix.jfx.touch;

import java.util.Optional;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;

import org.apache.log4j.Logger;

public abstract class MultiInputPointer
{
  private static final Logger lg = Logger.getLogger( MultiInputPointer.class );

  /**
   * Replaces any press, drag, release and touch handlers already set on the node.
   */
  public final void bind( final Node node )
  {
    node.setOnMousePressed( this::onMousePressed );
    node.setOnMouseDragged( this::onMouseDragged );
    node.setOnMouseReleased( this::onMouseReleased );
    node.setOnTouchPressed( this::onTouchPressed );
    node.setOnTouchMoved( this::onTouchMoved );
    node.setOnTouchReleased( this::onTouchReleased );
  }

  protected abstract void placePointer( final double x, final double y );

  protected abstract void movePointer( final double x, final double y );

  protected abstract void removePointer( final double x, final double y );

  /**
   * Always returns a present point taken from the event's scene coordinates. A click at scene
   * (120, 45) gives Point2D(120, 45), whichever node received it.
   */
  protected static Optional<Point2D> buildPoint( final MouseEvent me )
  {
    return Optional.of( new Point2D( me.getSceneX(), me.getSceneY() ) );
  }

  /**
   * The default keeps every press; an override that returns Optional.empty() suppresses
   * placePointer for that event.
   */
  protected Optional<Point2D> acquireMousePressed( final MouseEvent me )
  {
    return buildPoint( me );
  }

  private void onMousePressed( final MouseEvent me )
  {
    // Synthesized mouse events are skipped so that a touch is not also reported as mouse input.
    if( me.isSynthesized() )
      return;

    try
    {
      // Only a present point reaches placePointer, and its x and y come from the hook, so an
      // override may remap them.
      acquireMousePressed( me )
        .ifPresent( p -> placePointer( p.getX(), p.getY() ) );
    }
    catch( Exception e )
    {
      lg.error( "Failed to process mouse press", e );
    }
  }

  protected Optional<Point2D> acquireMouseDragged( final MouseEvent me )
  {
    return buildPoint( me );
  }

  private void onMouseDragged( final MouseEvent me )
  {
    if( me.isSynthesized() )
      return;

    try
    {
      acquireMouseDragged( me )
        .ifPresent( p -> movePointer( p.getX(), p.getY() ) );
    }
    catch( Exception e )
    {
      lg.error( "Failed to process mouse drag", e );
    }
  }

  protected Optional<Point2D> acquireMouseReleased( final MouseEvent me )
  {
    return buildPoint( me );
  }

  private void onMouseReleased( final MouseEvent me )
  {
    if( me.isSynthesized() )
      return;

    try
    {
      // If a subclass empties the release but not the matching press, removePointer never follows
      // that placePointer.
      acquireMouseReleased( me )
        .ifPresent( p -> removePointer( p.getX(), p.getY() ) );
    }
    catch( Exception e )
    {
      lg.error( "Failed to process mouse release", e );
    }
  }

  private void onTouchPressed( final TouchEvent te )
  {
  }

  private void onTouchMoved( final TouchEvent te )
  {
  }

  private void onTouchReleased( final TouchEvent te )
  {
  }
}
