/*
 * Lists every stored creature of the DM, with filtering and categories delegated to
 * StoredCreatureTableModel. Creatures get in through New, which starts a CreateCreatureTask. They
 * can also come through the Import button or files dropped on the table area, both of which go
 * through importFiles on a blocking background task, and through the static
 * extractCreaturesFromBall. The static refresh reloads the table after creatures are added
 * elsewhere. Export and Delete act on the selected rows. Dragging a row hands out a deep copy of
 * the first selected creature's template.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.FileDropper;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.DMCreatureImportServices;
import com.calsatro.d20.dm.console.ExportSelectedTask;
import com.calsatro.d20.dm.creature.CreatureTemplateTransferable;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.portable.DecisionVC_AcceptUploadedCreature;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.res.server.CategoryExportEntities;
import com.calsatro.res.server.ResExportables;
import com.calsatro.res.server.ResWiring;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * The creature library: every stored creature with its portrait, module, team and protection.
 * Creatures are created, imported (.d20_ctr), exported with their images, deleted here, and
 * dragged from the table onto the map to put them in play.
 */
public class Console_CreatureLibrary extends Console_AbstractStoredLibrary<StoredCreatureTemplateReference> {
	/**
	 * Kept without the dot, so every user message adds "." itself.
	 */
	private static final String EXTENSION = "d20_ctr";

	public Console_CreatureLibrary(DM dm) {
		super(dm);
	}

	@Override
	public String getName() {
		return "Creature Library";
	}

	/**
	 * Refreshes the DM's creature library after the given stored creatures were added or
	 * overwritten.
	 */
	public static void refresh(DM dm, Collection<StoredCreatureTemplateReference> refsImpacted) {
		// Creatures can be added while the app starts, before the library exists.
		if (null == dm.accessMenu())
			return;
		// The table is only reloaded while the console's view is valid. Otherwise the call just
		// logs.
		Console_CreatureLibrary console = dm.accessMenu().accessLibrary().accessConsole(Console_CreatureLibrary.class);
		if (console.isViewValid())
			console.updateTable();
		// The count is logged even when the table was not reloaded.
		LoggingManager.info(Console_CreatureLibrary.class, "Library refreshed for " + refsImpacted.size() + " creature(s)");
	}

	/**
	 * Stores every creature of the ball, its images rewired to the IDs the import gave them.
	 */
	public static ArrayList<StoredCreatureTemplateReference> extractCreaturesFromBall(DM dm, JComponent anchor, GlavBall glavball, ResWiring wiring,
			boolean encrypt) throws UserVisibleException {
		List<CreatureTemplate> templates;
		try {
			// Any failure while reading the ball becomes a single UserVisibleException, so the
			// caller sees one message for an unreadable file.
			templates = DecisionVC_AcceptUploadedCreature.extractTemplates(dm, glavball);
		} catch (Exception e) {
			LoggingManager.severe(Console_CreatureLibrary.class, "Failed to read creatures", e);
			throw new UserVisibleException("This file does not appear to be a valid ." + EXTENSION + " file.", e);
		}
		// The templates are rewired before any of them is stored, so every stored creature already
		// carries the image IDs from wiring.
		DecisionVC_AcceptUploadedCreature.rewireCreatures(templates, wiring);

		ArrayList<StoredCreatureTemplateReference> imported = new ArrayList<StoredCreatureTemplateReference>();
		// A creature that fails to store is logged, shown and skipped. The returned list holds
		// only the creatures actually added, so it can be shorter than templates.
		for (CreatureTemplate template : templates) {
			try {
				template.setEncrypted(encrypt);
				StoredCreatureTemplateReference reference = new StoredCreatureTemplateReference(template);
				dm.addStoredCreature(reference);
				imported.add(reference);
			} catch (UserVisibleException uve) {
				LoggingManager.severe(Console_CreatureLibrary.class, "Failed to import creature: " + template.getName(), uve);
				D20LF.Dlg.showError(anchor, uve);
			}
		}
		return imported;
	}

	// ********************************         Table         ********************************

