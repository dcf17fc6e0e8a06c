/*
 * Plays a short shrink effect inside a parent pane. Once the region first gets a size, it adds a
 * translucent blue rectangle and plays a 300 ms transition. The transition shrinks the rectangle
 * from the full region size to nothing, toward the bottom centre. When it finishes, the region
 * removes itself from the pane given to the constructor, so that pane must be the one holding it.
 */
package com.calsatro.d20.dm.dlc.jfx;

import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.apache.log4j.Logger;

/**
 * Shows the 'Download' animation and removes itself from its parent when done.
 */
final class DownloadAnimationRegion extends Region {
    private static final Logger lg = Logger.getLogger(DownloadAnimationRegion.class);

    private final Rectangle _rect;
    private final Pane _parent;

    DownloadAnimationRegion(Pane parent) {
        _parent = parent;

        // This starting geometry is overwritten by the first interpolate frame.
        _rect = new Rectangle(5, 100, 200, 200);
        _rect.setFill(new Color(0, 0, 1, 0.25));

        // Starting is deferred until the region has a size, because interpolate derives every
        // frame from getWidth and getHeight.
        JFXUtil.setOnFirstSized(this, new Runnable() {
            @Override
            public void run() {
                getChildren().add(_rect);
                new AttentionTransition().play();
            }
        });
    }

    private class AttentionTransition extends Transition {
        AttentionTransition() {
            setCycleDuration(Duration.millis(300));
            setOnFinished(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    _parent.getChildren().remove(DownloadAnimationRegion.this);
                }
            });
        }

        @Override
        protected void interpolate(double frac) {
            // Example: a 200x100 region at frac 0.5 gives r 0.5 and a 100x50 rectangle at x 50, y
            // 50, so it stays bottom-aligned and horizontally centred.
            double rW = getWidth();
            double rH = getHeight();
            //go from 1 -> 0
            double r = 1 - frac;
            double w = rW * r;
            double h = rH * r;

            _rect.setWidth(w);
            _rect.setHeight(h);

            _rect.setX((rW - w) / 2);
            _rect.setY(rH - h);
        }
    }
}
