/*
 * Static layout helpers. fillWidth wraps a node in an HBox that lets it take the full row width.
 * The layoutInArea methods place a child inside a rectangle, stretching it to fill both axes and
 * centering any space it can't fill.
 */
package com.evrenix.jfx.layout;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public final class JFXLayout {
	private JFXLayout() {
	}

	public static HBox fillWidth(final Node node) {
		final HBox area = new HBox();

		HBox.setHgrow(node, Priority.ALWAYS);
		// Raising the maximum width lets a Region actually expand to the width that Hgrow grants
		// it. Other nodes get only the grow constraint.
		if (node instanceof Region) {
			((Region) node).setMaxWidth(Double.MAX_VALUE);
		}
		area.getChildren().add(node);

		return area;
	}

	/**
	 * Same as the five-argument form, with the area's corner at the origin.
	 */
	public static void layoutInArea(final Node child, final double areaWidth, final double areaHeight) {
		layoutInArea(child, 0, 0, areaWidth, areaHeight);
	}

	/**
	 * Layout the child centered within the given area
	 */
	public static void layoutInArea(final Node child, final double areaX, final double areaY, final double areaWidth, final double areaHeight) {
		// Baseline offset 0 and no margin. The child fills both axes up to its maximum size, and
		// any leftover space is centered.
		Region.layoutInArea(child,
		        areaX,
		        areaY,
		        areaWidth,
		        areaHeight,
		        0,
		        null,
		        true,
		        true,
		        HPos.CENTER,
		        VPos.CENTER,
		        true);// snap to pixel
	}
}
