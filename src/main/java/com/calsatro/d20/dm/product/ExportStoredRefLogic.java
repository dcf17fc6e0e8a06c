package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeTempDir;
import com.calsatro.res.server.ResExportables;
import com.calsatro.storedobject.StoredObjectRef;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Writes the library entries a blueprint names into the Product archive folder, under
 * folder/category, in the form the import reads back: maps, creatures and handouts each as their
 * own ball holding the entry and the images it needs, the rules library entries as plain entries.
 * Locked (encrypted) entries may not be published.
 *
 * @param <T> the library's objects
 * @param <R> the library's stored references
 */
abstract class ExportStoredRefLogic<T extends Serializable, R extends StoredObjectRef<T>> {
	private static final Logger lg = Logger.getLogger(ExportStoredRefLogic.class);

	protected abstract String peekType();

	protected abstract String peekCategory();

	protected abstract String peekExtension();

	protected abstract List<Short> peekIDs(ProductBlueprintModel blueprint);

	protected abstract List<R> allReferences(DM dm) throws UserVisibleException;

	protected abstract String deriveName(T item);

	/**
	 * Whether each entry is packed into its own ball together with its images.
	 */
	protected boolean isBalled() {
		return false;
	}

	/**
	 * The images a balled entry needs, or null for none.
	 */
	protected ResExportables defineExportables(T item) {
		return null;
	}

	final void export(DM dm, ProductBlueprintModel blueprint, File folder, ProgressListener progress, Stoppable stopper)
			throws UserVisibleException, Stoppable.DeathSignaledException {
		List<Short> ids = peekIDs(blueprint);
		if (ids.isEmpty()) {
			lg.debug("Nothing to export for: " + peekCategory());
			return;
		}

		List<R> refs = LibraryProductAssetVC.readReferences(allReferences(dm), ids);
		File subfolder = new File(folder, peekCategory());
		if (!subfolder.mkdir())
			throw new UserVisibleException("Failed to create subfolder: " + subfolder.getName());

		int index = 0;
		for (R ref : refs) {
			stopper.throwIfDead();
			if (ref.isEncrypted())
				throw new UserVisibleException("Locked " + peekType() + "s may not be published. Please remove them from the Product and try again.");

			try {
				T item = ref.accessObject(true);
				String name = deriveName(item);
				progress.updateMessage("Exporting " + peekType() + " " + name + "...");

				String filename = FileLibrary.encodeIllegalCharacters(String.format("%03d", index++) + name + '.' + peekExtension());
				File target = new File(subfolder, filename);
				if (isBalled())
					exportBall(dm, item, name, target, stopper);
				else
					FileLibrary.writeDataToFile(XML.toXML(item, true), target);
			} catch (UserVisibleException uve) {
				throw uve;
			} catch (Stoppable.DeathSignaledException dse) {
				throw dse;
			} catch (Exception e) {
				throw new UserVisibleException("Failed to export " + peekType() + " " + ref.accessID(), e);
			}
		}
	}

	private void exportBall(DM dm, T item, String name, File target, Stoppable stopper) throws Exception {
		File tempDir = JudgeTempDir.createTempDir();
		try {
			ResExportables exportables = defineExportables(item);
			if (null != exportables)
				dm.accessRES().exportCategoryEntitiesToDirectory(exportables, tempDir);

			File fileItem = new File(new File(tempDir, peekCategory()), FileLibrary.encodeIllegalCharacters("000" + name + '.' + peekExtension()));
			FileLibrary.ensurePathExists(fileItem);
			FileLibrary.writeDataToFile(XML.toXML(item, true), fileItem);

			GlavBall.packDirToFile(tempDir, target, stopper, null);
		} finally {
			try {
				FileLibrary.deleteEntireTreeOrThrow(tempDir);
			} catch (IOException ioe) {
				lg.warn("Failed to delete temp dir: " + tempDir, ioe);
			}
		}
	}
}
