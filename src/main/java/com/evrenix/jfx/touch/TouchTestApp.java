/*
 * Small JavaFX application for trying out touch gestures and file drops. buildRoot makes a Group
 * holding a blue rectangle and a dark blue 3D box. It attaches logging handlers for touch presses
 * and zooms, plus a drag-over handler that accepts file drops; the rectangle itself turns with
 * rotate gestures. start puts that root into a scene on the stage, and main sets up log4j from a
 * configuration file before launching.
 */
package com.evrenix.jfx.touch;

import com.evrenix.common.ObjectCommon;
import com.evrenix.jfx.JFXCommon;

import java.util.Set;

import javafx.application.Application;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.RotateEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.input.ZoomEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class TouchTestApp extends Application
{
  private static final Logger lg = Logger.getLogger( TouchTestApp.class );

  @SuppressWarnings("serial")
  private Group buildRoot()
  {
    // Records whether the platform supports 3D scenes, which the Box child relies on; warn level
    // keeps it visible when info output is filtered.
    lg.warn( "3D: " + Platform.isSupported( ConditionalFeature.SCENE3D ) );

    // The anonymous Group subclass fills its children in an instance initializer, so the box and
    // rectangle are present as soon as construction ends.
    final Group root = new Group()
    {
      private Box _d6;

      {
        // The box is 100 wide, 100 high and 50 deep, centred on the Group's origin.
        _d6 = new Box( 100, 100, 50 );
        PhongMaterial material = new PhongMaterial();
        material.setDiffuseColor( Color.DARKBLUE );
        material.setSpecularColor( Color.WHITE );
        _d6.setMaterial( material );

        getChildren().addAll( buildTestSubjectA(), _d6 );
      }
    };

    root.setOnTouchPressed( new EventHandler<TouchEvent>()
    {
      @Override
      public void handle( TouchEvent te )
      {
        // Only logs; the event is not consumed.
        lg.info( "TouchPressed" );
      }
    } );

    root.setOnZoom( new EventHandler<ZoomEvent>()
    {
      @Override
      public void handle( ZoomEvent ze )
      {
        // getZoomFactor is the change since the previous zoom event, not the total for the
        // gesture.
        lg.info( "Zoom: " + ze.getZoomFactor() );
      }
    } );

    root.setOnDragOver( new EventHandler<DragEvent>()
    {
      @Override
      public void handle( DragEvent event )
      {
        Set<DataFormat> contentTypes = event.getDragboard().getContentTypes();
        lg.debug( "DataFormats: " + ObjectCommon.formatCollection( contentTypes ) );

        // Only drags carrying files are offered COPY; any other content is left unaccepted, so its
        // drop is refused.
        if( contentTypes.contains( DataFormat.FILES ) )
          event.acceptTransferModes( TransferMode.COPY );

        // Consumed either way, so the root's parents do not also handle the same drag-over.
        event.consume();
      }
    } );

    return root;
  }

  private Node buildTestSubjectA()
  {
    final Rectangle a = new Rectangle();
    a.setFill( Color.BLUE );
    // The rectangle sits 250 right and 250 down from the Group origin, covering x 250 to 550 and y
    // 250 to 500 before any rotation.
    a.setTranslateX( 250 );
    a.setTranslateY( 250 );
    a.setWidth( 300 );
    a.setHeight( 250 );

    a.setOnRotate( new EventHandler<RotateEvent>()
    {
      @Override
      public void handle( RotateEvent re )
      {
        lg.info( "Rotate A" );
        // getAngle is the change since the previous rotate event, so adding it accumulates: at 30
        // degrees, an event of 5 gives 35. Consuming stops the event from reaching the root's
        // rotate handling.
        a.setRotate( a.getRotate() + re.getAngle() );
        re.consume();
      }
    } );
    return a;
  }

  @Override
  public void start( Stage stage ) throws Exception
  {
    Parent root = buildRoot();
    Scene scene = new Scene( root );
    stage.setScene( scene );
    stage.setTitle( "Touch Tester" );
    stage.show();
  }

  private void playWithCamera( final Group root )
  {
    PerspectiveCamera camera = new PerspectiveCamera( true );
    final double cameraDistance = 450;
    camera.setNearClip( 0.1 );
    camera.setFarClip( 10000.0 );
    camera.setTranslateZ( -cameraDistance );
  }

  public static void main( final String[] args )
  {
    // Logging is configured before launch so that start and buildRoot already log through it.
    JFXCommon.initLogging( "conf/log4j.prp" );
    Application.launch( args );
  }
}
