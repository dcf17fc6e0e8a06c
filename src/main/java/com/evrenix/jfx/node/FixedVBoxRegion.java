/*
 * Stacks a fixed list of children vertically, each at its preferred height and stretched to the
 * width inside the insets. The size is computed once, when JFXCommon.setOnFirstSized fires:
 * preferred width is the widest child plus left and right insets, height is the sum of child
 * heights plus top and bottom insets. Layout, the init hook and the optional placer then run in a
 * later runSafeLater task, after width and height have been set.
 */
package com.evrenix.jfx.node;

import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.SafeRunnable;

import java.util.List;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Region;

import org.apache.log4j.Logger;

/**
 * VBox that doesn't waste time preparing for dynamism
 */
public class FixedVBoxRegion extends Region {
  private static final Logger lg = Logger.getLogger(FixedVBoxRegion.class);
  /**
   * Used both when computing the size and when offsetting children in layout.
   */
  private final Insets _insets;

  public FixedVBoxRegion(List<Node> children, double inset) {
    this(children, inset, Optional.empty());
  }
  public FixedVBoxRegion(List<Node> children, double inset, Optional<NodePlacer> placer) {
    this(children, new Insets(inset, inset, inset, inset), placer);
  }
  /**
   * The sizing code measures this captured list, not the live children.
   */
  public FixedVBoxRegion(final List<Node> children, Insets insets, final Optional<NodePlacer> maybePlacer) {
    _insets = insets;

    getChildren().addAll(children);

    JFXCommon.setOnFirstSized(this, new SafeRunnable() {
      /** Calculated pref */
      double w = 0.0, h = 0.0;

      @Override
      protected void safeRun() {
        for (Node child : children) {
          child.autosize();
          // Example: children 100x20 and 80x30 with inset 5 give w = 100 + 10 = 110 and h = 50 +
          // 10 = 60.
          w = Math.max(w, child.prefWidth(0.0));
          h += child.prefHeight(0.0);
        }
        w += _insets.getLeft() + _insets.getRight();
        h += _insets.getTop() + _insets.getBottom();

        setPrefSize(w, h);
        // Forcibly call set{Width,Height} in case setPrefSize did not resize immediately
        setWidth(w);
        setHeight(h);

        // Deferred so layoutChildren reads the width just set rather than zero.
        JFXThread.runSafeLater(new SafeRunnable() {
          @Override
          protected void safeRun() {
            layoutChildren();
            init();
            maybePlacer.ifPresent(placer -> placer.placeNode(FixedVBoxRegion.this));
          }
        });
      }
    });
  }

  /** Hook for subclasses. Called after layout. */
  protected void init() {}

  @Override
  protected final void layoutChildren() {
    ObservableList<Node> children = getChildren();
    // Relies on our size being known already
    final double baseX = _insets.getLeft();
    // Example: width 110 with left and right insets of 5 leaves 100 for each child.
    final double w = getWidth() - baseX - _insets.getRight();
    if (!children.isEmpty()) {
      double y = _insets.getTop();
      for (Node child : children) {
        final double h = child.prefHeight(0.0);
        // Fill width and height are true, so each child is resized to w by its preferred height,
        // unsnapped.
        layoutInArea(child, baseX, y, w, h, 0.0, Insets.EMPTY, true, true, HPos.CENTER, VPos.CENTER, false);
        y += h;
      }
    }
  }
}
