package com.calsatro.d20.dm.dlc.jfx;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.layout.Region;

/**
 * Small JavaFX helpers of the marketplace views.
 */
final class JFXUtil {
	private JFXUtil() {
	}

	/**
	 * Runs the logic once, on the JavaFX thread, as soon as the region has both a width and a height.
	 */
	static void setOnFirstSized(final Region region, final Runnable logic) {
		if (region.getWidth() > 0 && region.getHeight() > 0) {
			logic.run();
			return;
		}
		InvalidationListener listener = new InvalidationListener() {
			@Override
			public void invalidated(Observable observable) {
				if (region.getWidth() > 0 && region.getHeight() > 0) {
					region.widthProperty().removeListener(this);
					region.heightProperty().removeListener(this);
					logic.run();
				}
			}
		};
		region.widthProperty().addListener(listener);
		region.heightProperty().addListener(listener);
	}
}
