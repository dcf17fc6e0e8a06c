/*
 * Hosts a JavaFX scene inside a Swing component and feeds it touch and gesture input through a
 * TUIO input stack. The constructor sets the JavaFX touch system properties, then schedules scene
 * building on the JavaFX application thread, where a demo scene of a label, a Swing panel and a
 * translucent pane is built, attached, and handed to a new TuioJFX that is started at once.
 * TuioJFX builds its gesture, target-selection, touch and TUIO input objects on start and drops
 * them on stop; tangible listeners can only be managed between the two.
 */
package com.calsatro.lf.gump;

import com.sun.javafx.css.StyleManager;

import java.util.Iterator;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingNode;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.RotateEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tuiofx.Configuration;
import org.tuiofx.TangibleListener;
import org.tuiofx.TuioFX;
import org.tuiofx.internal.base.CoordinatesMapping;
import org.tuiofx.internal.base.GestureHandler;
import org.tuiofx.internal.base.TargetSelection;
import org.tuiofx.internal.base.TouchHandler;
import org.tuiofx.internal.base.TuioInputService;

public class TUIOPanel extends JFXPanel {

	private Scene scene;

	private TuioJFX tuiofx;

	public TUIOPanel() {
		TuioFX.enableJavaFXTouchProperties();
		init();
	}

	public void init() {
		// Building the scene and starting TUIO must happen on the JavaFX application thread, so
		// this runs later; getScene and getTUIO return null until it has.
		Platform.runLater(() -> {
			scene = new Scene(createContent(), javafx.scene.paint.Color.TRANSPARENT);
			this.setScene(scene);
			tuiofx = new TuioJFX(scene, Configuration.debug());
			tuiofx.start();
		});
	}

	public Scene getScene() {
		return scene;
	}

	public TuioJFX getTUIO() {
		return tuiofx;
	}

	/**
	 * The root paints nothing and does not pick on empty space. The subtree stays pickable so the
	 * demo nodes receive gesture events.
	 */
	private Parent createContent() {
		Pane root = new Pane();
		root.setPrefSize(1920, 1080);
		root.setBackground(null);
		root.setPickOnBounds(false);
		root.setMouseTransparent(false);

		final Label label = new Label("Hello TUIOFX");
		label.setFont(Font.font("Helvetica", FontWeight.BLACK, 150));
		label.setTextFill(Color.DARKRED);

		// Each gesture updates the node in place: zoom multiplies the scale, so factors 1.2 then
		// 1.5 take a scale of 1 to 1.8; scroll adds the deltas to the translation; rotate adds the
		// angle. The Swing node and the pane get the same three handlers.
		label.setOnZoom(event -> {
			label.setScaleX(label.getScaleX() * event.getZoomFactor());
			label.setScaleY(label.getScaleY() * event.getZoomFactor());
		});

		label.setOnScroll(event -> {
			label.setTranslateX(label.getTranslateX() + event.getDeltaX());
			label.setTranslateY(label.getTranslateY() + event.getDeltaY());
		});

		label.setOnRotate(event -> label.setRotate(label.getRotate() + event.getAngle()));
		root.getChildren().add(label);

		BorderPane pane = new BorderPane();
		pane.setMinSize(400, 400);
		pane.setStyle("-fx-background-radius: 10;-fx-background-color: rgba(0,0,0,0.3);");

		final SwingNode swing = new SwingNode();

		JPanel jp = new JPanel();
		JLabel jl = new JLabel("Hello Swing!");
		jp.add(jl, "North");
		JTextField tf = new JTextField();
		jp.add(tf, "Center");
		jp.setBackground(java.awt.Color.YELLOW);
		jp.setBorder(BorderFactory.createLineBorder(java.awt.Color.BLUE));
		jp.setBounds(0, 0, 500, 500);

		swing.setLayoutX(600);
		swing.setLayoutY(600);
		swing.setContent(jp);
		// The Swing panel starts ten times larger, laid out at 600,600, and zoom gestures multiply
		// from that scale.
		swing.setScaleX(10);
		swing.setScaleY(10);

		swing.setOnZoom(event -> {
			swing.setScaleX(swing.getScaleX() * event.getZoomFactor());
			swing.setScaleY(swing.getScaleY() * event.getZoomFactor());
		});

		swing.setOnScroll(event -> {
			swing.setTranslateX(swing.getTranslateX() + event.getDeltaX());
			swing.setTranslateY(swing.getTranslateY() + event.getDeltaY());
		});

		swing.setOnRotate(event -> swing.setRotate(swing.getRotate() + event.getAngle()));

		root.getChildren().add(swing);

		Label title = new Label("Circle!");
		title.setFont(Font.font("Helvetica", FontWeight.BLACK, 80));
		title.setTextFill(Color.DARKBLUE);
		pane.getChildren().add(title);

		Circle circle = new Circle();
		circle.setRadius(50);
		pane.getChildren().add(circle);

		pane.setOnZoom(event -> {
			pane.setScaleX(pane.getScaleX() * event.getZoomFactor());
			pane.setScaleY(pane.getScaleY() * event.getZoomFactor());
		});

		pane.setOnScroll(event -> {
			pane.setTranslateX(pane.getTranslateX() + event.getDeltaX());
			pane.setTranslateY(pane.getTranslateY() + event.getDeltaY());
		});

		pane.setOnRotate(event -> pane.setRotate(pane.getRotate() + event.getAngle()));

		root.getChildren().add(pane);

		root.setVisible(true);
		return root;
	}

