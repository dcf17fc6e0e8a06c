/*
 * Starts the JavaFX toolkit, captures TouchTestApp's log4j messages with a temporary appender, and
 * runs the app's start on a new Stage on the FX thread. It fires one zoom event at the root and
 * two rotate events at the rectangle, hides the stage, and passes the rectangle's rotation back
 * through a CompletableFuture. The test thread then checks the rotation and the logged lines, and
 * removes the appender in a finally block.
 */
package com.evrenix.jfx.touch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.input.RotateEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.shape.Box;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The touch test program shows its rectangle and box, logs the gestures it gets, and turns the
 * rectangle by the running total of the rotate events.
 */
class TouchTestAppTest {

	@Test
	@Timeout(60)
	void showsRectangleAndBoxAndLogsGestures() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// another test started the toolkit
		}
		// Keeps the toolkit running after the stage is hidden, so later tests in the same JVM can
		// still use it.
		Platform.setImplicitExit(false);

		List<String> logged = new CopyOnWriteArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				logged.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(TouchTestApp.class).addAppender(appender);

		CompletableFuture<Double> rotation = new CompletableFuture<>();
		// Any failure on the FX thread, assertion errors included, completes the future
		// exceptionally so that get rethrows it on the test thread.
		Platform.runLater(() -> {
			try {
				Stage stage = new Stage();
				new TouchTestApp().start(stage);
				assertTrue(stage.isShowing());

				Group root = (Group) stage.getScene().getRoot();
				Rectangle rectangle = (Rectangle) root.getChildren().stream()
						.filter(n -> n instanceof Rectangle).findFirst().get();
				assertTrue(root.getChildren().stream().anyMatch(n -> n instanceof Box));

				Event.fireEvent(root, new ZoomEvent(ZoomEvent.ZOOM, 10, 10, 10, 10, false, false,
						false, false, true, false, 2.0, 2.0, null));
				// Angle then total angle: 30 with total 30, then 15 with total 45, so the expected
				// rotation after both events is 45.
				Event.fireEvent(rectangle, new RotateEvent(RotateEvent.ROTATE, 300, 300, 300, 300,
						false, false, false, false, true, false, 30, 30, null));
				Event.fireEvent(rectangle, new RotateEvent(RotateEvent.ROTATE, 300, 300, 300, 300,
						false, false, false, false, true, false, 15, 45, null));

				double rotate = rectangle.getRotate();
				stage.hide();
				rotation.complete(rotate);
			} catch (Throwable t) {
				rotation.completeExceptionally(t);
			}
		});

		try {
			assertEquals(45.0, rotation.get(30, TimeUnit.SECONDS), 1e-9);
			assertTrue(logged.stream().anyMatch(m -> m.startsWith("3D: ")), logged.toString());
			assertTrue(logged.contains("Zoom: 2.0"), logged.toString());
			// One "Rotate A" message is expected per rotate event fired.
			assertEquals(2, logged.stream().filter("Rotate A"::equals).count(), logged.toString());
		} finally {
			Logger.getLogger(TouchTestApp.class).removeAppender(appender);
		}
	}
}
