/*
 * Holds an optional backdrop node stretched over the whole region at child index 0, plus overlay
 * nodes appended after it so they draw on top. Overlays are also tracked in their own list, which
 * lets clearing rebuild the children with just the backdrop. Each overlay may carry a callback
 * stored in Callbacks, whose removed entry goes to JFXThread.runWrap when that overlay is removed
 * or cleared. The backdrop, add and remove methods first check for the JavaFX application thread.
 */
package com.evrenix.jfx.node;

import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadOnly;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Region;

import org.apache.log4j.Logger;

/**
 * Quick and dirty layered backdrop
 */
public class BackdropWithOverlaysRegion extends Region implements HasOverlays {
  private static final Logger lg = Logger.getLogger(BackdropWithOverlaysRegion.class);
  /**
   * Optional instead of null; empty means the region has no backdrop child.
   */
  private Optional<Node> _backdrop = Optional.empty();
  /**
   * Kept in insertion order; addOverlay rejects duplicates, so each node appears once.
   */
  private final List<Node> _overlays = new ArrayList<>();
  private final Callbacks _overlayCallbacks = new Callbacks();

  public BackdropWithOverlaysRegion() {}
  public BackdropWithOverlaysRegion(Node backdrop) {
    this();
    pokeBackdrop(backdrop);
  }

  @JFXThreadOnly
  public void pokeBackdrop(Node backdrop) {
    JFXThread.throwIfNotApplicationThread();
    // Detach the previous backdrop first; passing null therefore just removes it.
    _backdrop.ifPresent(node -> getChildren().remove(node));
    _backdrop = (null != backdrop) ? Optional.of(backdrop) : Optional.empty();
    // Index 0 puts the backdrop beneath every overlay, since overlays are appended.
    _backdrop.ifPresent(node -> getChildren().add(0, node));
    requestLayout();
  }

  @Override
  @JFXThreadOnly
  public void addOverlay(Node overlay, Node anchor, Optional<Runnable> callback) {
    JFXThread.throwIfNotApplicationThread();
    // Identity comparison, not equals.
    if (overlay == anchor) {
      throw new UnsupportedOperationException("Same node can't be used for both the overlay and anchor");
    }
    if (_overlays.contains(overlay)) {
      throw new RuntimeException("Overlay node already added: " + overlay);
    }
    _overlays.add(overlay);
    getChildren().add(overlay);
    requestLayout();
    // An empty Optional registers nothing; the callback is keyed by the overlay node.
    callback.ifPresent(logic -> _overlayCallbacks.poke(overlay, logic));
  }

  @Override
  @JFXThreadOnly
  public boolean removeOverlay(Node overlay) {
    JFXThread.throwIfNotApplicationThread();
    // The list entry is dropped even if the node was no longer a child; the return value reflects
    // the children only.
    _overlays.remove(overlay);
    boolean removed = getChildren().remove(overlay);
    if (removed) {
      requestLayout();
    }
    JFXThread.runWrap(_overlayCallbacks.remove(overlay));
    return removed;
  }

  @Override
  protected void layoutChildren() {
    final double w = getWidth();
    final double h = getHeight();

    // The area is the full region with no margin, centred both ways.
    _backdrop.ifPresent(backdrop ->
        layoutInArea(backdrop, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER)
    );

    for (Node node : _overlays) {
      // TODO
    }
  }

  @Override
  public void clearOverlays() {
    final ObservableList<Node> children = getChildren();
    // Copy before clearing so each cleared overlay's callback can still be looked up below.
    final List<Node> clearedOverlays = new ArrayList<>(_overlays);
    _overlays.clear();
    if (_backdrop.isPresent()) {
      // setAll leaves the backdrop as the only child, back at index 0.
      children.setAll(_backdrop.get());
    } else {
      children.clear();
    }
    for (Node overlay : clearedOverlays) {
      JFXThread.runWrap(_overlayCallbacks.remove(overlay));
    }
  }
}
