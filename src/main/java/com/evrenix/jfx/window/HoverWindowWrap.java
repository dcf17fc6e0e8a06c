/*
 * Shows the wrapped Parent in an undecorated, transparent window placed over an anchor node, and
 * blocks until that window closes. The window closes itself when it loses focus, so clicking
 * elsewhere dismisses it and returns control to the caller. Placement happens in adjustPosition,
 * which subclasses can override.
 */
package com.evrenix.jfx.window;

import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.node.AbstractNodeWrap;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadOnly;
import com.evrenix.jfx.value.TrivialChangeAdapter;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.log4j.Logger;

public abstract class HoverWindowWrap extends AbstractNodeWrap<Parent>
{
  private static final Logger lg = Logger.getLogger( HoverWindowWrap.class );

  @JFXThreadOnly
  public final void showAndWait( final Node anchor )
  {
    // Creating a Stage and calling showAndWait must happen on the JavaFX application thread.
    JFXThread.throwIfNotApplicationThread();

    Parent root = peekNode();

    // Adding root to this Group detaches it from any earlier parent, so the same node can be shown
    // again by a later call.
    Group test = new Group();
    test.getChildren().add( root );
    Scene scene = new Scene( test );
    // A transparent scene fill together with the TRANSPARENT stage style leaves only the node's
    // own painting visible.
    scene.setFill( Color.TRANSPARENT );

    JFXCommon.inheritStyleSheets( scene, anchor.getScene() );

    Stage stage = new Stage( StageStyle.TRANSPARENT );
    stage.setScene( scene );

    stage.focusedProperty().addListener( new TrivialChangeAdapter<Boolean>()
    {
      @Override
      protected void recognizeNewValue( final Boolean value )
      {
        // Closing the stage ends the showAndWait below, so losing focus is what returns control to
        // the caller.
        if( !value )
        {
          lg.debug( "Editor lost focus" );
          stage.close();
        }
      }
    } );

    adjustPosition( stage, anchor );

    lg.debug( "Showing popup at: " + stage.getX() + "," + stage.getY() );
    stage.showAndWait();
  }

  protected void adjustPosition( final Stage stage, final Node anchor )
  {
    // localToScreen gives null when the anchor is not in a showing window, so the anchor must be
    // on screen. An anchor whose top-left is at screen (300, 200) puts the popup's top-left at
    // (300, 200).
    final Bounds localToScreen = anchor.localToScreen( anchor.getBoundsInLocal() );

    stage.setX( localToScreen.getMinX() );
    stage.setY( localToScreen.getMinY() );
  }
}
