/*
 * Action that asks the user for a parent folder and derives the target folder under it from the
 * product name. On a worker behind the blocker, it creates a temp file and passes it, the target
 * folder and a Stoppable to MyProductsArea.recoverProduct. A cancel button is tied to the same
 * Stoppable. The success message appears only while the Stoppable is still alive, and the cancel
 * button is removed in every case.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Downloads the Product's uploaded archive and unpacks it into a folder the user picks.
 */
final class RecoverAction extends AbstractAction {
	private final ProductMetaData _product;
	private final BlockerView _blocker;
	private final DLCCreatorServices _creator;
	private final CatalogServices _catalog;

	RecoverAction(ProductMetaData product, BlockerView blocker, DLCCreatorServices creator, CatalogServices catalog) {
		super("Recover...");
		putValue(Action.SHORT_DESCRIPTION, "Download the uploaded Product assets into a local folder");
		_product = product;
		_blocker = blocker;
		_creator = creator;
		_catalog = catalog;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		final File parent;
		try {
			// Cancelling the chooser ends the action quietly, before any worker starts.
			parent = FileChooserFactory.showBasicOpenDirectoryChooser(_blocker, null);
		} catch (UserCancelledException uce) {
			return;
		}
		// The target folder is fixed on the event thread before the worker starts, so the worker
		// and the success message use the same path.
		final File targetDir = MyProductsArea.defineTargetDir(parent, _product.getName());

		class RecoverLogic extends BlockerControl {
			RecoverLogic() {
				super(RecoverLogic.class, "Recovering " + _product.getName() + "...", _blocker);
				setBlockDelay(0);
				startThread();
			}

			@Override
			protected void work() {
				Stoppable stopper = new Stoppable();
				// The same stopper goes to the cancel button and to recoverProduct, and stillAlive
				// is checked afterwards, so a stopped recovery shows no success message.
				LAF.Button.introduceCancel(_blocker, stopper);
				try {
					// The temp file gets the prefix "recovery" and the suffix ".tmp" in the
					// default temp directory; if it cannot be created, the IOException is handled
					// below.
					File targetFile = File.createTempFile("recovery", ".tmp");
					MyProductsArea.recoverProduct(_creator, _catalog, _product, targetFile, targetDir, _blocker, stopper);
					if (stopper.stillAlive())
						D20LF.Dlg.showInfo(_blocker, "Recovered " + _product.getName() + " to:\n" + targetDir.getAbsolutePath());
				} catch (IOException ioe) {
					D20LF.Dlg.showError(_blocker, "Failed to create temp file.", ioe);
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(_blocker, uve);
				} finally {
					// The cancel button is removed whether recovery succeeded, was stopped or
					// threw.
					_blocker.removeCancelButton();
				}
			}
		}
		new RecoverLogic();
	}
}
