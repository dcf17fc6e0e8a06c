/*
 * Pops up a menu below the pressed component with two entries, one opening an import wizard and
 * one a manage wizard for the category fixed at construction. Each wizard is shown as a dialog
 * anchored to that component, and closing it tells the DM to refresh resources.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.res.ImportResImagesWizard;
import com.calsatro.d20.dm.res.ManageResImagesWizard;
import com.calsatro.lf.win.MGWindowReadyPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;

/**
 * Offers the image tools of one RES category: import image files and folders into it, or manage
 * (rename, move, delete) its images. The views listing resources are refreshed once a tool closes.
 */
public class ImageToolsAction extends AbstractAction {
	private final DM _dm;
	private final String _category;

	public ImageToolsAction(DM dm, String category) {
		super("Images...");
		putValue(SHORT_DESCRIPTION, "Import and manage " + ImageProvider.Categories.describe(category) + " images");
		_dm = dm;
		_category = category;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// The event source must be a Component. The popup is placed at its left edge, just below
		// its bottom (y equal to its height).
		final Component source = (Component) ae.getSource();

		JPopupMenu popup = D20LF.Mn.popup();
		popup.add(D20LF.Mn.menuItem(new AbstractAction("Import Images...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showTool(new ImportResImagesWizard(_dm, _category), source);
			}
		}));
		popup.add(D20LF.Mn.menuItem(new AbstractAction("Manage Images...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showTool(new ManageResImagesWizard(_dm, _category), source);
			}
		}));
		popup.show(source, 0, source.getHeight());
	}

	private void showTool(MGWindowReadyPanel tool, Component anchor) {
		JDialog dialog = tool.buildDialog(anchor);
		// windowClosed fires only once the dialog is disposed, not when it is merely hidden.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent we) {
				_dm.recognizeResourceRefresh();
			}
		});
		dialog.setVisible(true);
	}
}