	/**
	 * Owns the TUIO input stack for one scene: start builds it, stop tears it down so start can
	 * run again.
	 */
	public static class TuioJFX {

		/* Indicates if the JavaFX touch properties have been set */
		private static boolean INITIALIZED = false;

		private final Configuration config;

		/* TuioJFX Input Services */
		private TouchHandler touchHandler = null;

		private GestureHandler gestureHandler = null;

		private TuioInputService tuioInputService = null;

		/**
		 * Static, so each constructor's initLogger reassigns it for every instance; null until the
		 * first TuioJFX is constructed.
		 */
		private static Logger logger;

		private Scene scene;

		private boolean isStarted = false;

		private CoordinatesMapping coordinatesMapping;

		private TargetSelection targetSelection;

		/**
		 * Enables the multitouch support for JavaFX.
		 */
		public static void enableJavaFXTouchProperties() {
			// These are JVM-wide system properties, so they reach all JavaFX code in the process;
			// the virtual keyboard is turned off.
			final Properties props = System.getProperties();
			props.setProperty("com.sun.javafx.touch", "true");
			props.setProperty("com.sun.javafx.multiTouch", "true");
			props.setProperty("com.sun.javafx.virtualKeyboard", "none");
			INITIALIZED = true;
		}

		public TuioJFX(Scene scene, Configuration config) {
			this.scene = scene;
			this.config = config;
			initLogger(config);
			enableJavaFXTouchProperties();
		}

		/* Init Logger for TUIOFX */
		private void initLogger(Configuration config) {
			if (config.isDebugModeEnabled()) {
				// Configure logging level for slf4j by accessing simplelogger
				System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
			}
			logger = LoggerFactory.getLogger(TuioFX.class);
		}

		public void start() {
			// A second start without stop throws IllegalStateException. Without a scene the
			// instance is marked started but builds no input objects, so the listener methods then
			// throw.
			checkNotStarted();

			isStarted = true;
			scene = scene;
			if (scene != null) {
				createTouchInputProcessors(scene);
			}
		}

		/************************************************************************
		 * Private Methods
		 ************************************************************************/
		private void disconnectTuioClient() {
			if (tuioInputService != null) {
				tuioInputService.disconnectTUIO();
			}
		}

		/**
		 * Creates the Touch & Gesture Processors
		 */
		private void createTouchInputProcessors(Scene scene) {
			// Built in dependency order: the gesture handler and target selection feed the touch
			// handler, which feeds the TUIO input service. Each is made only when null, so after
			// stop nulls them a new start rebuilds them; the target selection is rebuilt whenever
			// the touch handler is.
			if (gestureHandler == null) {
				gestureHandler = new GestureHandler(config);
			}
			if (touchHandler == null) {
				targetSelection = new TargetSelection(scene, config);
			}
			if (touchHandler == null) {
				touchHandler = new TouchHandler(gestureHandler, targetSelection, coordinatesMapping,
						config);
			}
			if (tuioInputService == null) {
				tuioInputService = new TuioInputService(coordinatesMapping, touchHandler, config);
			}
		}

