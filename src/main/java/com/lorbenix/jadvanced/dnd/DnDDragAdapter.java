package com.lorbenix.jadvanced.dnd;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.InvalidDnDOperationException;

import org.apache.log4j.Logger;

/**
 * Starts a drag with whatever getTransferable() supplies when a drag gesture is recognised; no
 * drag starts when it supplies null.
 */
public abstract class DnDDragAdapter implements DragGestureListener {

	private static final Logger lg = Logger.getLogger(DnDDragAdapter.class);

	protected abstract Transferable getTransferable();

	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		Transferable transferable = getTransferable();
		if (null == transferable)
			return;
		try {
			dge.startDrag(DragSource.DefaultCopyDrop, transferable);
		} catch (InvalidDnDOperationException e) {
			lg.warn("Drag could not start", e);
		}
	}
}
