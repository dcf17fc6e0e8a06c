package com.evrenix.jfx.dnd;

import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.apache.log4j.Logger;

/**
 * Generic drop handler: accepts dragged content onto a specified node, then hands it to the target (T) on
 * drop.
 *
 * @param <T> object having the dragged thing dropped onto it
 */
public abstract class DropOn<T> {

    private static final Logger lg = Logger.getLogger(DropOn.class);

    private final T _target;
    private final Node _dropTarget;

    public DropOn(T target, Node dropTarget) {

        _target = target;
        _dropTarget = dropTarget;

        // Replaces any drag-over or drop handler already on the node; release() later sets both to
        // null, whoever installed them.
        dropTarget.setOnDragOver(this::recognizeDragOver);
        dropTarget.setOnDragDropped(this::recognizeDragDropped);
    }

    public final void release() {
        _dropTarget.setOnDragOver(null);
        _dropTarget.setOnDragDropped(null);
    }

    protected void recognizeDragOver(DragEvent event) {

        // Transfer modes are accepted only when hasContent is true; otherwise the event is left
        // unconsumed and no drop is offered.
        if (hasContent(event.getDragboard())) {
            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            event.consume();
        }
    }

    protected abstract boolean hasContent(Dragboard dragboard);

    /**
     *
     * Distribute completion event to target.
     *
     * @param event
     */
    protected void recognizeDragDropped(DragEvent event) {

        // A failure in acquireContent or completeDrop is logged, and execution still reaches the
        // completion lines below.
        boolean completed = false;
        try {

            Object content = acquireContent(event.getDragboard());

            completeDrop(content, _target);
            completed = true;

        } catch (Exception e) {
            lg.error("Failed during drop", e);
        }

        // Reports success to the drag source only when completion did not throw.
        event.setDropCompleted(completed);
        event.consume();
    }

    protected abstract Object acquireContent(Dragboard dragboard);

    protected abstract void completeDrop(Object content, T target);

}
