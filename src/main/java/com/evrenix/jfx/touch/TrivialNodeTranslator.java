/*
 * Moves a target node by mouse drags on a source node, which may be the target itself. Press only
 * consumes the event. Each drag adds the scene-space movement since the previous drag event to the
 * target's translation. Release forgets the last point so the next drag starts fresh. Touch events
 * on the source are consumed without any other action.
 */
package com.evrenix.jfx.touch;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;

import org.apache.log4j.Logger;

public class TrivialNodeTranslator<T extends Node>
{
  private static final Logger lg = Logger.getLogger( TrivialNodeTranslator.class );

  private final T _target;

  /**
   * Scene position of the previous drag event, or null before the first drag of a gesture.
   */
  private Point2D _last;

  public TrivialNodeTranslator( final T target )
  {
    this( target, target );
  }

  /**
   * Installs handlers on source, replacing any it had; only target's translation changes.
   */
  public TrivialNodeTranslator( final Node source, final T target )
  {
    _last = null;
    _target = target;

    source.setOnMousePressed( this::onMousePressed );
    source.setOnMouseReleased( this::onMouseReleased );
    source.setOnMouseDragged( this::onMouseDragged );

    // Consuming the touch events stops them from bubbling up to the source's parents.
    source.setOnTouchPressed( ( TouchEvent event ) -> event.consume() );
    source.setOnTouchMoved( ( TouchEvent event ) -> event.consume() );
    source.setOnTouchReleased( ( TouchEvent event ) -> event.consume() );
  }

  protected void onMousePressed( final MouseEvent event )
  {
    event.consume();
  }

  protected void onMouseDragged( final MouseEvent event )
  {
    final double x = event.getSceneX();
    final double y = event.getSceneY();
    // The first drag after a press or release only records its point, so movement between the
    // press and that first drag event is not applied.
    if( null != _last )
    {
      // A move from (100, 100) to (110, 95) gives dX 10 and dY -5, shifting the target 10 right
      // and 5 up.
      final double dX = x - _last.getX();
      final double dY = y - _last.getY();

      apply( _target, dX, dY );
    }

    _last = new Point2D( x, y );

    event.consume();
  }

  /**
   * Overridable to change how a delta is applied; the default adds it to the target's current
   * translateX and translateY.
   */
  protected void apply( final T target, final double dX, final double dY )
  {
    final double xx = _target.getTranslateX() + dX;
    final double yy = _target.getTranslateY() + dY;

    _target.setTranslateX( xx );
    _target.setTranslateY( yy );
  }

  protected void onMouseReleased( final MouseEvent event )
  {
    _last = null;
    event.consume();
  }
}