	@Override
	protected MultiSortTable buildContent_Table() {
		MultiSortTable table = StoredCreatureTableModel.buildTable(_dm);
		// This handler lets rows be dragged out of the table. Dropping files in is handled
		// separately by the FileDropper on the table area.
		table.setDragEnabled(true);
		table.setTransferHandler(new CreatureDragger());
		return table;
	}

	/**
	 * Drags a copy of the selected creature's template, which the map turns into a creature in
	 * play where it is dropped.
	 */
	private class CreatureDragger extends TransferHandler {
		@Override
		public int getSourceActions(JComponent c) {
			// Only COPY is offered, so a drop never removes the row from the library.
			return COPY;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			int[] selected = accessTable().getSelectedModelRows();
			// Returning null here means nothing is offered to drag.
			if (selected.length == 0)
				return null;

			// Only the first selected row is dragged, even when several rows are selected.
			StoredCreatureTemplateReference reference = (StoredCreatureTemplateReference) accessTableModel().accessRow(selected[0]);
			try {
				// The dropped creature gets its own copy rather than the stored template.
				// Serialization leaves transient fields at their defaults, so the clone is passed
				// to restoreTransientReferences with _dm before it is wrapped.
				CreatureTemplate template = (CreatureTemplate) ObjectLibrary.deepCloneUsingSerialization(reference.accessObject());
				template.restoreTransientReferences(_dm);
				return new CreatureTemplateTransferable(template);
			} catch (Exception e) {
				LoggingManager.warn(Console_CreatureLibrary.class, "Failed to load creature: " + reference.getCreatureName(), e);
				D20LF.Dlg.showError(accessBlockable(), "Failed to load creature: " + reference.getCreatureName());
				// After the error is shown, returning null means nothing is offered to drag.
				return null;
			}
		}
	}

	@Override
	protected void handleTableArea(JComponent tableArea) {
		// The dropper is not kept anywhere. Constructing it on tableArea is all the wiring this
		// method does.
		new FileDropper(tableArea) {
			@Override
			protected void handleDrop(List<File> files) throws Exception {
				importFiles(files);
			}
		};
	}

	@Override
	protected List<StoredCreatureTemplateReference> retrieveAllRows() throws UserVisibleException {
		// The returned list becomes the base's full row list. filterRows copies it before sorting,
		// so sorting never reorders it.
		return _dm.accessStoredCreatures();
	}

	@Override
	protected boolean isFilterSurvivor(String upperCasedFilter, StoredCreatureTemplateReference ref) {
		return StoredCreatureTableModel.isFilterSurvivor(upperCasedFilter, ref);
	}

	@Override
	protected Set<String> declareFilterCategories() {
		// The categories come from the rows last fetched, so they follow each table reload.
		return StoredCreatureTableModel.declareFilterCategories(accessRows());
	}

	// ********************************         Actions         ********************************

	@Override
	protected Action[] buildConsoleActions() {
		// The null becomes a spacer before Delete. Delete is the Deleter bound to the delete key.
		// Its empty suffix makes a single-row question read "Delete Orc?".
		return new Action[] { new CreateAction(), new ImportAction(), new ExportSelectedAction(), null,
				new DeleteSelectedAction("Creature", "creature", "creatures", "DeleteSelectedCreaturesTask", "") };
	}

	private class CreateAction extends AbstractAction {
		private CreateAction() {
			super("New");
			putValue(SHORT_DESCRIPTION, "Add a new blank Creature to the Library");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			CreatureTemplate template = new CreatureTemplate();
			template.setName("New Creature");
			template.setModuleName("My Creatures");
			new CreateCreatureTask(_dm, template, accessBlockable(), true, false);
		}
	}

