/*
 * Contract for parents that show overlay nodes over anchors, and a helper that centers an overlay
 * on an anchor's scene bounds before revealing it. Callbacks is an IdentityBundle keyed by Node
 * with Runnable values.
 */
package com.evrenix.jfx.node;

import com.evrenix.common.util.IdentityBundle;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.JFXThreadOnly;

import java.util.Optional;

import javafx.animation.Animation;
import javafx.geometry.Bounds;
import javafx.scene.Node;

public interface HasOverlays {
	@JFXThreadOnly
	void addOverlay(final Node node, final Node anchor, final Optional<Runnable> callback);

	@JFXThreadOnly
	boolean removeOverlay(final Node node);

	void clearOverlays();

	static void centerOver(final Node wrapNode, final Node node, final Optional<Animation> anim) {
		final Bounds anchorSceneBounds = node.localToScene(node.getBoundsInLocal());

		final double anchorX = anchorSceneBounds.getMinX();
		final double anchorY = anchorSceneBounds.getMinY();
		wrapNode.setTranslateX(anchorX);
		wrapNode.setTranslateY(anchorY);
		// The overlay stays invisible at the anchor's corner until its size is known, so it never
		// shows misplaced.
		wrapNode.setOpacity(0);

		JFXCommon.setAfterFirstSized(wrapNode, () -> {
			final Bounds overlayLocalBounds = wrapNode.getBoundsInLocal();

			// For example, a 100-wide overlay over a 60-wide anchor gives dX -20, so it overhangs
			// 20 on each side.
			final double dX = -(overlayLocalBounds.getWidth() - anchorSceneBounds.getWidth()) / 2;
			final double dY = -(overlayLocalBounds.getHeight() - anchorSceneBounds.getHeight()) / 2;
			wrapNode.setTranslateX(anchorX + dX);
			wrapNode.setTranslateY(anchorY + dY);

			// The animation, when present, is left to reveal the still-transparent overlay.
			if( anim.isPresent() ){
				anim.get().play();
			} else {
				wrapNode.setOpacity(1);
			}
		});
	}

	class Callbacks extends IdentityBundle<Node, Runnable> {
	}
}