		private void stopInputProcessors() {
			touchHandler = null;
			tuioInputService = null;
			gestureHandler = null;
		}

		/************************************************************************
		 * Utility Methods
		 ************************************************************************/
		private void checkNotStarted() {
			if (isStarted) {
				throw new IllegalStateException("TUIOFX is already running.");
			}
		}

		private <T> T checkNotNull(T reference) {
			if (reference == null) {
				throw new NullPointerException();
			}
			return reference;
		}

		private <T> T checkNotNull(T reference, String message) {
			if (reference == null) {
				throw new NullPointerException(message);
			}
			return reference;
		}

		/************************************************************************
		 * Public Methods
		 ************************************************************************/
		/**
		 * Enables MT Widgets and adds UserAgent Stylesheet
		 */
		public void enableMTWidgets(boolean enable) {
			// Only logs; the stylesheet change goes ahead either way.
			if (!INITIALIZED) {
				logger.warn("TUIOFX has not been initialized.");
			}

			if (enable) {
				// Enabling sets Modena as the base stylesheet and adds the TUIOFX skin on top;
				// disabling removes only the skin and leaves Modena set.
				Application.setUserAgentStylesheet("MODENA"); // Set Default User Agent Stylesheet
				StyleManager.getInstance()
						.addUserAgentStylesheet("org/tuiofx/widgets/skin/tuiofx/tuiofx.css");
				logger.debug("add user agent: {} ",
						"org/tuiofx/widgets/skin/tuiofx/tuiofx.css");

			} else {
				StyleManager.getInstance()
						.removeUserAgentStylesheet("org/tuiofx/widgets/skin/tuiofx/tuiofx.css");
			}
		}

		/**
		 * Adds the tangible listener to be notified when tangibles are added & updated & removed. A
		 * tangible listener can only be added once the system has been started with a scene.
		 *
		 * @param listener The listener to be added.
		 */
		public void addTangibleListener(TangibleListener listener) {
			// The input service exists only after a start with a non-null scene and before stop;
			// otherwise this throws NullPointerException with the message.
			checkNotNull(tuioInputService,
					"TUIOFX must be started before adding tangible listeners and scene must be set.");
			tuioInputService.addTangibleListener(listener);
		}

		/**
		 * Removes the tangible listener from the system.
		 *
		 * @param listener The listener to be removed.
		 */
		public void removeTangibleListener(TangibleListener listener) {
			checkNotNull(tuioInputService, "TUIOFX must start before removing tangible listeners.");
			tuioInputService.removeTangibleListener(listener);
		}

		/**
		 * Removes all tangibles listeners from the system.
		 */
		public void removeAllTangibleListener() {
			checkNotNull(tuioInputService, "TUIOFX must start before removing tangible listeners.");
			tuioInputService.removeAllTangibleListener();
		}

		/**
		 * Stops the TUIO Client and JavaFX Touch Processors.
		 *
		 * @see #start()
		 */
		public void stop() {
			disconnectTuioClient();
			// Guarded because removeAllTangibleListener throws when the service is null, as when
			// stop runs before start or without a scene.
			if (tuioInputService != null) {
				removeAllTangibleListener();
			}
			stopInputProcessors();
			// Clearing the flag lets start be called again.
			isStarted = false;
		}

		public static void startFullDrag(EventTarget source) {
			// Mark the source of the full-drag gesture and its descendants
			Node node = (Node) source;
			dump(node);
		}

		/**
		 * Walks the subtree depth first: it prints each node, prefixed with >, before its
		 * children, but sets its startFullDrag property only after all its children, so the source
		 * node is marked last.
		 */
		private static void dump(Node node) {
			System.out.print(">  ");
			System.out.println(node);
			if (node instanceof Parent) {
				Iterator iterator = ((Parent) node).getChildrenUnmodifiable().iterator();
				while (iterator.hasNext()) {
					Node c = (Node) iterator.next();
					dump(c);
				}
			}
			node.getProperties().put("startFullDrag", "true");
		}
	}
}
