/*
 * Lets one component take dropped files: the constructor registers this object as the component's
 * drop target. It accepts drags that carry a file list, copies that list into Files for
 * handleDrop, and reports success or failure back to the drag source.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Makes a component accept files dropped on it and hands them to handleDrop; a failure there is
 * shown to the user.
 */
public abstract class FileDropper extends DropTargetAdapter {
	private final JComponent _target;

	protected FileDropper(JComponent target) {
		_target = target;
		// The DropTarget attaches itself to the component, so no reference to it needs keeping;
		// true makes it active at once.
		new DropTarget(target, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
	}

	protected abstract void handleDrop(List<File> files) throws Exception;

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			dtde.acceptDrag(DnDConstants.ACTION_COPY);
		else
			dtde.rejectDrag();
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			dtde.rejectDrop();
			return;
		}
		// The drop is accepted before its data is read, because the transferable may only be read
		// after acceptDrop.
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List<?> raw = (List<?>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			List<File> files = new ArrayList<File>();
			for (Object o : raw)
				files.add((File) o);
			handleDrop(files);
			dtde.dropComplete(true);
		} catch (Exception e) {
			dtde.dropComplete(false);
			D20LF.Dlg.showError(_target, "Failed to take the dropped files", e);
		}
	}
}