	/**
	 * Imports native creature files through the import services, which also add them to the
	 * library.
	 */
	private void importFiles(final List<File> files) {
		// The filter and sorting are cleared first, so an active filter does not hide the newly
		// imported creatures.
		resetFilterAndSorting();

		class ImportTask extends BlockerControl {
			ImportTask() {
				super(ImportTask.class, "Importing...", accessBlockable());
				startThread();
			}

			@Override
			protected void work() {
				DMCreatureImportServices services = new DMCreatureImportServices(_dm);
				ImportCreaturePlugin_Native plugin = new ImportCreaturePlugin_Native(_dm);
				try {
					List<CreatureTemplate> templates = new ArrayList<CreatureTemplate>();
					// files is null when the Import button is used. importCreatures is then called
					// with no file list, while dropped files each go through importd20Pro.
					if (null == files) {
						templates.addAll(plugin.importCreatures(services, null));
					} else {
						for (File file : files) {
							// The blocker's message names each file as it is read.
							accessBlockable().updateMessage("Importing " + file.getName() + "...");
							templates.addAll(plugin.importd20Pro(services, file));
						}
					}

					// Templates from all files are added in one call. An exception from any file
					// aborts the whole import before this call, so templates already read from
					// earlier files are not added either. recognizeResourceRefresh runs even when
					// nothing was imported.
					if (!templates.isEmpty())
						services.addCreatures(templates);
					_dm.recognizeResourceRefresh();
				} catch (Exception e) {
					D20LF.Dlg.showError(accessBlockable(), "Failed to import creatures", e);
				}
			}
		}
		new ImportTask();
	}

	private class ImportAction extends AbstractAction {
		private ImportAction() {
			super("Import");
			putValue(SHORT_DESCRIPTION, "Import Creatures from ." + EXTENSION + " files");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// null tells importFiles that there are no dropped files.
			importFiles(null);
		}
	}

	private class ExportSelectedAction extends AbstractSelectedAction {
		private ExportSelectedAction() {
			// "creatures" is the noun used in the base error when nothing is selected.
			super("creatures");
			putValue(NAME, "Export");
			putValue(SHORT_DESCRIPTION, "Export the selected Creature(s) with their images");
		}

		@Override
		protected void recognizeSelected(final int[] selected) {
			AbstractTableModelBackedByList model = accessTableModel();
			// Every selected row is checked before the task starts, so a single locked creature
			// blocks the whole export.
			for (int row : selected)
				if (((StoredCreatureTemplateReference) model.accessRow(row)).isEncrypted()) {
					D20LF.Dlg.showError(accessBlockable(),
							"Locked Creatures may not be exported.  Please deselect any Creatures that are protected and try again.");
					return;
				}

			class ExportTask extends ExportSelectedTask<CreatureTemplate, StoredCreatureTemplateReference> {
				ExportTask() {
					// The selected model indexes are passed on together with the noun, the
					// extension and the "creature" argument.
					super(_dm, accessBlockable(), selected, "Creature", EXTENSION, "creature");
				}

				@Override
				protected String deriveName(CreatureTemplate template) {
					return template.getName();
				}

				@Override
				protected AbstractTableModelBackedByList peekTableModel() {
					return accessTableModel();
				}

				@Override
				protected boolean hasExportables() {
					return true;
				}

				@Override
				protected void populateExportables(List<CreatureTemplate> templates, ResExportables exportables) {
					CategoryExportEntities portraits = new CategoryExportEntities("CTR");
					// For example, image IDs 5 and 127 are left out, while 128 and -1 are added.
					// Negative IDs pass this test too.
					for (CreatureTemplate template : templates)
						if (template.getImageID() < 0 || template.getImageID() >= 128) // 0..127: the built-in tokens
							portraits.addID(template.getImageID());
					// The portrait category is added even when no ID qualified.
					exportables.put(portraits.getCategory(), portraits);

					// populateCreatureItems then adds its entries to the same exportables.
					populateCreatureItems(templates, exportables);
				}

				@Override
				protected FileFilterForExtension peekFilter() {
					// Uses the same file filter class as the native import plugin.
					return new ImportCreaturePlugin_Native.NativeFileFilter();
				}
			}
			new ExportTask();
		}
	}

	@Override
	protected String nameOf(StoredCreatureTemplateReference ref) {
		// This is the name shown in the delete question and written to the delete logs.
		return ref.getCreatureName();
	}

	@Override
	public void reap() {
	}
}
