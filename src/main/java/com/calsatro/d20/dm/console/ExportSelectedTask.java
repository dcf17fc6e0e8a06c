/*
 * Exports the rows a user selected in a table to files, as a blocking background task whose thread
 * the constructor starts. work() turns the selected rows into objects, then exports nothing, one
 * file, or (for several) asks whether to pack everything into one file or write one file per item
 * into a chosen directory. Each export writes the subclass's exportables and each item into a
 * fresh temp directory, packs that directory into the target file with GlavBall, then deletes the
 * temp directory. Subclasses supply the table model, item names, file filter and exportables.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.lf.MultipleChoiceDialog;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeTempDir;
import com.calsatro.d20.dm.portable.D20PortableExport_Items;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.ResExportables;
import com.calsatro.storedobject.StoredObjectRef;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ExportSelectedTask<I extends CryptUtil.Encryptable, R extends StoredObjectRef<?>> extends BlockerControl {
   private final DM _dm;
   private final BlockerView _blocker;
   /**
    * Row indices into the model returned by peekTableModel(), read only when work() runs.
    */
   private final int[] _rows;

   /**
    * _name appears in user messages, with "s" appended for plurals; _extension ends every written
    * filename; _category names the subdirectory of the temp directory that holds the items.
    */
   private final String _name, _extension, _category;

   public ExportSelectedTask(DM dm, BlockerView blocker, int[] rows, String name, String extension, String category) {
      super(ExportSelectedTask.class, "Exporting...", blocker);
      _dm = dm;
      _blocker = blocker;
      _rows = rows;

      _name = name;
      _extension = extension;

      _category = category;

      // work() runs on this thread, so every field is assigned before it starts.
      startThread();
   }

   protected abstract String deriveName(I i);

   protected abstract AbstractTableModelBackedByList peekTableModel();

   /**
    * Loads the referenced object through accessObject(true); any failure propagates to
    * rallySelected, which counts it.
    */
   protected final I extrude(R ref) throws IOException, XMLException {
      @SuppressWarnings("unchecked")
      I i = (I) ref.accessObject(true);

      return i;
   }

   /**
    * @noinspection unchecked
    */
   protected final List<I> rallySelected() {
      ArrayList<I> selected = new ArrayList<I>();

      // Rows that fail are logged and skipped rather than aborting, e.g. 5 rows with 2 failures
      // yield a list of 3 and one error saying "Failed to access 2 ..." with the name and an s.
      int numFailed = 0;
      AbstractTableModelBackedByList tableModel = peekTableModel();
      for (int i = 0; i < _rows.length; i++) {
         int row = _rows[i];

         R ref = (R) tableModel.accessRow(row);
         try {
            selected.add(extrude(ref));
         } catch (Exception e) {
            LoggingManager.warn(ExportSelectedTask.class, "Failed to access selected", e);
            numFailed++;
         }
      }

      if (numFailed > 0) {
         D20LF.Dlg.showError(_blocker, "Failed to access " + numFailed + ' ' + _name + "s.");
      }

      return selected;
   }

   @Override
   protected final void work() {
      try {
         List<I> selected = rallySelected();
         int numRallied = selected.size();

         if (numRallied == 0) {
            D20LF.Dlg.showInfo(_blocker, "No " + _name + "s are available to export.");
         } else if (numRallied == 1) {
            // The save dialog suggests the single item's encoded name.
            File file = chooseFile(_dm, selected.get(0));

            _blocker.updateMessage("Exporting " + _name + "...");

            MinPause paws = MinPause.blink();
            exportToFile(selected, file);
            paws.conclude();
         } else {
            MultipleChoiceDialog.Choice singleFile = new MultipleChoiceDialog.Choice("Single file containing all "
                  + _name + "s...", "Creates one (1) file that contains all " + _name);
            MultipleChoiceDialog.Choice[] choices = {
                  singleFile,
                  new MultipleChoiceDialog.Choice("Multiple files, one per " + _name + "...", "Creates multiple files, one (1) per selected "
                        + _name + " based on its filename to a target directory. Will overwrite automatically")};

            MultipleChoiceDialog.Choice choice = MultipleChoiceDialog.choose(_blocker, choices);
            // Choices are compared by identity against the instance placed in the array; any other
            // result takes the one-file-per-item path.
            if (choice == singleFile) {
               _blocker.updateMessage("Exporting " + _name + " s...");

               MinPause paws = MinPause.blink();
               // With several items there is no single name to suggest, so "Multiple" plus the
               // name and "s" is offered.
               exportToFile(selected, chooseFile(_dm, "Multiple" + _name + 's'));
               paws.conclude();
            } else {
               exportSelectedPerFile(selected);
            }
         }

         _blocker.updateMessage("Export Complete.");
         MinPause.blink().conclude();
      } catch (UserCancelledException uce) {
         // Do nothing.
      }
   }

   /**
    * Errors are shown and logged here, not thrown, so in the per-file loop one failed item does
    * not stop the rest.
    */
   private void exportToFile(List<I> selected, File file) {
      File tempDir = null;

      try {
         try {
            MinPause paws = MinPause.blink();
            tempDir = JudgeTempDir.createTempDir();
            exportSelectedToGlavBall(selected, tempDir);
            paws.conclude();

            GlavBall.packDirToFile(tempDir, file, new Stoppable(), null);
         } catch (Throwable t) {
            // Only a UserVisibleException's own message reaches the user; every other failure
            // shows a generic text, and the full error goes to the log.
            String msg = t instanceof UserVisibleException ? t.getMessage() : "Failed to export";
            D20LF.Dlg.showError(_blocker, msg);

            LoggingManager.severe(ExportSelectedTask.class, msg, t);
         }
      } finally {
         // tempDir stays null if creating it failed, so there is nothing to delete.
         if (null != tempDir) {
            try {
               FileLibrary.deleteEntireTreeOrThrow(tempDir);
            } catch (IOException ioe) {
               LoggingManager.warn(ExportSelectedTask.class, "Failed to delete temp dir", ioe);
            }
         }
      }
   }

   protected abstract boolean hasExportables();

   protected abstract void populateExportables(List<I> selected, ResExportables exportables);

   private void exportSelectedToGlavBall(List<I> selected, File tempDir) throws UserVisibleException, IOException, UnknownEntityException, XMLException {
      // Related resource entities are written into the same temp directory before the items, so
      // both end up in one packed file.
      if (hasExportables()) {
         ResExportables exportables = new ResExportables();
         populateExportables(selected, exportables);

         _dm.accessRES().exportCategoryEntitiesToDirectory(exportables, tempDir);
      }

      // The key matters only for encrypted items; one encrypted item with no key aborts the whole
      // export with a message telling the user to log on.
      String cryptKey = _dm.getDLCKey();

      int index = 0;
      for (I sel : selected) {
         byte[] zippedXML = XML.toXML(sel, true);

         // Numeric prefix keeps entries with the same name from overwriting each other.
         String id = String.format("%03d", index++);
         // For index 2, a derived name "Goblin" and extension "xyz", this gives "002Goblin.xyz"
         // before illegal characters are encoded; past 999 the prefix grows to four digits.
         String filename = FileLibrary.encodeIllegalCharacters(id + deriveName(sel) + '.' + _extension);
         // Items go under tempDir/_category/, and the missing parent directories are created
         // first.
         File fileSel = new File(new File(tempDir, _category), filename);
         FileLibrary.ensurePathExists(fileSel);

         if (sel.isEncrypted()) {
            if (null == cryptKey) {
               throw new UserVisibleException("Unable to encrypt protected content.  Please log on to d20Pro then try again.");
            }

            CryptUtil.encrypt(zippedXML, fileSel, cryptKey);
         } else {
            FileLibrary.writeDataToFile(zippedXML, fileSel);
         }
      }
   }

   private void exportSelectedPerFile(List<I> selected) throws UserCancelledException {
      // The directory chooser remembers its last location under this subclass's path key.
      File dir = FileChooserFactory.showBasicOpenDirectoryChooser(_dm, _blocker, peekPathKey(), null);
      int num = selected.size();

      for (int i = 0; i < num; i++) {
         I sel = selected.get(i);
         _blocker.updateMessage("Exporting " + (i + 1) + '/' + num + ' ' + _name + "s...");

         // No numeric prefix here, so two items with the same derived name write the same file and
         // the later one replaces the earlier.
         File file = new File(dir, encodeName(sel) + '.' + _extension);
         exportToFile(Collections.singletonList(sel), file);
      }
   }

   private String encodeName(I item) {
      return FileLibrary.encodeIllegalCharacters(deriveName(item));
   }

   /**
    * The parameter can be any exported item; it is used only for its encoded name.
    */
   private File chooseFile(DM dm, I creature) throws UserCancelledException {
      return chooseFile(dm, encodeName(creature));
   }

   protected abstract FileFilterForExtension peekFilter();

   private File chooseFile(DM dm, String suggestedFileName) throws UserCancelledException {
      FileFilterForExtension filter = peekFilter();

      // The saved file's extension comes from the subclass's filter, not from _extension.
      return D20LF.Dlg.showFileSave(dm, _blocker, suggestedFileName, peekPathKey(), filter.getExtension(), "Export", filter);
   }

   private String peekPathKey() {
      // Uses the runtime class name, so each concrete subclass keeps its own remembered folder.
      return getClass().getName();
   }

   /**
    * Helper for subclasses that export CreatureTemplate: gathers the items of every template into
    * one export, stored under that export's own category.
    */
   public static void populateCreatureItems(List<CreatureTemplate> selected, ResExportables exportables) {
      D20PortableExport_Items exportItems = new D20PortableExport_Items();

      for (CreatureTemplate template : selected) {
         exportItems.addCreatureItems(template);
      }

      exportables.put(exportItems.getCategory(), exportItems);
   }
}
