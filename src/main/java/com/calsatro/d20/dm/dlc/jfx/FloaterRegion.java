/*
 * Lays out one centre node stretched over the whole region. Optional top and bottom nodes are
 * drawn at their preferred size, centred horizontally. Each is pushed past its edge of the region
 * by the offset. The centre node is the first child, added by the constructor. pokeTop and
 * pokeBottom swap the floating nodes in and out of the children list.
 */
package com.calsatro.d20.dm.dlc.jfx;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Region;

import org.apache.log4j.Logger;

public class FloaterRegion extends Region {
    private final static Logger lg = Logger.getLogger(FloaterRegion.class);

    /**
     * Each is null when no floating node is set for that edge.
     */
    private Node _top, _bottom;

    private final double _offset;

    public FloaterRegion(Node center, double offset) {
        _offset = offset;
        getChildren().add(center);
    }

    /**
     * Removes the previous node and appends the new one, returning it for the caller to store.
     * Passing null only removes, which clears that slot.
     */
    private Node poke(Node prior, Node node) {
        ObservableList<Node> children = getChildren();
        if (null != prior)
            children.remove(prior);

        if (null != node)
            children.add(node);

        return node;
    }

    public void pokeTop(Node top) {
        _top = poke(_top, top);
    }

    public void pokeBottom(Node bottom) {
        _bottom = poke(_bottom, bottom);
    }

    @Override
    protected void layoutChildren() {
        ObservableList<Node> children = getChildren();
        if (children.size() > 0) {
            double w = getWidth();
            double h = getHeight();

            Node node;

            // Treats child 0 as the centre node; poke always appends, so the floating nodes come
            // after it.
            node = children.get(0);
            layoutInArea(node, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER);

            if (null != _top) {
                final double pW = _top.prefWidth(0);
                final double pH = _top.prefHeight(0);
                // Example: width 300 and preferred width 100 give x 100. A y of minus offset
                // places the node that far above the region's top edge.
                layoutInArea(_top, (w - pW) / 2, 0 - _offset, pW, pH, 0, HPos.CENTER, VPos.CENTER);
            }

            if (null != _bottom) {
                final double pW = _bottom.prefWidth(0);
                final double pH = _bottom.prefHeight(0);
                // The bottom node's lower edge ends up offset below the region's bottom edge.
                layoutInArea(_bottom, (w - pW) / 2, h - pH + _offset, pW, pH, 0, HPos.CENTER, VPos.CENTER);
            }

        } else
            lg.warn("Does not contain at least 1 child as expected");
    }
}
